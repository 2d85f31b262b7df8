// Stand-in for the shrunk MPAndroidChart's AxisBase (charting.c.a_2): holds the axis settings the
// code gives it; the BarChart stand-in reads those it draws by.
package com.github.mikephil.charting.c;

import android.graphics.Color;

public class a_2 extends b {

    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    private int textColor = Color.BLACK;
    private float granularity = 1f;
    private boolean hasAxisMinimum;
    private float axisMinimum;
    private int labelCount = 6;
    private boolean forceLabels;
    private com.github.mikephil.charting.e.c valueFormatter;

    // setDrawGridLines
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    // setDrawLabels
    public void b(boolean enabled) {
        drawLabels = enabled;
    }

    // setDrawAxisLine
    public void c(boolean enabled) {
        drawAxisLine = enabled;
    }

    // setTextColor
    public void c(int color) {
        textColor = color;
    }

    // setGranularity
    public void a(float granularity) {
        this.granularity = granularity;
    }

    // setAxisMinimum
    public void b(float minimum) {
        hasAxisMinimum = true;
        axisMinimum = minimum;
    }

    // setLabelCount
    public void a(int count) {
        labelCount = count;
    }

    // setLabelCount(count, force)
    public void a(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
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
