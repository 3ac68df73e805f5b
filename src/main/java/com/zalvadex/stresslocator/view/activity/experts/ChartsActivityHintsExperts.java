/*
 * Runs a step-by-step tutorial overlay on the charts screen and a blinking "detecting pulse"
 * notice. Each call to update that is not paused and has the wizard on advances an integer step
 * counter. Some step numbers add or remove a shared hint mask with one hint text shown, and others
 * ask a swipe handler to demonstrate a flip. A paused flag freezes the counter while a modal
 * notice (camera, time or detecting) is on screen. The close buttons on the camera and time
 * notices clear the flag and call update again. Detecting-state codes are posted through a
 * Handler, so the overlay changes run on the thread that built this object.
 */
package com.zalvadex.stresslocator.view.activity.experts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.IChartsActivityHints;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.SourceType;

public class ChartsActivityHintsExperts implements IChartsActivityHints {
    private final View universalHint;
    private int time = 0;
    private int pauseTime = 0;
    private int offsetTime = 0;
    private boolean paused = false;
    private LayoutInflater layoutInflater = null;
    private TextView hintDetecting = null;
    private TextView hintTime;
    private TextView hintGraphs;
    private TextView hintAns;
    private TextView hintCoach;
    private TextView hintInfoIcon;
    private TextView hintMenu;
    private FrameLayout rootChartsLayout;
    private View detectingPulseHint;
    private ImageButton hintTimeButtonClose;
    private boolean detecting = false;
    private int sourceType;
    private Activity activity;
    private int viewDetails;
    private boolean wizardEnabled;
    private SeekBar seek;
    private ImageView obrazek;
    /**
     * This is only set when the wizard is enabled. It is created with no exercise controller and
     * is used only to play demonstration swipes.
     */
    private ExpertsViewFlipperResponseHandler swiper = null;

    public ChartsActivityHintsExperts(Activity activity, int sourceType) {

        this.activity = activity;
        this.sourceType = sourceType;
// === set default preferences in case they are not configured yet ================
        PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(activity);
        SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
        viewDetails = settings.getViewDetails();
        // wizardEnabled takes the value of isSkipWizard() as it is. When that is false, update
        // does nothing and no demonstration swipes happen.
        if(settings.isSkipWizard()) {
            wizardEnabled = true;
        } else {
            wizardEnabled = false;
        }
        if(wizardEnabled) {
            swiper = new ExpertsViewFlipperResponseHandler(activity, null);
        }
// === hints ===========================================
        layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        universalHint = layoutInflater.inflate(R.layout.charts_hint_mask_experts, (ViewGroup) activity.findViewById(R.id.universal_hint));
        rootChartsLayout = (FrameLayout) activity.findViewById(R.id.charts_layout_root);
        detectingPulseHint = layoutInflater.inflate(R.layout.charts_hint_detecting_pulse_info, (ViewGroup) activity.findViewById(R.id.universal_hint));
        // source type 2 is the camera
        if(sourceType==SourceType.CAMOXI && wizardEnabled) {
            cameraTutorialHint();
        } else {
            update();
        }
    }

    @Override
    public void update() {

        // While paused or with the wizard off the counter does not move, so the tutorial later
        // resumes at the same step.
        if(!paused && wizardEnabled) {
            Log.d("STLOC-INFO", "update hints");
            switch (time) {
                // Step 0 opens the time notice and pauses. time still becomes 1 below, so the
                // update call from the close button runs step 1 straight away.
                case 0: {
                    timeTutorialHint();
                    break;
                }
                // Step 1 must run before any other text step, because initializeHintsComponents is
                // what assigns hintTime, hintGraphs, hintCoach, hintInfoIcon and hintMenu. The
                // mask is attached first so that findViewById can find those views.
                case 1: {
                    rootChartsLayout.addView(universalHint);
                    initializeHintsComponents();
                    hintMenu.setText(R.string.if_you_are_ready);
                    hintMenu.setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    rootChartsLayout.removeView(universalHint);
                    hintMenu.setVisibility(View.GONE);
                    break;
                }
                // Each hint below follows the same pattern: the mask is added at one step and
                // removed at a later one, so it is never added twice while attached. For example,
                // hintTime shows from step 5 until step 18, which is 13 updates later.
                case 5: {
                    rootChartsLayout.addView(universalHint);
                    hintTime.setVisibility(View.VISIBLE);
                    break;
                }
                case 18: {
                    hintTime.setVisibility(View.GONE);
                    rootChartsLayout.removeView(universalHint);
                    break;
                }
                case 19: {
                    rootChartsLayout.addView(universalHint);
                    hintInfoIcon.setVisibility(View.VISIBLE);
                    break;
                }
                case 23: {
                    hintInfoIcon.setVisibility(View.GONE);
                    rootChartsLayout.removeView(universalHint);
                    break;
                }
                case 24: {
                    rootChartsLayout.addView(universalHint);
                    hintGraphs.setVisibility(View.VISIBLE);
                    break;
                }
                case 30: {
                    hintGraphs.setVisibility(View.GONE);
                    rootChartsLayout.removeView(universalHint);
                    break;
                }
                // Steps 31 and 32 flip the graph flipper forward twice in a row.
                case 31: {
                    if(swiper!=null)
                        swiper.demonstrateGraphSwipe();
                    break;
                }
                case 32: {
                    if(swiper!=null)
                        swiper.demonstrateGraphSwipe();
                    break;
                }
                case 35: {
                    rootChartsLayout.addView(universalHint);
                    hintCoach.setVisibility(View.VISIBLE);
                    break;
                }
                case 41: {
                    hintCoach.setVisibility(View.GONE);
                    rootChartsLayout.removeView(universalHint);
                    break;
                }
                case 42: {
                    if(swiper!=null)
                        swiper.demonstrateResultSwipe();
                    break;
                }
                case 45: {
                    if(swiper!=null)
                        swiper.demonstrateResultSwipe();
                    break;
                }
                // Steps with no case, such as 3, 4 or any step after 45, only advance the counter.
                default: {
                }
            }
            time++;

        }
    }

    private void initializeHintsComponents() {
        // The ids are looked up across the whole activity, so the mask must already be attached to
        // rootChartsLayout.
        hintTime = (TextView) activity.findViewById(R.id.hint_time);
        hintGraphs = (TextView) activity.findViewById(R.id.hint_graphs);
        hintAns = (TextView) activity.findViewById(R.id.hint_ans);
        hintCoach = (TextView) activity.findViewById(R.id.hint_coach);
        hintInfoIcon = (TextView) activity.findViewById(R.id.hint_info_icons);
        hintMenu = (TextView) activity.findViewById(R.id.hint_menu);
        // All hints start hidden, and each step makes at most one of them visible.
        hintTime.setVisibility(View.GONE);
        hintGraphs.setVisibility(View.GONE);
        hintAns.setVisibility(View.GONE);
        hintCoach.setVisibility(View.GONE);
        hintInfoIcon.setVisibility(View.GONE);
        hintMenu.setVisibility(View.GONE);
    }

    private void cameraTutorialHint() {
        {
            // Pausing stops update from advancing while this notice is shown.
            paused = true;
            final View cameraInfo = layoutInflater.inflate(R.layout.charts_hint_camera_info, (ViewGroup) activity.findViewById(R.layout.charts_hint_camera_info));
            rootChartsLayout.addView(cameraInfo);
            ImageButton hintCameraButtonClose = (ImageButton) activity.findViewById(R.id.hint_camera_close_button);
            hintCameraButtonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The notice is removed and paused is cleared before update is called, so the
                    // sequence resumes with step 0.
                    rootChartsLayout.removeView(cameraInfo);
                    paused = false;
                    update();
                }
            });
        }
    }

    private void timeTutorialHint() {
        {
            paused = true;
            final View timeInfo = layoutInflater.inflate(R.layout.charts_hint_time_info, (ViewGroup) activity.findViewById(R.layout.charts_hint_time_info));
            rootChartsLayout.addView(timeInfo);
            ImageButton hintTimeButtonClose = (ImageButton) activity.findViewById(R.id.hint_time_close_button);
            hintTimeButtonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing this notice resumes at step 1, because time already moved past 0.
                    rootChartsLayout.removeView(timeInfo);
                    paused = false;
                    update();
                }
            });
        }
    }

    @Override
    public void showDetectingHint() {
        // The counter advances one step before pausing, so the tutorial step that is due now still
        // runs.
        update();
        paused = true;
        rootChartsLayout.addView(detectingPulseHint);
        hintDetecting = (TextView) activity.findViewById(R.id.hint_detecting);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        // Alpha goes from 0 to 1 over 400 ms and then reverses, repeating without end, which makes
        // the text blink. The 20 ms offset delays the first run slightly.
        anim.setDuration(400); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        hintDetecting.startAnimation(anim);
        detecting = true;
    }

    @Override
    public void hideDetectingHint() {
        // The detecting flag makes repeated hide calls harmless: the view is removed and the
        // tutorial unpaused only once for each show.
        if(detecting) {
            paused = false;
            rootChartsLayout.removeView(detectingPulseHint);
        }
        detecting = false;
    }

    /**
     * A Handler created with no looper binds to the thread that constructs this object. When that
     * is the activity's onCreate, messages are handled on the UI thread.
     */
    Handler detectingPulseInfo = new Handler() {
        private int detectingcounter = 0;

        @Override
        public void handleMessage(Message msg) {
            // Code 0 counts a state report and hides the notice once the count has reached 3. Code
            // 1 shows the notice and code 3 resets the count. Other codes are ignored.
            switch(msg.what)
            {
                case 0: {

                    // Counting from a reset, the first three 0 messages see counts 0, 1 and 2 and
                    // do nothing. The fourth sees 3 and hides the notice.
                    if(detectingcounter >=3 )
                        hideDetectingHint();

                    detectingcounter++;
                    break;
                }
                case 1: {
                    showDetectingHint();
                    break;
                }
                case 3: {

                    detectingcounter=0;
                    break;

                }
            }
        }
    };

    @Override
    public void updateDetectingHintState(int detectingState) {
        // Posting instead of acting directly lets callers on any thread report state. The message
        // code is the state value itself.
        detectingPulseInfo.sendEmptyMessage(detectingState);
    }
}
