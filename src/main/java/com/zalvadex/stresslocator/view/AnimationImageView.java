package com.zalvadex.stresslocator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image of the breathing coach, scaled by the exercise controller's animation.
 */
public class AnimationImageView extends ImageView {

    /**
     * The (Context, AttributeSet) constructor lets the view be inflated from a layout.
     */
    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
