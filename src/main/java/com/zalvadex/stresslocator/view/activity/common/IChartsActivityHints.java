package com.zalvadex.stresslocator.view.activity.common;

public interface IChartsActivityHints {

	public abstract void showDetectingHint();

	public abstract void update();

	public abstract void hideDetectingHint();

    /**
     * detectingState is the pulse-detecting state handed on to the hint.
     */
    public abstract void updateDetectingHintState(int detectingState);

}
