// Stand-in for MPAndroidChart's AxisBase: holds the axis settings that the BarChart stand-in draws
// by; grid lines, axis line, granularity and label count are not drawn.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Kept settings are stored in fields and returned unchanged by the matching getters.
 */
public class AxisBase extends ComponentBase {

    private boolean drawLabels = true;
    private int textColor = Color.BLACK;
    private boolean hasAxisMinimum;
    private float axisMinimum;
    private IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setGranularity(float granularity) {
    }

    public void setAxisMinimum(float minimum) {
        hasAxisMinimum = true;
        axisMinimum = minimum;
    }

    public void setLabelCount(int count) {
    }

    public void setLabelCount(int count, boolean force) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public boolean isDrawLabels() {
        return drawLabels;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean hasAxisMinimum() {
        return hasAxisMinimum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /**
     * Unset, this gives null, unlike MPAndroidChart, which supplies a default formatter.
     */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
