/*
 * Shows a countdown as a two-segment donut on the PieChart under R.id.TimePie, with the remaining
 * count in a TextView. The total comes from SLSettingsModel, falls back to 120 when the settings
 * singleton is missing, and can be changed later with setTime(). updateCounter(int) splits the
 * ring into elapsed (blue) and remaining (grey) parts and stores the elapsed value; update() then
 * writes the remaining count, or the OK string, to the text. The text view and both segments are
 * set up only when the chart view exists, so updateCounter, update, setTime and reset check them
 * for null.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

/**
 * Pie chart for time
 */
public class PieTime {

    private PieChart pie;
    private Segment s1;
    private Segment s2;

    private TextView textTime;
    /**
     * Total length of the countdown, and the point at which updateCounter and update switch to the
     * finished state.
     */
    private int MAX_TIME;

    /**
     * Creates component
     * @param activity Parent
     */
    public PieTime(Activity activity) {
        SLSettingsModel settings=SLSettingsModel.getInstance();
        if(settings==null){
            Log.e("STLOC-oxiData","settings not initialized!");
            MAX_TIME=120;
        }
        else {
            MAX_TIME = settings.getLentgh();
        }

        pie = (PieChart) activity.findViewById(R.id.TimePie);

        if(pie!=null) {

            // The digital-7.ttf font is loaded from the app assets and applied to the countdown
            // text.
            Typeface tf = Typeface.createFromAsset(activity.getAssets(),"digital-7.ttf");
            textTime = (TextView) activity.findViewById(R.id.progress_Time);
            textTime.setTypeface(tf);
            textTime.setText(Integer.toString(MAX_TIME));

            s1 = new Segment("", 1);
            s2 = new Segment("", MAX_TIME);

            // The elapsed segment starts at a tiny positive value instead of 0, so the grey
            // remaining segment fills almost the whole ring.
            s1.setValue(0.001);
            s2.setValue(MAX_TIME);

            SegmentFormatter sf1 = new SegmentFormatter();
            sf1.getFillPaint().setColor(Color.BLUE);

            SegmentFormatter sf2 = new SegmentFormatter();
            sf2.getFillPaint().setColor(Color.GRAY);

            pie.addSeries(s1, sf1);
            pie.addSeries(s2, sf2);

            // The pie widget fills the whole chart, and the zero margins and paddings below remove
            // any space around it.
            pie.getPieWidget().setSize(new SizeMetrics(1.0f, SizeLayoutType.FILL, 1.0f, SizeLayoutType.FILL));

            pie.getBorderPaint().setColor(Color.TRANSPARENT);
            pie.getBackgroundPaint().setColor(Color.TRANSPARENT);
            pie.getRenderer(PieRenderer.class).setDonutSize(0.6f, PieRenderer.DonutMode.PERCENT);

            pie.setPadding(0, 0, 0, 0);
            pie.setPlotMargins(0, 0, 0, 0);
            pie.setPlotPadding(0, 0, 0, 0);

            pie.getPieWidget().setMargins(0, 0, 0, 0);
            pie.redraw();
        }
    }

    /**
     * Shows the given time against a fixed length of 300
     * @param time Time
     */
    public void updateSameTime(int time) {
        // Needs the chart view, since the segments exist only when it does. The time is not
        // stored, so update() keeps showing the count from updateCounter.
        s1.setValue(time);
        s2.setValue(300-time);

        if(textTime!=null){

        }
        pie.redraw();
    }

    /**
     * Updates data in pie
     * @param time Elapsed time
     */
    public void updateCounter(int time) {
        if(s1==null || s2==null)
            return;

        // Once time reaches MAX_TIME, blue takes the full length and grey keeps a tiny value.
        // Example: MAX_TIME 120 with time 130 gives 120 and 0.001, while time 45 gives 45 and 75.
        if((MAX_TIME-time)<=0) {
            s1.setValue(MAX_TIME);
            s2.setValue(0.001);
            pie.redraw();
        }
        else {
            if(s1!=null) s1.setValue(time);
            if(s2!=null) s2.setValue(MAX_TIME - time);

            if(pie!=null) pie.redraw();
        }
        // Stored for update(), which turns it into the text.
        this.time =time;
    }

    private int time;

    /**
     * Updates data in textviews
     */
    public void update() {
        if(textTime!=null) {
            // Example: with MAX_TIME 120, time 45 shows "75", and a time of 120 or more shows the
            // OK string.
            if((MAX_TIME-time)<=0)
                textTime.setText(R.string.ok);
            else
                textTime.setText(Integer.toString(MAX_TIME-time));
        }
    }

    /**
     * Sets the time in pie
     * @param newTime Time to set
     */
    public void setTime(int newTime) {
        // Nothing is redrawn here, so the new split appears at the next redraw; the text shows the
        // full new length at once.
        MAX_TIME=newTime;

        if(textTime!=null)
            textTime.setText(Integer.toString(MAX_TIME));

        if(s1!=null) {
            s1.setValue(0.001);
        }
        if(s2!=null) {
            s2.setValue(MAX_TIME);
        }
    }

    /**
     * Shows the full time and resets pie
     */
    public void reset(){
        if(textTime!=null) {
            textTime.setText(Integer.toString(MAX_TIME));
        }

        if(s1!=null) s1.setValue(0.001);
        if(s2!=null) s2.setValue(MAX_TIME);

        if(pie!=null) pie.redraw();
    }
}
