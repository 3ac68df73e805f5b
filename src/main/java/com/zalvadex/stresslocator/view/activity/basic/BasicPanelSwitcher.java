/*
 * Switches the two view flippers of the basic charts screen between panels and tells the exercise
 * controller whether an exercise is running. Each show method picks a child in the upper flipper
 * by view id, then a companion child in the lower flipper, then sets the controller flag; only the
 * exercise panel sets it true. Panels slide in from the right and out to the left with fresh 400
 * ms animations.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.IExerciseController;

public class BasicPanelSwitcher {

    private Activity activity = null;
    private IExerciseController exerciseController = null;
    /**
     * Upper flipper, holding the exercise, info, zen, program and result panels.
     */
    private ViewFlipper panelFlipper;
    private ViewFlipper panelFlipper1;

    public BasicPanelSwitcher(Activity activity, IExerciseController exerciseController) {
        super();
        this.exerciseController = exerciseController;
        this.activity = activity;
        // Both flippers are looked up once here, so the activity's content view must already be
        // set when this object is built.
        panelFlipper = (ViewFlipper) activity.findViewById(R.id.panelFlipper);
        panelFlipper1 = (ViewFlipper) activity.findViewById(R.id.panelFlipper1);

    }

    public void showExcersisePanel() {
        Log.i("STLOC-", "showExcersisePanel");
        Log.d("STLOC-" + activity.getString(R.string.ok), "OK////////////////");
        panelFlipper.setInAnimation(inFromRightAnimation());
        panelFlipper.setOutAnimation(outToLeftAnimation());
        // The child is found through indexOfChild on the view with that id, so each panel must be
        // a direct child of the flipper, not nested deeper.
        panelFlipper.setDisplayedChild(panelFlipper.indexOfChild(activity.findViewById(R.id.panel_exercise)));
        panelFlipper1.setInAnimation(inFromRightAnimation());
        panelFlipper1.setOutAnimation(outToLeftAnimation());
        panelFlipper1.setDisplayedChild(panelFlipper1.indexOfChild(activity.findViewById(R.id.hr_spo2)));
        exerciseController.setExerciseOnline(true);
    }

    public void showInfoPanel() {
        Log.i("STLOC-", "showInfoPanel");
        panelFlipper.setInAnimation(inFromRightAnimation());
        panelFlipper.setOutAnimation(outToLeftAnimation());
        panelFlipper.setDisplayedChild(panelFlipper.indexOfChild(activity.findViewById(R.id.panel_info)));
        panelFlipper1.setInAnimation(inFromRightAnimation());
        panelFlipper1.setOutAnimation(outToLeftAnimation());
        panelFlipper1.setDisplayedChild(panelFlipper1.indexOfChild(activity.findViewById(R.id.hr_spo2)));
        exerciseController.setExerciseOnline(false);
    }

    public void showZenPanel() {
        Log.i("STLOC-", "showZenPanel");
        panelFlipper.setInAnimation(inFromRightAnimation());
        panelFlipper.setOutAnimation(outToLeftAnimation());
        panelFlipper.setDisplayedChild(panelFlipper.indexOfChild(activity.findViewById(R.id.panel_zen)));
        panelFlipper1.setInAnimation(inFromRightAnimation());
        panelFlipper1.setOutAnimation(outToLeftAnimation());
        panelFlipper1.setDisplayedChild(panelFlipper1.indexOfChild(activity.findViewById(R.id.hr_spo2)));
        exerciseController.setExerciseOnline(false);
    }

    public void showProgramPanel() {
        panelFlipper.setInAnimation(inFromRightAnimation());
        panelFlipper.setOutAnimation(outToLeftAnimation());
        panelFlipper.setDisplayedChild(panelFlipper.indexOfChild(activity.findViewById(R.id.panel_slide0)));
        panelFlipper1.setInAnimation(inFromRightAnimation());
        panelFlipper1.setOutAnimation(outToLeftAnimation());
        panelFlipper1.setDisplayedChild(panelFlipper1.indexOfChild(activity.findViewById(R.id.hr_spo2)));
        exerciseController.setExerciseOnline(false);
    }

    public void showResultPanel() {
        panelFlipper.setInAnimation(inFromRightAnimation());
        panelFlipper.setOutAnimation(outToLeftAnimation());
        panelFlipper.setDisplayedChild(panelFlipper.indexOfChild(activity.findViewById(R.id.panel_results)));
        panelFlipper1.setInAnimation(inFromRightAnimation());
        panelFlipper1.setOutAnimation(outToLeftAnimation());
        // Results are the only case that swaps the lower flipper to the exercise button instead of
        // hr_spo2.
        panelFlipper1.setDisplayedChild(panelFlipper1.indexOfChild(activity.findViewById(R.id.excersise_btn)));
        exerciseController.setExerciseOnline(false);
    }

    public static Animation inFromRightAnimation() {
        // Moves from one full parent width to the right (x = +1.0) to its resting place (x = 0)
        // with no vertical motion; the accelerate interpolator starts slow and speeds up.
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        // The in and out animations share this 400 ms length, so the incoming and outgoing panels
        // move in step.
        inFromRight.setDuration(400);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static Animation outToLeftAnimation() {
        // Mirrors inFromRightAnimation, from x = 0 to one parent width to the left (x = -1.0).
        // Each call builds a new instance, so the two flippers and their in and out slots never
        // share an Animation object.
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(400);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

}
