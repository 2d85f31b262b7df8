// Stand-in for the shrunk MPAndroidChart's BarDataSet (charting.d.b): the bars, their colours and
// the formatter that labels each bar's value.
package com.github.mikephil.charting.d;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class b implements com.github.mikephil.charting.g.b.a_2 {

    private List<c> values;
    private final List<Integer> colors = new ArrayList<>();
    private com.github.mikephil.charting.e.d valueFormatter;

    // The label names the set in a legend, which this stand-in does not draw.
    public b(List<c> values, String label) {
        this.values = values;
    }

    // setValues
    public void a(List<c> values) {
        this.values = values;
    }

    // setColors: bar n takes colour n, round again when there are fewer colours than bars
    public void a(int... colors) {
        this.colors.clear();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    // setValueFormatter
    public void a(com.github.mikephil.charting.e.d formatter) {
        valueFormatter = formatter;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public c getEntryForIndex(int index) {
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
    public com.github.mikephil.charting.e.d getValueFormatter() {
        return valueFormatter;
    }
}
