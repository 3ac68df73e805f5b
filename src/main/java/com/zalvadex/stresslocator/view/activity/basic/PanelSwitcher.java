/*
 * Moves a ViewFlipper between named panels of the current activity layout, sliding the new panel
 * in from the right while the old one leaves to the left. Each show method looks up its panel by
 * id and switches to that child's index. The flipper is found once in the constructor, so the
 * activity's layout must already be set when this is built.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.zalvadex.stresslocator.R;

public class PanelSwitcher {
    private Activity activity;
    private ViewFlipper vf;

    public PanelSwitcher(Activity activity) {
        this.activity = activity;
        vf = (ViewFlipper) activity.findViewById(R.id.panelFlipper);
    }


    public void showInfoPanel() {
        // New animation objects are set on each call, so every switch gets the same 400 ms slide.
        vf.setInAnimation(inFromRightAnimation());
        vf.setOutAnimation(outToLeftAnimation());
        // If the id is not a direct child of the flipper, indexOfChild gives -1, which
        // ViewAnimator wraps to the last child.
        vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.panel_info)));
    }

    public void showProgramPanel() {
        vf.setInAnimation(inFromRightAnimation());
        vf.setOutAnimation(outToLeftAnimation());
        vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.panel_slide0)));
    }

    public void showSlide1Panel() {
        vf.setInAnimation(inFromRightAnimation());
        vf.setOutAnimation(outToLeftAnimation());
        vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.panel_slide1)));
    }


    public static Animation inFromRightAnimation() {
        // Offsets are fractions of the parent's size. X runs from +1.0 (one full width to the
        // right) to 0, and Y stays at 0.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f
        );
        // Same 400 ms duration as outToLeftAnimation, so the two panels move in step. The
        // accelerating interpolator starts the slide slowly and ends it fast.
        inFromRight.setDuration(400);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static Animation outToLeftAnimation() {
        // The mirror of inFromRightAnimation: X runs from 0 to -1.0, one full width to the left.
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f
        );
        outtoLeft.setDuration(400);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

}
