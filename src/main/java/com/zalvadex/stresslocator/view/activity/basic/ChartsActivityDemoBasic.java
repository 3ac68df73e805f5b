/*
 * Shows timed hints and quick tips for a demo run of the basic charts screen. The constructor
 * inflates one shared hint mask, finds its hint text views and hides them all; update is then
 * called with the elapsed second and, for a fixed set of seconds, changes the quick tip or shows
 * or hides one hint. Every show attaches the shared mask to the root layout and every hide
 * detaches it, and the listed seconds alternate show and hide.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

public class ChartsActivityDemoBasic {

    // hint vars
    private final View universalHint;
    private TextView hintTime;

    private FrameLayout rootChartsLayout;
    private LayoutInflater layoutInflater = null;

    private Activity activity;
    private Boolean first;

    // view details
    private int viewDetails;
    // source type
    private int sourceType;
    private TextView hintMenu;
    private TextView hintExercise;
    private TextView hintConcRelax;
    private TextView hintSeek;
    private TextView hintBreathCoach;

    // quick tips
    private TextView quickTipText;
    private ImageView quickTipImage;

    // constructor
    public ChartsActivityDemoBasic(Activity activity) {
        // get shared preferences from application manager
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SLSettingsModel settings = SLSettingsModel.getInstance(prefs);

        this.viewDetails = settings.getViewDetails();
        this.activity = activity;
        this.sourceType = settings.getSourceType();
        this.first = true;

        // get layout inflater
        this.layoutInflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set universal hint
        this.universalHint = layoutInflater.inflate(R.layout.charts_hint_mask_basic,
                (ViewGroup) this.activity.findViewById(R.id.universal_hint));

        // set root layout
        rootChartsLayout = (FrameLayout) this.activity.findViewById(R.id.charts_layout_basic_root);

        // set text hints
        quickTipText = (TextView) this.activity.findViewById(R.id.quickTip);
        quickTipImage = (ImageView) this.activity.findViewById(R.id.quickTipImage);

        // set time hint
        hintTime = (TextView) universalHint.findViewById(R.id.hint_time);

        // set menu hint
        hintMenu = (TextView) universalHint.findViewById(R.id.hint_menu);

        // set exercise button
        hintExercise = (TextView) universalHint.findViewById(R.id.hint_exercise_button);

        // set concentration and relaxation
        hintConcRelax = (TextView) universalHint.findViewById(R.id.hint_conc_relax);

        // set seek hint
        hintSeek = (TextView) universalHint.findViewById(R.id.hint_seek);

        // set breath coach hint
        hintBreathCoach = (TextView) universalHint.findViewById(R.id.hint_breath_coach);

        // set time view not visible
        hintTime.setVisibility(View.GONE);

        // hide all another
        hintMenu.setVisibility(View.GONE);
        hintExercise.setVisibility(View.GONE);
        hintConcRelax.setVisibility(View.GONE);
        hintSeek.setVisibility(View.GONE);
        hintBreathCoach.setVisibility(View.GONE);
    }

    /**
     * Quick tip with its own image; the one-argument overload below falls back to the bulb
     * drawable.
     */
    private void quickTip(int text, int res) {

        quickTipText.setText(text);
        quickTipImage.setImageResource(res);
    }

    private void quickTip(int text) {

        quickTipText.setText(text);
        quickTipImage.setImageResource(R.drawable.bulb);
    }

    /**
     * The mask is attached before the text view is made visible. If the mask is already attached,
     * addView throws, the catch skips setVisibility, and the text view stays hidden.
     */
    private void show(TextView tv) {

        try {
            rootChartsLayout.addView(universalHint);
            tv.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    private void show(TextView tv, String text) {

        try {
            // Text is set before attaching, so a failed addView still leaves the new text on the
            // view.
            tv.setText(text);
            rootChartsLayout.addView(universalHint);
            tv.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    private void show(TextView tv, int res) {

        try {
            tv.setText(res);
            rootChartsLayout.addView(universalHint);
            tv.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Only NullPointerException is caught; removing a mask that is not attached has no effect, so
     * hiding twice changes nothing.
     */
    private void hide(TextView tv) {

        try {
            rootChartsLayout.removeView(universalHint);
            tv.setVisibility(View.GONE);
        } catch (NullPointerException e) {
        }
    }

    /**
     * time is the elapsed second; only the listed values act and any other second changes nothing,
     * so a skipped second skips its step. Example: jumping from 24 to 26 never reaches 25, and the
     * time hint stays shown.
     */
    public void update(int time) {
        // switch state
        switch (time) {
            case 5:
                show(hintTime);
                break;

            case 10:
                this.quickTip(R.string.quick_tip_10_45, R.drawable.senzor);
                break;

            case 25:
                hide(hintTime);
                break;

            case 40:
                this.quickTip(R.string.quick_tip_45_60, R.drawable.ic_menu_share);
                break;

            case 60:
                this.quickTip(R.string.quick_tip_60_80, R.drawable.senzor);
                break;

            case 80:
                this.quickTip(R.string.quick_tip_80_100, R.drawable.ic_menu_mylocation);
                break;

            case 100:
                this.quickTip(R.string.quick_tip_100_126, R.drawable.excersise_big);
                break;

            case 126:
                show(hintExercise, R.string.easy_demo_126_127);
                break;
            case 129:
                // Hide comes first so the mask is detached before show re-attaches it for the
                // breath coach hint; in the other order addView would throw and the new hint would
                // stay hidden.
                hide(hintExercise);
                show(hintBreathCoach, R.string.easy_demo_127_138);
                break;
            case 138:
                hide(hintBreathCoach);
                break;
            case 139:
                show(hintSeek, R.string.easy_demo_138_148);
                break;
            case 148:
                hide(hintSeek);
                break;
            case 149:
                show(hintConcRelax, R.string.easy_demo_148_168);
                break;
            case 168:
                hide(hintConcRelax);
                break;

            // The same concentration and relaxation view is reused with a second text from 169 to
            // 178, after being hidden at 168.
            case 169:
                show(hintConcRelax, R.string.easy_demo_168_178);
                break;
            case 178:
                hide(hintConcRelax);
                break;
            default:
                break;
        }
    }
}
