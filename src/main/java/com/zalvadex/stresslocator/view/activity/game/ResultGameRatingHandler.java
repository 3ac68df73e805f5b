/*
 * Shows an end-of-game panel over the charts screen and reports a rating. queryRank inflates the
 * score panel into the root FrameLayout with a success or crash message. Its OK button calls
 * onRatingChanged, which sends the rating through the activity and removes the panel. The
 * constructor looks up the root layout, so the handler must be built after the activity's content
 * view is set.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;

public class ResultGameRatingHandler {

	private ChartsActivity chartsActivity;
	private Activity activity;
	
	private LayoutInflater layoutInflater;
	
	private FrameLayout rootChartsLayout;
	private View rankPanel;
	private boolean isInit = false;
	
	public ResultGameRatingHandler(ChartsActivity activity) {
		chartsActivity = activity;
		this.activity = activity;
		layoutInflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootChartsLayout = (FrameLayout) this.activity
				.findViewById(R.id.charts_layout_root);
		
	}
	public void  queryRank(boolean success,  int score){
		// Removing the earlier panel keeps at most one panel on screen when queryRank is called
		// again.
		if (isInit) rootChartsLayout.removeView(rankPanel);
		isInit = true;
		rankPanel = layoutInflater
				.inflate(R.layout.charts_hint_game_score, (ViewGroup) activity
						.findViewById(R.layout.charts_hint_game_score));
		rootChartsLayout.addView(rankPanel);
		// Looked up across the whole activity, which now includes the panel just added.
		final TextView resultText = (TextView) activity
				.findViewById(R.id.selectedUser);
		if (success){
			resultText.setText(R.string.lunar_success);
		} else {
			resultText.setText(R.string.lunar_crash);
		}
		Button okButton = (Button) activity.findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRatingChanged(1);
            }
        });

	}

	public void onRatingChanged(int rating) {
		chartsActivity.sendDataToServer(rating);
		rootChartsLayout.removeView(rankPanel);
		Log.d("STLOC-RANK", "user rank: " + rating);
	}
	
}
