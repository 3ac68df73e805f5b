/*
 * Extends the charts screen with end-of-session handling for a level-based measurement.
 * showResultHistory stops measuring, rewinds the oximeter data, sends entry 0 of dHistory to the
 * server and, if the session ended before timeHrv, updates the global score and may unlock the
 * next level in preferences. It then appends the HRV results to a file under external storage,
 * writing a header only when the file is new, and fills two tables, the second shown or hidden by
 * a button. It relies on stopMeasure, playStop, oxiData and sendDataToServer from the parent
 * class.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.adapters.MatrixTableAdapter;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.Settings;
import com.inqbarna.tablefixheaders.TableFixHeaders;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ChartsActivityGLGCommon extends ChartsActivity {
	
	
	/**
	 * One record per session slot; showResultHistory reads only hrvResult.
	 */
	public class History{
		public int nervous = 0;
		public HrvResults hrvResult = null;
		public int finalSum = 0;
	}
	

	protected int currentLevel;
	private boolean isShowMore = false;

	/**
	 * Limit compared with mytime: only a session with mytime below it updates the score and can
	 * unlock a level.
	 */
	protected int timeHrv = 540;
	protected double mytime = 0;

	/**
	 * Six slots that start null; showResultHistory reads dHistory[0].hrvResult, so slot 0 must be
	 * assigned before it runs.
	 */
	protected History [] dHistory = new History[6];
	protected float percentOfStarting = 0;



	
	
	/**
	 * fName is the file name inside the app directory's Settings.getNAME() subfolder; results are
	 * appended to it.
	 */
	protected void showResultHistory( String fName ) {
		stopMeasure();
		playStop.setVisibility(View.GONE);

		if (oxiData != null) {
			oxiData.setTime(0.0);
		}

		for (int i = 0; i < 1; ++i) {
			Log.d("STLOC-history", "showResultHistory : ");
			Log.d("STLOC-history", "i : " + i);
			final HrvResults hrvResults = dHistory[i].hrvResult;

			sendDataToServer(i);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// save score, enable level up to next level.
			if (mytime < timeHrv){
				// Stored as a string, so a non-numeric value makes parseInt throw
				// NumberFormatException.
				int max = Integer.parseInt( prefs.getString("max_level", "0") );
				
				// Example: percentOfStarting 10, crashTime 100, mytime 40 and level 2 give 10 +
				// 100 − 40 = 70, plus 2 × 60, for a score of 190; the cast drops any fraction.
				Global.score = (int) (percentOfStarting + Global.crashTime - mytime) + Global.currentLevel * 60;
				// The next level unlocks only when the highest unlocked level is the one being
				// played, and is capped at 5: max 2 on level 2 stores "3", while max 5 changes
				// nothing.
				if (max + 1 < 6 && currentLevel == max ){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("max_level", ""+(currentLevel+1) );
					editor.commit();
				}
			}
			
			if (hrvResults != null ){
				try {
					File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "/" + Global.getAppDirectoryName(this) + "/" + Settings.getNAME());
					// The result of mkdirs is ignored; if the directory cannot be created, the
					// FileWriter below fails and the IOException is caught.
					dir.mkdirs();
					hrvResults.length = SLSettingsModel.getInstance(prefs).getLentgh();
					String resultFilename = "" + Environment.getExternalStorageDirectory() + File.separator + "/" + Global.getAppDirectoryName(this) + "/" + Settings.getNAME() + "/" + fName;
					File fileResult = new File(resultFilename);
					// Checked before the appending FileWriter creates the file, so the header is
					// written only once, at the top of a new file.
					boolean isExists = fileResult.exists();
					BufferedWriter bw = new BufferedWriter(new FileWriter( resultFilename, true));
					if (!isExists)
						bw.write(hrvResults.getHeader());
					bw.write(hrvResults.getLine());
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Button showMore = (Button)findViewById(R.id.resultShowMore);
				TableFixHeaders tableFixHeaders = (TableFixHeaders) findViewById(R.id.table);
				TableFixHeaders tableFixHeaders2 = (TableFixHeaders) findViewById(R.id.table2);

				// Resets the toggle so that the first click on Show more reveals the second table.
				isShowMore = false;

				showMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isShowMore) {
							isShowMore = false;
							tableFixHeaders2.setVisibility(View.GONE);
							showMore.setText("Show more");
						} else {
							isShowMore = true;
							tableFixHeaders2.setVisibility(View.VISIBLE);
							showMore.setText("Show less");
						}
					}
				});


				// Summary table. Multiplying power values by 1e6 gives the ms^2 shown in the
				// labels, and EI and RI are fractions scaled to percent.
				String[][] dataTable = {
						{"HR [bpm]", HrvResults.format(hrvResults.meanHeartRate), "SDNN [ms]", HrvResults.format(hrvResults.SDNN)},
						{"TP [ms^2]", HrvResults.format(hrvResults.TotalPower * 1e6), "LF/HF", HrvResults.format((hrvResults.LfPower / hrvResults.HfPower))},
						{"EI [%]", HrvResults.format(100.0 * hrvResults.getEI()), "RI [%]", HrvResults.format(100.0 * hrvResults.getRI())},
						{"SpO2 [%]", HrvResults.format(hrvResults.spo2), "Quality [%]", HrvResults.format(hrvResults.quality)}
				};

				// Detail table with band powers and peak frequencies, kept hidden until Show more
				// is clicked.
				String[][] dataTable2 = {

						{"VLF [ms^2]", HrvResults.format(hrvResults.VlfPower * 1e6), "LF [ms^2]", HrvResults.format(hrvResults.LfPower * 1e6)},
						{"HF [ms^2]", HrvResults.format(hrvResults.HfPower * 1e6), "RF [ms^2]", HrvResults.format(hrvResults.RfPower * 1e6)},
						{"VLF peak [Hz]", HrvResults.format(hrvResults.frMaxVlf), "LF peak [Hz]", HrvResults.format(hrvResults.frMaxLf)},
						{"HF peak [Hz]", HrvResults.format(hrvResults.frMaxHf), "RF peak [Hz]", HrvResults.format(hrvResults.frMaxRf)}
				};

				MatrixTableAdapter myAdapter = new MatrixTableAdapter(this, dataTable);
				MatrixTableAdapter myAdapter2 = new MatrixTableAdapter(this, dataTable2);

				tableFixHeaders.setAdapter(myAdapter);
				tableFixHeaders2.setAdapter(myAdapter2);


			}
		}

	}

	

	
	
	

}
