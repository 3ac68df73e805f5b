/*
 * Drives the first-run wizard, quick tips and the pulse-detection status line on the charts
 * screen. update is a tick: unless paused it runs the wizard steps for ticks 0 and 1, it sets a
 * quick tip at fixed ticks, and it advances the tick counter. The camera and time tutorial
 * overlays pause the wizard and resume it through update when closed. The detecting hint pauses it
 * until pulse waves are reported, and detection state arrives as handler messages.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.IChartsActivityHints;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.SourceType;

public class ChartsActivityHintsBasic implements IChartsActivityHints {

	// class vars
	private LayoutInflater layoutInflater;
	private FrameLayout rootChartsLayout;
	/**
	 * Tick counter; after 120 it wraps to 2, so wizard ticks 0 and 1 only run on the first pass.
	 */
	private int time = 0;
	private boolean paused = false;
	private Activity activity;

	// quick tips
	private TextView quickTipText;
	private ImageView quickTipImage;

	// detecting hint
	private boolean detecting = false;

	// source type
	private int sourceType;

	// information field
	private TextView infoStatus;

	/**
	 * 
	 * on/off wizard
	 */

	private boolean wizardEnabled;

	// handler for detecting pulse waves
	Handler detectingPulseInfo = new Handler() {

		// Counts message 0 since the last reset; the hint hides on the fourth message 0 after a
		// reset, when the counter already reads 3.
		private int detectingcounter = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// turn off detecting pulse info
			case 0:
				// if counter reached then hide detecting pulse
				if (detectingcounter >= 3) {
					hideDetectingHint();
				}
				// increment counter
				detectingcounter++;
				break;

			// turn on auto off counter
			case 1:
				showDetectingHint();
				break;

			// reset auto off counter
			case 3:
				detectingcounter = 0;
				break;

			default:
				break;
			}
		}
	};

	// constructor
	public ChartsActivityHintsBasic(Activity activity) {
		this.activity = activity;
		// init options
		PreferenceManager.setDefaultValues(this.activity, R.xml.preferences,
				false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SLSettingsModel settings = SLSettingsModel.getInstance(prefs);
		// get source type
		this.sourceType = settings.getSourceType();

		// wizard enabled
		if (prefs.getBoolean("skip", false) == true) {
			this.wizardEnabled = true;
		} else {
			this.wizardEnabled = false;
		}

		// get layout inflater
		this.layoutInflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// set text hints
		quickTipText = (TextView) this.activity.findViewById(R.id.quickTip);
		quickTipImage = (ImageView) this.activity
				.findViewById(R.id.quickTipImage);

		// set root charts layout
		rootChartsLayout = (FrameLayout) this.activity
				.findViewById(R.id.charts_layout_root);

        // camera tutorial hint (source type 2)
        if (sourceType == SourceType.CAMOXI && wizardEnabled == true) {
			cameraTutorialHint();
		} else {
            // This first update runs before infoStatus is looked up below, so tick 0 must not
            // touch infoStatus; it only opens the time overlay and sets no quick tip.
            this.update();
        }

		// set text
		infoStatus = (TextView) this.activity
				.findViewById(R.id.staus_info_text);
	}

	// quick tips handling
	private void quickTip(int text, int res) {

		quickTipText.setText(text);
		quickTipImage.setImageResource(res);
	}

	@Override
	public void update() {

		// turn on wizard ?
		if (paused == false && wizardEnabled == true) {
			switch (time) {
			case 0:
				// show time information
				timeTutorialHint();
				break;
			case 1:
				infoStatus.setText(R.string.hint_if_you_are_ready);
				break;
			}
		}

		// switch state
		switch (time) {

		case 5:
			quickTip(R.string.quick_tip_10_45, R.drawable.senzor);
			break;

		case 40:
			quickTip(R.string.quick_tip_45_60, R.drawable.ic_menu_share);
			break;

		case 60:
			quickTip(R.string.quick_tip_60_80, R.drawable.senzor);
			break;

		case 80:
			quickTip(R.string.quick_tip_80_100, R.drawable.ic_menu_mylocation);
			break;

		case 100:
			quickTip(R.string.quick_tip_100_126, R.drawable.excersise_big);
			break;

		}

		time++;
		if (time > 120)
			time = 2;
	}

	/**
	 * 
	 * First Camera look up
	 */
	private void cameraTutorialHint() {
		paused = true;

		final View cameraInfo = layoutInflater.inflate(
				R.layout.charts_hint_camera_info,
				(ViewGroup) activity.findViewById(R.layout.charts_hint_camera_info));
		rootChartsLayout.addView(cameraInfo);
		// The close button is found through the activity, which only sees it once the overlay is
		// attached, so addView must come first.
		final ImageButton hintCameraButtonClose = (ImageButton) activity.findViewById(R.id.hint_camera_close_button);
		hintCameraButtonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rootChartsLayout.removeView(cameraInfo);

				paused = false;
				// Resuming calls update at tick 0, which opens the time overlay next.
				update();
			}

		});
	}

	/**
	 * 
	 * Time Look up
	 */
	private void timeTutorialHint() {
		paused = true;

		final View timeInfo = layoutInflater.inflate(
				R.layout.charts_hint_time_info,
				(ViewGroup) activity.findViewById(R.layout.charts_hint_time_info));
		rootChartsLayout.addView(timeInfo);
		final ImageButton hintTimeButtonClose = (ImageButton) activity.findViewById(R.id.hint_time_close_button);
		hintTimeButtonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rootChartsLayout.removeView(timeInfo);

				paused = false;
				// Called at tick 1, this sets the ready text and moves the counter to 2.
				update();
			}

		});
	}

	/*
	 * detecting pulse information
	 */
	@Override
	public void showDetectingHint() {
		// update runs while the wizard is still unpaused, so the current tick's wizard step fires
		// before the pause.
		this.update();
		paused = true;
		// show detecting hint
		infoStatus.setText(R.string.detecting_your_pulse_signal_);
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(400);
		// Fades from transparent to opaque over 400 ms and back, repeating without end, so the
		// text blinks until hideDetectingHint clears it.
		anim.setStartOffset(20); // start animation after 20 miliseconds
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		infoStatus.startAnimation(anim);
		detecting = true;
	}

	@Override
	public void hideDetectingHint() {
		// Only an active detecting hint is cleared and unpauses the wizard; any other call just
		// leaves detecting false.
		if (detecting == true) {
			paused = false;
			infoStatus.setAnimation(null);
			// update hint text
			infoStatus.setText(R.string.your_pulse_vawes_detected);

		}
		detecting = false;
	}

	@Override
	public void updateDetectingHintState(int detectingState) {
		// update detecting pulse state by handler obj
		detectingPulseInfo.sendEmptyMessage(detectingState);
	}

}
