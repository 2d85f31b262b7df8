// Stand-in for MPAndroidChart's BarDataSet: the bars, their colours and the formatter that labels
// each bar's value.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {

    private List<BarEntry> values;
    private final List<Integer> colors = new ArrayList<>();
    private IValueFormatter valueFormatter;

    // The label names the set in a legend, which this stand-in does not draw.
    public BarDataSet(List<BarEntry> values, String label) {
        this.values = values;
    }

    public void setValues(List<BarEntry> values) {
        this.values = values;
    }

    // bar n takes colour n, round again when there are fewer colours than bars
    public void setColors(int... colors) {
        this.colors.clear();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor(int index) {
        if (colors.isEmpty()) {
            return Color.rgb(140, 234, 255);
        }
        return colors.get(index % colors.size());
    }

    @Override
    public IValueFormatter getValueFormatter() {
        // This gives null until a formatter is set, while MPAndroidChart hands out a default one.
        return valueFormatter;
    }
}
