/*
 * Lets a screen end, pause or resume, and flag an exercise controller online.
 */
package com.zalvadex.stresslocator.view.activity.common;

public interface IExerciseController {
	public abstract void setExit();

	public abstract void setExeStop(boolean exeStop);

	public abstract void setExerciseOnline(boolean isExerciseOnline);
}
