/*
 * The view owns one LunarThread built by createThread, which has to run before the surface is
 * created. The surface callbacks only flip the thread's running flag, so drawing pauses while the
 * surface is gone while the loop keeps sleeping in 100 ms steps. The thread ends only when the
 * view leaves the window and interrupts it. Other code drives the picture through the thread's
 * setters, whose volatile fields each frame reads.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

/**
 * Game view of the rocket screen. Its thread draws the rocket on its way up to the start line
 * (position 0-100), the meteorites while they fly (phase 1), the time and the last message.
 */
public class LunarView extends SurfaceView implements SurfaceHolder.Callback {

	private LunarThread thread;
	private TextView textView;

	public LunarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void createThread() {
		thread = new LunarThread(getHolder());
	}

	public LunarThread getThread() {
		return thread;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread.running = true;
		// A Thread can be started only once, so when the surface is created again the thread just
		// resumes drawing.
		if (thread.getState() == Thread.State.NEW)
			thread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.running = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The interrupt ends run either at its loop check or inside sleep; the thread cannot be
		// started again afterwards.
		thread.interrupt();
	}

	public class LunarThread extends Thread {
		private final SurfaceHolder holder;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private volatile boolean running = false;
		private volatile int position = 0;
		private volatile int time = 0;
		private volatile int phase = 0;
		private volatile String text = "";

		LunarThread(SurfaceHolder holder) {
			this.holder = holder;
		}

		public void doStart() {
			position = 0;
			time = 0;
			phase = 0;
			setText("");
		}

		public void setPosition(int position) {
			// Clamped to 0-100: 150 becomes 100 and -5 becomes 0.
			this.position = Math.max(0, Math.min(100, position));
		}

		public void setTime(int time) {
			this.time = time;
		}

		public void setPhase(int phase) {
			this.phase = phase;
		}

		public void setText(final String text) {
			// The field is what draw shows; the TextView may only be changed on the UI thread, so
			// its update is posted there.
			this.text = text;
			if (textView != null) {
				textView.post(new Runnable() {
					public void run() {
						textView.setText(text);
					}
				});
			}
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				// No canvas is locked while running is false, so drawing never touches a surface
				// that has been destroyed.
				Canvas c = running ? holder.lockCanvas() : null;
				if (c != null) {
					try {
						draw(c);
					} finally {
						// Placed in finally so the canvas is released and posted even if draw
						// throws.
						holder.unlockCanvasAndPost(c);
					}
				}
				try {
					sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		private void draw(Canvas c) {
			int w = c.getWidth(), h = c.getHeight();
			c.drawColor(Color.rgb(10, 10, 40));
			paint.setColor(Color.GREEN);
			c.drawRect(0, h * 0.08f, w, h * 0.1f, paint);
			if (phase == 1) {
				paint.setColor(Color.GRAY);
				// Five meteorites sit at 10%, 30%, 50%, 70% and 90% of the width and move 20 px
				// per unit of time, wrapping at the bottom. With h = 1000, time = 3 and i = 2, y
				// is (60 + 400) % 1000 = 460.
				for (int i = 0; i < 5; i++)
					c.drawCircle(w * (0.1f + 0.2f * i), ((time * 20 + i * h / 5) % h), w * 0.03f, paint);
			}
			// Maps position to the rocket's bottom edge: 0 gives 0.9h and 100 gives 0.1h. At 100
			// the rocket, 0.1h tall, reaches the start line drawn from 0.08h to 0.1h.
			float y = h * 0.9f - position * h * 0.8f / 100;
			paint.setColor(phase == 2 ? Color.GREEN : Color.WHITE);
			c.drawRect(w * 0.45f, y - h * 0.1f, w * 0.55f, y, paint);
			paint.setColor(Color.YELLOW);
			paint.setTextSize(h * 0.05f);
			c.drawText(time + " s   " + text, w * 0.02f, h * 0.06f, paint);
		}
	}
}
