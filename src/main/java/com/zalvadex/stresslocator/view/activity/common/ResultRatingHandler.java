/*
 * Shows a three-button rating panel over a ChartsActivity's root frame layout. The chosen rating
 * goes to the activity's sendDataToServer, and then the panel is removed. The constructor looks up
 * charts_layout_root, so it needs the activity's content view in place. Calling queryRank again
 * first removes the previous panel.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zalvadex.stresslocator.R;

public class ResultRatingHandler {
	private ChartsActivity chartsActivity;
	private LayoutInflater layoutInflater;
	private FrameLayout rootChartsLayout;

	private Activity activity;
	private View rankPanel;
	
	private boolean isInit = false;
	public ResultRatingHandler(ChartsActivity chartsActivity)
	{
		super();
		this.chartsActivity = chartsActivity;
		activity = chartsActivity;
		layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rootChartsLayout = (FrameLayout) activity
				.findViewById(R.id.charts_layout_root);
	}

	/**
	 * isInit records that a panel was added before, so repeated calls replace the panel instead of
	 * stacking another one.
	 */
	public void queryRank() {

		if ( isInit )
		{
			rootChartsLayout.removeView(rankPanel);
		}
		
		isInit = true;
		rankPanel = layoutInflater.inflate(
				R.layout.charts_hint_rating_measure,
				(ViewGroup) activity.findViewById(R.id.rating_hint));
		rootChartsLayout.addView(rankPanel);

	    // The buttons are found through the activity, so they must already be in the view tree,
	    // which the addView above ensures.
	    ImageButton imgButton1 = (ImageButton) activity.findViewById(R.id.RankButton1);  
	    imgButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRatingChanged(1);
				
			}
	    });
	    
	    ImageButton imgButton2 = (ImageButton) activity.findViewById(R.id.RankButton2);  
	    imgButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRatingChanged(2);
			}
	    });
	    
	    ImageButton imgButton3 = (ImageButton) activity.findViewById(R.id.RankButton3);  
	    imgButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRatingChanged(3);
				}
	    });
	}

    /**
     * Sends the rating (1, 2 or 3 from the buttons) and then removes the panel; isInit stays true,
     * so the next queryRank removes that same view again.
     */
    public void onRatingChanged(int rating) {
    	chartsActivity.sendDataToServer(rating);    	
        rootChartsLayout.removeView(rankPanel);
        Log.d("STLOC-RANK", "user rank: " + rating);
    }
}
