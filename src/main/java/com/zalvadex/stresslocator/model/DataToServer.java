/*
 * Captures one measurement in public string fields when it is built: the info panel's current
 * values as decimal strings, the program type and length from settings, the user's rating, the
 * shared duration, and the data source's full integer vector as JSON. All the work happens in the
 * constructor.
 */
package com.zalvadex.stresslocator.model;

import android.util.Log;

import com.google.gson.Gson;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivityInfoPanel;

public class DataToServer {
	public int SOURCE_TYPE;
	public String HEART_RATE;

	public String CONC_INDEX;
	public String REL_INDEX;
	public String MENT_INDEX;
	public String PHYS_INDEX;
	public String PNS;
	public String SNS;
	public String PROGRAM_TYPE;
	public String LENGTH;
	public String MEASURE_RATING;
	public String DURATION;
	public String HRV_ARRAY;

	public DataToServer(int userMeasureRating, ChartsActivityInfoPanel ui,
			IOxiData oxiData, int _SOURCE_TYPE) {
		SOURCE_TYPE = _SOURCE_TYPE;
		HEART_RATE = Integer.toString(ui.getHeartRate());

		CONC_INDEX = Integer.toString(ui.getConcentration());
		REL_INDEX = Integer.toString(ui.getRelaxation());
		MENT_INDEX = Integer.toString(ui.getMentalStressIndex());
		PHYS_INDEX = Integer.toString(ui.getPhysicalStressIndex());
		PNS = Integer.toString(ui.getPnsValue());
		SNS = Integer.toString(ui.getSnsValue());
		// Without settings, the program type comes from Global and the length defaults to "120",
		// the same fallback HrvData uses for its grid.
		SLSettingsModel settings = SLSettingsModel.getInstance();
		if (settings == null) {
			Log.e("STLOC-oxiData", "settings not initialized!");
			PROGRAM_TYPE = Global.programType;
			LENGTH = "120";
		} else {
			LENGTH = "" + settings.getLentgh();
			PROGRAM_TYPE = settings.getYourCondition();
		}
		
		MEASURE_RATING = Integer.toString(userMeasureRating);

		DURATION = Global.duration;
		Gson gson = new Gson();
		if (oxiData != null) {
			// Gson writes the int[][] as nested JSON arrays, for example [[1,2],[3,4]]; with no
			// data source the field is an empty string.
			HRV_ARRAY = gson.toJson(oxiData.getAllIntVector());
		} else {
			HRV_ARRAY = "";
		}
	}

}
