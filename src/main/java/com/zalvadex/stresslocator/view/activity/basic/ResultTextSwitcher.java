/*
 * Turns the physical stress, concentration and relaxation scores held by a ChartsActivityInfoPanel
 * into a verdict text and smiley for each measure, and prints heart-rate statistics from an
 * HrvResults as bold-labelled HTML. The constructor looks up all seven views once from the given
 * activity. showResultsText then only reads the panel's getters and writes to those views, so it
 * can be called again whenever new results arrive.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivityInfoPanel;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

public class ResultTextSwitcher {

	private TextView physicalText;
	private TextView mentalText;
	private TextView hrvStatistics;
	private ChartsActivityInfoPanel chartsActivityInfoPanel;
	private ImageView physicalSmiley;
	private ImageView relaxSmiley;
	private ImageView concentrationSmiley;

	/**
	 * Must run after the activity's content view is set, because findViewById returns null for
	 * views not yet in the hierarchy.
	 */
	public ResultTextSwitcher(Activity activity, ChartsActivityInfoPanel chartsActivityInfoPanel) {
		this.chartsActivityInfoPanel = chartsActivityInfoPanel;
		physicalText = (TextView) activity.findViewById(R.id.physical_info_text);
		mentalText = (TextView) activity.findViewById(R.id.conc_relax_info_text);

		physicalSmiley = (ImageView) activity.findViewById(R.id.physicalSmiley);
		relaxSmiley = (ImageView) activity.findViewById(R.id.relaxSmiley);
		concentrationSmiley = (ImageView) activity.findViewById(R.id.concentrationSmiley);

		hrvStatistics = (TextView) activity.findViewById(R.id.html_text_statistics);
	}

	public void showResultsText(HrvResults hrvResults) {

		// There are five bands, each tested on its own but with no overlap, so exactly one fires:
		// 95 and up, 90–94, 60–89, 40–59 and below 40. The two lowest bands share the same smiley
		// but show different texts.
		int psi = chartsActivityInfoPanel.getPhysicalStressIndex();
		if (psi >= 95) {
			physicalText.setText(R.string.physicalState1);
			physicalSmiley.setImageResource(R.drawable.smiley_good_green);
		}
		if (psi < 95 && psi >= 90) {
			physicalText.setText(R.string.physicalState2);
			physicalSmiley.setImageResource(R.drawable.smiley_good_blue);
		}
		if (psi < 90 && psi >= 60) {
			physicalText.setText(R.string.physicalState3);
			physicalSmiley.setImageResource(R.drawable.smiley_mid_blue);
		}
		if (psi < 60 && psi >= 40) {
			physicalText.setText(R.string.physicalState4);
			physicalSmiley.setImageResource(R.drawable.smiley_bad);
		}
		if (psi < 40) {
			physicalText.setText(R.string.physicalState5);
			physicalSmiley.setImageResource(R.drawable.smiley_bad);
		}

		// The mental text comes from a 4×4 grid. The concentration band picks the first digit of
		// the string name and the relaxation band picks the second, both with cut points 20, 40
		// and 70; for example, conc 50 and relax 25 select conc_relax_32.
		int conc = chartsActivityInfoPanel.getConcentration();
		int relax = chartsActivityInfoPanel.getRelaxation();

		if (conc < 20) {
			concentrationSmiley.setImageResource(R.drawable.smiley_bad);
			if (relax < 20)
				mentalText.setText(R.string.conc_relax_11);
			if (relax < 40 && relax >= 20)
				mentalText.setText(R.string.conc_relax_12);
			if (relax < 70 && relax >= 40)
				mentalText.setText(R.string.conc_relax_13);
			if (relax >= 70)
				mentalText.setText(R.string.conc_relax_14);
		}
		if (conc < 40 && conc >= 20) {
			concentrationSmiley.setImageResource(R.drawable.smiley_mid_blue);
			if (relax < 20)
				mentalText.setText(R.string.conc_relax_21);
			if (relax < 40 && relax >= 20)
				mentalText.setText(R.string.conc_relax_22);
			if (relax < 70 && relax >= 40)
				mentalText.setText(R.string.conc_relax_23);
			if (relax >= 70)
				mentalText.setText(R.string.conc_relax_24);
		}
		if (conc < 70 && conc >= 40) {
			concentrationSmiley.setImageResource(R.drawable.smiley_good_blue);
			if (relax < 20)
				mentalText.setText(R.string.conc_relax_31);
			if (relax < 40 && relax >= 20)
				mentalText.setText(R.string.conc_relax_32);
			if (relax < 70 && relax >= 40)
				mentalText.setText(R.string.conc_relax_33);
			if (relax >= 70)
				mentalText.setText(R.string.conc_relax_34);
		}
		if (conc >= 70) {
			concentrationSmiley.setImageResource(R.drawable.smiley_good_green);
			if (relax < 20)
				mentalText.setText(R.string.conc_relax_41);
			if (relax < 40 && relax >= 20)
				mentalText.setText(R.string.conc_relax_42);
			if (relax < 70 && relax >= 40)
				mentalText.setText(R.string.conc_relax_43);
			if (relax >= 70)
				mentalText.setText(R.string.conc_relax_44);
		}

		// The relaxation smiley uses the same four bands and the same images as the concentration
		// smiley.
		if (relax < 20)
			relaxSmiley.setImageResource(R.drawable.smiley_bad);
		if (relax < 40 && relax >= 20)
			relaxSmiley.setImageResource(R.drawable.smiley_mid_blue);
		if (relax < 70 && relax >= 40)
			relaxSmiley.setImageResource(R.drawable.smiley_good_blue);
		if (relax >= 70)
			relaxSmiley.setImageResource(R.drawable.smiley_good_green);

		// Html.fromHtml renders the bold labels and line breaks. The range is formatted with one
		// decimal in the default locale, so a difference of 30.46 shows as 30.5, or as 30,5 where
		// a comma is the decimal mark.
		hrvStatistics.setText((Html.fromHtml("<b>HRmin</b> = " + hrvResults.hrMin + "<br>"
				+ "<b>HRmax</b> = " + hrvResults.hrMax + "<br>" + "<b>HRmax - HRMin = </b> = "
				+ String.format("%.1f",(hrvResults.hrMax - hrvResults.hrMin)) + "<br>" + "<b>SDNN</b> = " + hrvResults.SDNN + "<br>"
				+ "<b>mean HeartRate</b> = " + hrvResults.meanHeartRate + "<br>" + "<b>quality</b> = "
				+ hrvResults.quality + " %<br>")));

	}
}
