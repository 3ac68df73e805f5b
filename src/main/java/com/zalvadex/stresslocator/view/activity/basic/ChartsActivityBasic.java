/*
 * Basic variant of the charts screen that drives a measurement through panel switches. onCreate
 * builds the panel switcher, result text switcher, hints and program slide, caches the contest
 * setting in Global.CONTEST and immediately starts a measurement. startExcersise records the
 * biofeedback state that onMeasureResult later uses to decide how data is sent and whether the
 * contest button appears; onRestartMeasure undoes those result changes.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivityDialog;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

public class ChartsActivityBasic extends ChartsActivity {

	// layout
	private LinearLayout physicalResult;
	private Button contestButton;
	private BasicPanelSwitcher basicPanelSwitcher = null;
	private ResultTextSwitcher resultTextSwitcher = null;
	private BasicPanelProgramSlide selector = null;

	private ChartsActivityDialog activityDialog;

	/**
	 * Toggle flipped by playOrStopMeasure(View); it starts false, so the first call, made at the
	 * end of onCreate, starts a measurement.
	 */
	private boolean isPlay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.charts_activity_basic);

		this.init();

		playStop.setVisibility(View.GONE);

		physicalResult = (LinearLayout) this.findViewById(R.id.physical_layout);

		contestButton = (Button) this.findViewById(R.id.contest_button);

		if (basicPanelSwitcher == null) {
			Log.d("STLOC-", "BasicPanelSwitcher exerciseController:" + exerciseController);
			basicPanelSwitcher = new BasicPanelSwitcher(this, exerciseController);
		}

		if (resultTextSwitcher == null) {
			resultTextSwitcher = new ResultTextSwitcher(this, infoPanel);
		}

		if (hints == null)
			hints = new ChartsActivityHintsBasic(this);

		// The switcher is created first because the program slide receives it in its constructor.
		if (selector == null)
			selector = new BasicPanelProgramSlide(this, basicPanelSwitcher);
		else {
			selector.setBasicPanelSwitcher(basicPanelSwitcher);
			selector.setChartsActivityBasic(this);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SLSettingsModel settings = SLSettingsModel.getInstance(prefs);
		boolean isBreathing = settings.isBreathing();
		Log.d("STLOC-", prefs.getString("time_window", "xxxx") + ", isContest="
				+ settings.isContest());

		// Cached here and read in onMeasureResult, so a contest setting changed during a
		// measurement does not change how its result is handled.
		Global.CONTEST = settings.isContest();
		Global.programType = "prevention";

		if (isBreathing)
			basicPanelSwitcher.showExcersisePanel();
		else {
			basicPanelSwitcher.showInfoPanel();
		}

		// With isPlay false this sets it true and starts either a breathing exercise or a plain
		// measurement of getLentgh() length, depending on the breathing setting.
		playOrStopMeasure(null);

		activityDialog = new ChartsActivityDialog(this);
	}

	@Override
	public void startExcersise(View v, int time) {
		Log.d("STLOC-Charts", "startExcersise - time = " + time);
		playStop.setVisibility(View.VISIBLE);

		super.resetMeasure();
		super.startNewMeasure(time);
		// previousMeasureState is set after the exercise panel is shown, so the next
		// onMeasureResult takes the exercise branch.
		basicPanelSwitcher.showExcersisePanel();
		// 2 = exercise measurement
		previousMeasureState = MeasureState.IN_PROGRES_BIOFEEDBACK;
	}

	@Override
	public void playOrStopMeasure(View v, int time) {
		super.playOrStopMeasure(v, time);
	}

	@Override
	public void playOrStopMeasure(View v) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SLSettingsModel settings = SLSettingsModel.getInstance(prefs);
		boolean isBreathing = settings.isBreathing();

		// A second call stops: isPlay is cleared and the base playOrStopMeasure is called with the
		// configured length.
		if (isPlay) {
			isPlay = false;
			playOrStopMeasure(null, this.getSettings().getLentgh());
		} else {
			isPlay = true;
			if (isBreathing)
				startExcersise(null, this.getSettings().getLentgh());
			else {
				playOrStopMeasure(null, this.getSettings().getLentgh());
			}
		}
	}

	@Override
	protected void onRestartMeasure() {
		// Reverses what onMeasureResult may have done: the info panel returns, the physical result
		// layout is shown again and the contest button is hidden.
		basicPanelSwitcher.showInfoPanel();
		physicalResult.setVisibility(LinearLayout.VISIBLE);
		contestButton.setVisibility(Button.GONE);
		super.onRestartMeasure();
	}

	@Override
	protected void onMeasureResult() {
		super.stopMeasure();
		// Plain measurements are sent only when AUTOSEND is set; exercise measurements hide the
		// physical result and are sent with true in contest mode, or with false outside contest
		// mode when AUTOSEND is set.
		switch (previousMeasureState) {
			// plain measurement
			case MeasureState.IN_PROGRES: {
				if (Global.AUTOSEND) {
					super.getRankAndSendDataToServer(false);
				}
				break;
			}

			// exercise measurement
			case MeasureState.IN_PROGRES_BIOFEEDBACK: {
				Log.d("STLOC-", "isContest = " + Global.CONTEST);
				physicalResult.setVisibility(LinearLayout.GONE);

				if (Global.CONTEST) {
					super.getRankAndSendDataToServer(true);
					contestButtonShow();
				}

				if (!Global.CONTEST && Global.AUTOSEND) {
					super.getRankAndSendDataToServer(false);
				}
				break;
			}
			default:
				break;
		}
		// Runs for every state, the default branch included; the result text changes only when
		// hrvControl exists.
		basicPanelSwitcher.showResultPanel();
		// To change text to results
		if (hrvControl != null)
			resultTextSwitcher.showResultsText(hrvControl.getHrvResults());

		super.onMeasureResult();
	}

	private void contestButtonShow() {
		contestButton.setVisibility(Button.VISIBLE);
		// Captured because inside the anonymous listener this refers to the listener, not the
		// activity.
		final ChartsActivityBasic basic = this;
		// The listener is set again each time the button is shown; a click closes the measure
		// before opening ContestActivity.
		contestButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				closeMeasure(null);
				Intent intent = new Intent(basic, ContestActivity.class);
				startActivity(intent);
			}
		});
	}
}
