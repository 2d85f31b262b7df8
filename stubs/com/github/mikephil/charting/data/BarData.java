// Stand-in for MPAndroidChart's BarData: the data sets of a bar chart and how their values and bars
// look.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData {

    private final List<IBarDataSet> dataSets;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public IBarDataSet getDataSetByIndex(int index) {
        // An index out of range throws here, while MPAndroidChart returns null.
        return dataSets.get(index);
    }

    // nothing is cached here, the chart reads the sets when it draws
    public void notifyDataChanged() {
    }

    // in dp
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    // in x units
    public void setBarWidth(float width) {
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
