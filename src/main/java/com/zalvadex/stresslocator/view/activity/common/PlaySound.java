/*
 * Plays either one sound or an alternating exhale and inhale pair through a SoundPool, timed by a
 * background polling thread. A playPrepare overload builds a new pool, loads the resources and
 * starts the thread on its first call. play(duration) or play(exhale, inhale) stores the durations
 * and raises runThread. The thread then runs one cycle once runThread and playingPrepared are both
 * true. playStop halts flagged streams and cancels a cycle that has not started yet. Flags read by
 * both threads are volatile.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.zalvadex.stresslocatorcommon.utils.Log;

public class PlaySound implements Runnable
{
	private SoundPool sp = null; 
	private int soundIdInhale;
	private int soundIdExhale;
	/**
	 * These hold the stream ids returned by SoundPool.play, which returns 0 when playback fails.
	 */
	private int streamIdInhale = 0;
	private int streamIdExhale = 0;
	private int streamId=0;
	private volatile boolean playingInhale = false;
	private volatile boolean playingExhale = false;
	private volatile boolean playingPrepared = false;
	private boolean isOneSound = false;
	private volatile boolean playing = false;
	private int durationInhale;
	private int durationExhale;
	private volatile boolean threadIsRunning = false;
	private volatile boolean runThread = false;
	private int soundId;
	private int duration;

	
	/**
	 * Any exhale stream is stopped first, so only one sound of the pair plays at a time.
	 */
	private void playInhale()
	{
		playStopExhale();

		playingInhale = true;
		// Both channels play at full volume, with priority 1, no loop and normal rate 1.0.
		streamIdInhale = sp.play(soundIdInhale, 1, 1,  1, 0, 1f);
		Log.i("STLOC-", "streamIdInhale = " + streamIdInhale);

	}

	private void playExhale()
	{
		playStopInhale();

		playingExhale = true;
		streamIdExhale = sp.play(soundIdExhale, 1, 1,  1, 0, 1f);
		Log.i("STLOC-", "streamIdExhale = " + streamIdExhale);

	}

	private void play()
	{
		playStop();

		playing = true;
		streamId = sp.play(soundId, 1, 1,  1, 0, 1f);
		Log.i("STLOC-", "streamId = " + streamId);

	}

	public boolean isPlayingPrepared()
	{
		return playingPrepared;
	}
	
	/**
	 * Sets up the two-sound mode: a new pool loads both resources, and isOneSound false makes run
	 * alternate exhale then inhale.
	 */
	public void playPrepare(Activity activity, int resIdInhale, int resIdExhale)
	{
		isOneSound = false;
		playingPrepared = false;
		// The AudioAttributes builder exists from API 21; older systems use the deprecated
		// constructor.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			createNewSoundPool();
		} 
		else
		{
			createOldSoundPool();
		}
		soundIdExhale = sp.load(activity, resIdExhale, 1);
		// playingPrepared turns true when a load completes. The second setOnLoadCompleteListener
		// call replaces this listener, so that one sets it as well.
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// loaded and prepared to play
				playingPrepared = true;

			}
		});

		soundIdInhale = sp.load(activity, resIdInhale, 1);
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				playingPrepared = true;
			}
		});

		// The polling thread never ends, so only the first prepare call starts it.
		if (!threadIsRunning) {
			threadIsRunning = true;
			Thread thread = new Thread(this);
			thread.start();
		}

	}
	
	@TargetApi(21)
	protected void createNewSoundPool()
	{
		AudioAttributes audioAttrib = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

		sp = new SoundPool.Builder()
				.setAudioAttributes(audioAttrib).build();

	}

	@SuppressWarnings("deprecation")
	protected void createOldSoundPool()
	{
		// This pool allows up to 10 simultaneous streams on the music stream.
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}
 
	public void playPrepare(Activity activity, int resId)
	{
		playingPrepared = false;
		isOneSound = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			createNewSoundPool();
		} 
		else
		{
			createOldSoundPool();
		}
		soundId = sp.load(activity, resId, 1);
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
			{
				playingPrepared = true;

			}
		});
		
		if (!threadIsRunning) {
			threadIsRunning = true;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	private void playStopInhale()
	{
		if (playingInhale)
		{
			playingInhale = false;
			sp.stop(streamIdInhale);
		}
	}

	private void playStopExhale()
	{
		if (playingExhale)
		{
			playingExhale = false;
			sp.stop(streamIdExhale);
		}
	}

	/**
	 * Stops each stream flagged as playing and clears runThread, so a cycle the thread has not yet
	 * picked up is cancelled.
	 */
	public void playStop()
	{
		Log.i("STLOC-", "playStop pe=" + playingExhale + ", pi=" + playingInhale);

		if (playingInhale || playingExhale)
		{
			playingInhale = false;
			playingExhale = false;
			sp.stop(streamIdExhale);
			sp.stop(streamIdInhale);
			runThread = false;
		}

		if (playing)
		{
			Log.i("STLOC-", "playing = true");
			playing = false;
			sp.stop(streamId);
			runThread = false;
		}

	}
	
	/**
	 * Durations are in milliseconds, and the current playback stops before runThread is raised for
	 * the next poll to start.
	 */
	public void play(int durationExhale, int durationInhale) {
		this.durationExhale = durationExhale;
		this.durationInhale = durationInhale;
		
		playStop();

		runThread = true;
	}
	
	public void play(int duration) {
		this.duration = duration;
		
		playStop();
		
		runThread = true;
	}

	@Override
	public void run() 
	{
		while ( true )
		{
			// Each sleep in the pair is 11 ms shorter than its duration; for example, a
			// durationExhale of 4000 gives a 3989 ms sleep.
			int timeRezia = 11;
			{
				if(runThread  && isPlayingPrepared())
				{
					if ( isOneSound )
					{
						Log.i("STLOC-", "play sound thread, duration = " + duration);

						// runThread is cleared before playing, so one play call yields one cycle;
						// the single sound is not stopped after the sleep, which only delays the
						// next cycle.
						runThread = false;
						play();
						try
						{
							Thread.sleep(duration);
						} 
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}
						Log.i("STLOC-", "stop sound thread, duration = " + duration);

					}
					else
					{
						Log.i("STLOC-", "start 2sounds");
						runThread = false;
						playExhale();
						try {
							Thread.sleep(durationExhale-timeRezia);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
						// A stop during the exhale ends the cycle here.
						if (!playingExhale)
							continue;
						playStopExhale();

						playInhale();
						try {
							Thread.sleep(durationInhale-timeRezia);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Ends the inhale after its time, which completes one exhale and inhale
						// cycle.
						playStopInhale();
					}
				}
			}
			
			// Between cycles the thread polls every 1 ms, and the loop has no exit.
			if ( !runThread )
			{
				try
				{
					Thread.sleep( 1 );
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
