/*
 * Runs a paced-breathing exercise: an animation of the coach image shrinks it for the exhale half
 * and grows it back for the inhale half of a breath length read from shared settings. Each start
 * of the animation posts a message to a handler, which plays one of five prepared asset sounds
 * chosen from the breathing rate, while an optional user-selected file plays in the background.
 * setNewDuration stores a new breath length and flags it, and setScalers applies it only when the
 * animation next ends or is restarted. setExeStop pauses or resumes the audio and animation, and
 * setExit releases every player. A static handler reaches the newest instance through getInstance
 * to restart the animation.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.AnimationImageView;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.IOException;
import java.util.Vector;

public class ExerciseGlgController implements IExerciseController {
    private static ExerciseGlgController instance = null;

    /**
     * Metronome asset files, indexed 0 to 4 in the order changeCurrMp3 uses; each is loaded into
     * the player at the same position of mp.
     */
    private final String[] fnames =  {"RFT4_5bpm.mp3", "RFT5_0bpm.mp3", "RFT5_5bpm.mp3", "RFT6_0bpm.mp3", "RFT6_5bpm.mp3"};

    private int soundVolume;
    private int currentVolume;
    private int volumeMax;
    private ImageButton buttonSound;
    private MediaPlayer mpB = null;
    private boolean isBPaused = false;

    private boolean isExerciseOnline = false;
    private boolean exit = false;
    private boolean exeStop = false;
    /**
     * One player per entry of fnames, created and prepared in the constructor; the handler plays
     * only the one at currMp3.
     */
    private Vector<MediaPlayer> mp = new Vector<MediaPlayer>(fnames.length);

	private ChartsActivityInfoPanel infoPanel;

    protected boolean isNewDuration = false;
    public int breathingType = 0; // regular: 0
    private static final int BREATH_REGULAR = 0;
    private static final int BREATH_HOLDING = 1;

    private SLSettingsModel settings = null;


	public final Activity activity;

	/**
	 * Must run on a thread with a Looper, because the handler field is built with Handler() during
	 * construction; it starts the background audio at once and, when the layout has the coach
	 * image, the first animation cycle.
	 */
	public ExerciseGlgController(Activity _activity, ChartsActivityInfoPanel _infoPanel) {
        // Each construction replaces what getInstance returns, so the static AnimationHandler acts
        // on the newest controller.
        this.instance = this;
		activity = _activity;
        infoPanel = _infoPanel;
        infoPanel.setIsExercise();

		// With readAgain false the defaults never overwrite stored values; they are applied before
		// the preferences are read below.
		PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        settings = SLSettingsModel.getInstance(prefs);

        // A current breathing value below 1 selects the regular pattern, and any other value
        // selects holding.
        if (settings.getCurrentBreathing() < 1)
            breathingType = BREATH_REGULAR;
        else
            breathingType = BREATH_HOLDING;
        editor = prefs.edit();

        for (int i = 0; i < fnames.length; i++)
            mp.add(i, new MediaPlayer());
        mpB = new MediaPlayer();

        final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        try
        {
            // An IOException on one file ends the loop, leaving that player and every later one
            // without a data source.
            for (int i = 0; i < fnames.length; i++) {
                AssetFileDescriptor afd = activity.getAssets().openFd(fnames[i]);
                Log.d("STLOC-FILE", "metronom" + afd.getFileDescriptor().valid() + " - .mp3");
                if (afd.getFileDescriptor().valid()) {
                    mp.get(i).setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mp.get(i).prepare();
                }
            }
        }
		catch (IOException e) 
		{
			e.printStackTrace();
		}

        // The background file is optional; when set it starts playing as soon as the controller is
        // built, and a failed load is only logged.
        if (Settings.selectedFile != null) {
            try {
                mpB.setDataSource(Settings.selectedFile.getAbsolutePath());
                mpB.prepare();
                mpB.start();
                Log.d("STLOC-FILE", "mpB.start - " + Settings.selectedFile.getAbsolutePath());
            } catch (IOException e) {
                Log.d("STLOC-FILE", "mpB.start - " + Settings.selectedFile.getAbsolutePath() + ", exc:" + e.getMessage());
            }
        } else {
            Log.d("STLOC-FILE", "mpB.start - selectedFile == null");
        }


        imageCoach = (AnimationImageView) activity.findViewById(R.id.obrazek);
        textBreathing = (TextView) activity.findViewById(R.id.textViewTime);

        Global.duration = prefs.getString("duration", "3100");

        // -1 marks that no metronome player has been started yet; the first animation start adopts
        // newCurrMp3.
        currMp3 = -1;

        // Shrinks the image about its centre to a tenth of its size during the exhale.
        scalerExhale = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // getDuration is still zero here because the phase fields are unset; setScalers below
        // replaces these values with ones derived from the settings.
        durationExhale = getDuration()/2;
        hold1 = 0;
        hold2 = 0;
        scalerExhale.setRepeatCount(0);
        scalerExhale.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

        });

        // Grows the image about its centre by ten times; composed after the exhale's 0.1 it
        // returns the image to 0.1 × 10 = 1.0, its starting size.
        scalerInhale = new ScaleAnimation( 1.0f, 10.0f, 1.0f, 10.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scalerInhale.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

        });
        scalerInhale.setRepeatCount(0);
        durationInhale = getDuration()/2;

        Log.i("STLOC-ZEN", "isZen = " + Global.isZen + "timeMaxHf = " + Global.timeMaxHf + ", timeMaxLf = " + Global.timeMaxLf);

        // Sets the phase durations, the inhale offset and the metronome index from the stored
        // breath length before the set is first started.
        setScalers();

        as = new AnimationSet(true);
        // The set shares this interpolator with both scales, so the size changes at a constant
        // rate.
        as.setInterpolator(new LinearInterpolator());
        as.setRepeatCount(0);
        as.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // play the breath sound at most once per MIN_MS_PAUSE
                long time = System.currentTimeMillis();
                if ((time - lastTime) > MIN_MS_PAUSE)
                {
                    // The sound is handed to the handler as a message, which picks and starts the
                    // metronome player.
                    Message msg = handler.obtainMessage(MSG_ANIMATION_START);
                    handler.sendMessage(msg);
                }
                // Updated on every start, even a suppressed one, so restarts closer together than
                // MIN_MS_PAUSE keep the sound off.
                lastTime = time;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The set does not repeat; it restarts here only when setNewDuration has flagged a
                // change, and restartAnimation applies that change first.
                if (isNewDuration)
                {
                    restartAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

        });
        as.addAnimation(scalerExhale);
        as.addAnimation(scalerInhale);

        // Without the coach image in the layout no animation runs, so no metronome sound is ever
        // posted.
        if (imageCoach != null)
        {
            Log.i("STLOC-ZEN", "III - imageCoach = " + imageCoach.getWidth());
            restartAnimation();


            Log.i("STLOC-SEEK", "INIT SEEKBAR");
        }
	}

    public void setBreathSoundEnabled(boolean breathSoundEnabled) {
        isBreathSoundEnabled = breathSoundEnabled;
    }

	/**
	 * newDuration is one breath in milliseconds, as the rate text shows: 10000 gives 60000.0 /
	 * 10000 = " 6.0/min". The metronome index changes at once, while the animation timing waits
	 * for the next restart.
	 */
	public void setNewDuration(int newDuration)
    {
        Global.duration = "" + newDuration;

        isNewDuration = true;
        Log.i("STLOC-SEEK", "onProgressChanged = " + newDuration);

        int time = newDuration;

        // Stored before the commit because setScalers reads the breath length back from settings.
        settings.setBreathingDuration(time);

        changeCurrMp3(time);
        settings.commit();

        if (textBreathing != null)
            textBreathing.setText(String.format(" %.1f/min", 60000.0 / (time)));
    }


    /**
     * 600000 / time is ten times the breaths per minute, truncated, and two neighbouring values
     * map to each file: 12000 ms gives 50 and index 1, 13400 gives 44 and index 0, 9231 gives 64
     * and index 4. Any other rate falls back to index 0, including time 0, whose infinite quotient
     * casts to Integer.MAX_VALUE. Only newCurrMp3 changes; the handler switches players.
     */
    private void changeCurrMp3(int time) {
        int timeBpm10x = (int) (600000.0 / (time));
        switch (timeBpm10x)
        {
            case 44:
            case 45:
                newCurrMp3 = 0;
                break;

            case 49:
            case 50:
                newCurrMp3 = 1;
                break;

            case 54:
            case 55:
                newCurrMp3 = 2;
                break;
            case 59:
            case 60:
                newCurrMp3 = 3;
                break;

            case 64:
            case 65:
                newCurrMp3 = 4;

                break;
            default:
                newCurrMp3 = 0;
                break;
        }
        Log.i("STLOC-", "timeBpm = " + timeBpm10x + ", time = " + time + ", newCurrMp3 = " + newCurrMp3);


    }

    private int duration;
    private TextView textBreathing;
    private ImageView imageCoach;

    private ScaleAnimation scalerExhale, scalerInhale;

    /**
     * hold1 delays the exhale and hold2 widens the gap before the inhale; every assignment in this
     * class sets both to zero.
     */
    private int durationExhale, durationInhale, hold1, hold2;

    private AnimationSet as;
    private long lastTime = 0;
    /**
     * Minimum gap in milliseconds between two metronome sounds.
     */
    private long MIN_MS_PAUSE = 1000;
    private int newCurrMp3 = 0, currMp3 = -1;
    private boolean isBreathSoundEnabled = true;

    /**
     * Integer.parseInt throws NumberFormatException if the stored length is not a whole number. An
     * odd length loses a millisecond: 10001 gives 5000 per phase and a getDuration of 10000.
     */
    private void setScalers()
    {
        int duration = Integer.parseInt(settings.getBreathingDuration());
        changeCurrMp3(duration);

        durationExhale = duration / 2;
        durationInhale = duration / 2;
        hold1 = 0;
        hold2 = 0;


        scalerExhale.setStartOffset(hold1);
        scalerExhale.setDuration(durationExhale);
        Log.i("STLOC-GLG", "isZen = " + Global.isZen + "durationExhale = " + durationExhale + ", durationInhale = " + durationInhale + ", hold2 = " + hold2 + ", hold1 = " + hold1);

        scalerInhale.setDuration(durationInhale);
        // The inhale's offset equals the end of the exhale, so the two phases run back to back
        // inside the set instead of together.
        scalerInhale.setStartOffset(durationExhale + hold1 + hold2);
    }

    private SharedPreferences prefs;
	private SharedPreferences.Editor editor;


    /**
     * Levels 0 to 3 map to an icon; any other level, or a missing button, leaves the icon
     * unchanged.
     */
    private void showVolume()
    {
        if (buttonSound != null)
            switch (soundVolume)
            {
                case 0:
                    buttonSound.setImageResource(R.drawable.mute);
                    break;
                case 1:
                    buttonSound.setImageResource(R.drawable.sound0);
                    break;
                case 2:
                    buttonSound.setImageResource(R.drawable.sound1);
                    break;
                case 3:
                    buttonSound.setImageResource(R.drawable.sound2);
                    break;
            }
    }

    public boolean isExerciseOnline()
    {
        return isExerciseOnline;
    }

    public void setExerciseOnline(boolean isExerciseOnline)
    {
        this.isExerciseOnline = isExerciseOnline;
        Log.d("STLOC-Exercise", "" + isExerciseOnline);
    }

    public int getDuration() {
        return durationInhale + durationExhale + hold1 + hold2;
    }

    public boolean isExit()
    {
        return exit;
    }

    /**
     * Leaving the screen releases the players, which a stop only pauses.
     */
    public void setExit()
    {
        // The sound thread's loop tests this flag to end.
        exit = true;
        // A released MediaPlayer cannot be used again, and later calls on these players throw
        // IllegalStateException.
        for (MediaPlayer player : mp) {
            player.release();
        }
        mpB.release();
    }

    public boolean isExeStop()
    {
        return exeStop;
    }

    /**
     * When stopping, the players that are playing are paused, so they can play again. Resuming
     * goes on with the background audio and restarts the animation, whose start plays the
     * metronome, through the static handler, which acts on the last constructed instance.
     */
    public void setExeStop(boolean exeStop)
    {
        this.exeStop = exeStop;
        if (exeStop)
        {
            // Cancelling the set stops further animation starts, so no more metronome sounds are
            // posted while stopped.
            as.cancel();
            try {
                // currMp3 stays -1 until the first sound, so the guard keeps -1 from indexing the
                // vector.
                if ((currMp3 >= 0) && mp.get(currMp3).isPlaying()) {
                    mp.get(currMp3).pause();
                }
                if (mpB.isPlaying()) {
                    mpB.pause();
                    isBPaused = true;
                }
            } catch (IllegalStateException ise)
            {
                Log.e("STLOC-", "setExeStop " + ise);
            }
        }
        else
        {
            // Only background audio that this method paused is resumed, so a file that never
            // loaded is not started.
            if (isBPaused) {
                isBPaused = false;
                mpB.start();
            }
            AnimationHandler.sendEmptyMessage(0);
        }
    }

	/**
	 * Built with no Looper argument, it runs messages on the thread that constructed the
	 * controller.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ANIMATION_START:

				if (isBreathSoundEnabled)
                {
                    try {
                        // The first sound adopts the pending index without switching players.
                        if (currMp3 < 0)
                            currMp3 = newCurrMp3;
                        // A changed index rewinds and pauses the old player first, so two
                        // metronome files never play at once.
                        if (currMp3 != newCurrMp3)
                        {
                            mp.get(currMp3).seekTo(0);
                            mp.get(currMp3).pause();
                            Log.i("STLOC-", "timeB - change sound, prev:" + currMp3 + ", new:" + newCurrMp3);

                            currMp3 = newCurrMp3;
                        }
                        // A player still playing is rewound, so each animation cycle starts its
                        // sound from the beginning, in step with the image.
                        if ((mp.get(currMp3) != null) && mp.get(currMp3).isPlaying())
                        {
                            mp.get(currMp3).seekTo(0);
                        }

                        Log.i("STLOC-", "change sound, currMp3:" + currMp3 +" file = " + fnames[currMp3]);
                        mp.get(currMp3).start();
                    } catch (IllegalStateException ise) {
                        Log.e("STLOC-", "ise = " + ise.getMessage());
                    }
                }
				break;
			case MSG_ANIMATION_END:

			break;
			}
		}

	};


	private Thread soundThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try 
			{
				getDuration();
			

				// Polls until setExit; while offline or stopped it sleeps 5 ms per pass.
				while (!isExit()) 
				{

					if (isExerciseOnline() && !isExeStop())
					{
                        if (infoPanel != null)
                            Math.max(infoPanel.getConcentration(), infoPanel.getRelaxation());
					}
					else
						Thread.sleep(5);
				}
			} catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	});

    /**
     * Applies any pending breath length, then clears and restarts the set from its beginning,
     * which fires onAnimationStart and so the metronome.
     */
    protected void restartAnimation() {
        if (isNewDuration)
        {
            isNewDuration = false;
            setScalers();
        }


        if (imageCoach != null) {
            imageCoach.clearAnimation();
            imageCoach.startAnimation(as);
            Log.i("STLOC-ZEN", "Restart - imageCoach = " + imageCoach.getWidth());
        }
    }

    /**
     * Same steps as restartAnimation; the static AnimationHandler calls this one through
     * getInstance.
     */
    protected void restartAnimation2() {
        if (isNewDuration)
        {
            isNewDuration = false;
            setScalers();
        }


        if (imageCoach != null) {
            imageCoach.clearAnimation();
            imageCoach.startAnimation(as);
            Log.i("STLOC-ZEN", "Restart - imageCoach = " + imageCoach.getWidth());
        }
    }

    static Handler AnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("STLOC-ZEN", "handleMessage");
            ExerciseGlgController.getInstance().restartAnimation2();
        }
    };

    private static final int MSG_ANIMATION_END = 1;
    private static final int MSG_ANIMATION_START = 0;

    /**
     * Returns the controller built most recently, or null before any has been built.
     */
    protected static ExerciseGlgController getInstance() {
        return instance;
    }
}
