package com.zalvadex.stresslocator.view.activity.common;

public interface IChartsActivityHints {

	public abstract void showDetectingHint();

	public abstract void update();

	public abstract void hideDetectingHint();

    /**
     * PROGRESS_MAX is the upper bound of the hint's progress scale.
     */
    public abstract void updateDetectingHintState(int PROGRESS_MAX);

}
