/*
 * Turns one measurement into a flat set of string fields plus an int source type. The constructor
 * copies each integer reading from the IDataToServer source as decimal text and adds the user's
 * rating, the global Settings.duration and the given source type. It turns the oxiData integer
 * vector into a JSON array string with Gson.
 */
package com.zalvadex.stresslocatorcommon.model;

import com.google.gson.Gson;
import com.zalvadex.stresslocatorhrv.model.IDataToServer;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.Settings;

public class DataToServer  {
	public String HEART_RATE;
	public String CONC_INDEX;
	public String REL_INDEX;
	public String MENT_INDEX;
	public String PHYS_INDEX;
	public String PNS;
	public String SNS;
	public String LENGTH;
	public String PROGRAM_TYPE;
	public String MEASURE_RATING;
        public String DURATION;
	public String HRV_ARRAY;
        public int SOURCE_TYPE;
	
	public DataToServer(int userMeasureRating, IDataToServer infoPanel, IOxiData oxiData, int sourceType) {       
                
                SOURCE_TYPE = sourceType;
		HEART_RATE = Integer.toString(infoPanel.getHeartRate());
		CONC_INDEX = Integer.toString(infoPanel.getConcentration());
		REL_INDEX = Integer.toString(infoPanel.getRelaxation());
    	MENT_INDEX = Integer.toString(infoPanel.getMentalStressIndex());
    	PHYS_INDEX = Integer.toString(infoPanel.getPhysicalStressIndex());
    	PNS = Integer.toString(infoPanel.getPnsValue());
    	SNS = Integer.toString(infoPanel.getSnsValue());
    	// Concatenation with "" turns whatever getLentgh returns into text.
    	LENGTH =""+infoPanel.getLentgh();
    	PROGRAM_TYPE = infoPanel.getYourCondition();
    	MEASURE_RATING = Integer.toString(userMeasureRating);
		// This is read from the static Settings when the object is built, so later changes to
		// Settings.duration do not reach this field.
		DURATION = Settings.duration;
		Gson gson = new Gson(); 
		// With no oxiData the field is an empty string, not the JSON text "null".
		if (oxiData!=null) {
			HRV_ARRAY = gson.toJson(oxiData.getAllIntVector ());
		} else 
			HRV_ARRAY = "";
	}
	
	 
}
