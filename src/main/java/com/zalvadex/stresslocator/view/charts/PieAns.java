/*
 * Shows two normalised shares from an HrvResults object as coloured segments of a donut on the
 * PieChart under R.id.AnsPieChart, next to a fixed transparent segment. The constructor builds
 * three segments and their formatters, and adds them to the chart only when the chart view exists.
 * update(HrvResults) then writes LfNorm and HfNorm into the coloured segments and their percentage
 * labels, and redraws.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.support.v4.content.ContextCompat;

import com.androidplot.Plot;
import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.util.PixelUtils;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

/**
 * Our main pie chart
 */
public class PieAns {

    private PieChart pie;
    /**
     * Fixed segment of value 100 painted transparent. When the two shares sum to 100 it takes half
     * of the ring, leaving the coloured shares on the other half.
     */
    private Segment s1;
    private Segment s2;
    private Segment s3;

    /**
     * Creates pie chart
     * @param activity Parent
     */
    public PieAns(Activity activity) {
        // Red is the default colour of the LfNorm segment.
        this(activity, Color.RED);
    }

    /**
     * Create pie in selected color
     * @param activity Parent
     * @param color Color of part
     */
    public PieAns(Activity activity, int color) {
        pie = (PieChart) activity.findViewById(R.id.AnsPieChart);

        s1 = new Segment("", 100);
        s2 = new Segment("%", 50);
        s3 = new Segment("%", 50);

        // One emboss filter is shared by the fill paints of all three segments.
        EmbossMaskFilter emf = new EmbossMaskFilter(
                new float[] { 1, 1, 1 }, 0.4f, 10, 8.2f);

        SegmentFormatter sf1 = new SegmentFormatter();
        sf1.getFillPaint().setColor(Color.TRANSPARENT);
        sf1.getLabelMarkerPaint().setTextSize(PixelUtils.dpToPix(10));
        sf1.getFillPaint().setMaskFilter(emf);

        SegmentFormatter sf2 = new SegmentFormatter();
        sf2.getFillPaint().setColor(color);
        sf2.getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        sf2.getFillPaint().setMaskFilter(emf);

        SegmentFormatter sf3 = new SegmentFormatter();
        sf3.getFillPaint().setColor(Color.BLUE);
        sf3.getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        sf3.getFillPaint().setMaskFilter(emf);

        if(pie!=null) {
            pie.setBorderStyle(Plot.BorderStyle.SQUARE, 0f, 0f);
            pie.addSeries(s1, sf1);
            pie.addSeries(s2, sf2);
            pie.addSeries(s3, sf3);

            // Segment edges are painted in the activity background colour from the resources.
            sf1.getOuterEdgePaint().setColor(ContextCompat.getColor(activity,R.color.background_activity));
            sf2.getOuterEdgePaint().setColor(ContextCompat.getColor(activity,R.color.background_activity));
            sf3.getOuterEdgePaint().setColor(ContextCompat.getColor(activity,R.color.background_activity));

            sf1.getInnerEdgePaint().setColor(ContextCompat.getColor(activity,R.color.background_activity));
            sf2.getInnerEdgePaint().setColor(ContextCompat.getColor(activity,R.color.background_activity));
            sf3.getInnerEdgePaint().setColor(ContextCompat.getColor(activity,R.color.background_activity));

            // support transparency:
            pie.getBorderPaint().setColor(Color.TRANSPARENT);
            pie.getBackgroundPaint().setColor(Color.TRANSPARENT);
            pie.getRenderer(PieRenderer.class).setDonutSize(0.4f, PieRenderer.DonutMode.PERCENT);
        }

    }

    /**
     * Updates data in pie
     * @param h Results
     */
    public void update(HrvResults h) {

        // Example: LfNorm 60 and HfNorm 40 give segment values 60 and 40 and the labels "60%" and
        // "40%".
        int sns = h.LfNorm;
        int pns=h.HfNorm;

        s2.setValue(sns);
        s3.setValue(pns);

        s2.setTitle(Integer.toString(sns) + "%");
        // The second label is 100 minus LfNorm rather than HfNorm, so the two labels always add up
        // to 100%.
        s3.setTitle(Integer.toString(100-sns) + "%");

        // The segments are updated even without a chart view; only the redraw is skipped.
        if(pie!=null)
            pie.redraw();
    }
}
