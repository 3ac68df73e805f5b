/*
 * Builds the expert-mode charts screen: onCreate sets the layout and runs the shared init, then
 * attaches the hint wizard, five chart views, swipe handling and the help dialog before it starts
 * a measurement. Sensor updates arrive through updateHrvCharts. After the base class has handled
 * an update, it passes the HRV results, the spectral density and the beat array from the control
 * object to each chart. resetMeasure clears the three time-series charts.
 */
package com.zalvadex.stresslocator.view.activity.experts;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivityDialog;
import com.zalvadex.stresslocator.view.charts.HrvChart;
import com.zalvadex.stresslocator.view.charts.PieAns;
import com.zalvadex.stresslocator.view.charts.PoincareChart;
import com.zalvadex.stresslocator.view.charts.Psdchart;
import com.zalvadex.stresslocator.view.charts.PulseChart;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

public class ChartsActivityExperts extends ChartsActivity {
    private Psdchart psdchart;
    private PulseChart pulseChart;
    private HrvChart hrvChart;
    private PoincareChart poincareChart;
    private PieAns pieAns;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be set before the hints and the swipe handler are built, because both
        // look up views by id in it.
        setContentView(R.layout.charts_activity_experts);
        // common variables initialization
        init();
        // hints
        hints = new ChartsActivityHintsExperts(this, sourceType);
        // graphs initialization
        psdchart= new Psdchart(this);
        hrvChart = new HrvChart(this);
        pulseChart = new PulseChart(this);
        poincareChart = new PoincareChart(this);
        pieAns = new PieAns(this);
        // swipeResponse for graphs, results and exercises
        new ExpertsViewFlipperResponseHandler(this, exerciseController);
        // help dialog
        new ChartsActivityDialog(this);
        // start measure
        playOrStopMeasure(null);
    }

    @Override
    public void stopMeasure() {
        // show the action icons
        if(share!=null)share.setVisibility(View.VISIBLE);
        if(locate !=null) locate.setVisibility(View.VISIBLE);
        if(cloud!=null)cloud.setVisibility(View.VISIBLE);
        super.stopMeasure();
    }

    @Override
    public synchronized void updateHrvCharts(final HrvControl control) {
        Log.i("STLOC-", "BTLE: IOxiViewSubscriber - updateHrvCharts");
        super.updateHrvCharts(control);
        HrvResults hrvresult = control.getHrvResults();
        pieAns.update(hrvresult);
        // hrvChart gets two updates in each call: first the SDNN value, then the beat array with
        // the last timestamp.
        hrvChart.update(hrvresult.SDNN);
        psdchart.update(control.getPowerSpectralDensity());
        hrvChart.update(control.getHrvArray(), control.getLasttime());
        poincareChart.update(control.getHrvArray(), control.getLasttime());
        pulseChart.update(control.getHrvArray(), control.getLasttime());
    }

    @Override
    protected void resetMeasure() {
        super.resetMeasure();
        hrvChart.reset();
        pulseChart.reset();
        poincareChart.reset();
    }

    @Override
    protected void onMeasureResult() {
        switch(previousMeasureState){
            case MeasureState.IN_PROGRES:
                if(Global.AUTOSEND){
                }
                break;
        }
        super.onMeasureResult();
    }

    @Override
    protected void infoTextHandlerFunction() {
        super.infoTextHandlerFunction();
        // hrvChart is null until onCreate assigns it, so the guard covers calls that arrive before
        // then.
        if(hrvChart!=null)hrvChart.update();
    }
}
