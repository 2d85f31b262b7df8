// Stand-in for the shrunk MPAndroidChart's AxisBase (charting.c.a_2): holds the axis settings that the
// BarChart stand-in draws by; grid lines, axis line, granularity and label count are not drawn.
package com.github.mikephil.charting.c;

import android.graphics.Color;

public class a_2 extends b {

    private boolean drawLabels = true;
    private int textColor = Color.BLACK;
    private boolean hasAxisMinimum;
    private float axisMinimum;
    private com.github.mikephil.charting.e.c valueFormatter;

    // setDrawGridLines
    public void a(boolean enabled) {
    }

    // setDrawLabels
    public void b(boolean enabled) {
        drawLabels = enabled;
    }

    // setDrawAxisLine
    public void c(boolean enabled) {
    }

    // setTextColor
    public void c(int color) {
        textColor = color;
    }

    // setGranularity
    public void a(float granularity) {
    }

    // setAxisMinimum
    public void b(float minimum) {
        hasAxisMinimum = true;
        axisMinimum = minimum;
    }

    // setLabelCount
    public void a(int count) {
    }

    // setLabelCount(count, force)
    public void a(int count, boolean force) {
    }

    // setValueFormatter
    public void a(com.github.mikephil.charting.e.c formatter) {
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

    public com.github.mikephil.charting.e.c getValueFormatter() {
        return valueFormatter;
    }
}
