// Stand-in for the shrunk MPAndroidChart's BarData (charting.d.a_2): the data sets of a bar chart and
// how their values and bars look.
package com.github.mikephil.charting.d;

import android.graphics.Color;

import java.util.List;

public class a_2 {

    private final List<com.github.mikephil.charting.g.b.a_2> dataSets;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;
    private float barWidth = 0.85f;

    public a_2(List<com.github.mikephil.charting.g.b.a_2> dataSets) {
        this.dataSets = dataSets;
    }

    // getDataSetCount
    public int d() {
        return dataSets.size();
    }

    // getDataSetByIndex
    public com.github.mikephil.charting.g.b.a_2 a(int index) {
        return dataSets.get(index);
    }

    // notifyDataChanged: nothing is cached here, the chart reads the sets when it draws
    public void b() {
    }

    // setValueTextSize, in dp
    public void b(float size) {
        valueTextSize = size;
    }

    // setValueTextColor
    public void b(int color) {
        valueTextColor = color;
    }

    // setBarWidth, in x units
    public void a(float width) {
        barWidth = width;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
