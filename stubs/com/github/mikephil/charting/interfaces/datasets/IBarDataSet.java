// Stand-in for MPAndroidChart's IBarDataSet: what the BarChart stand-in reads from a bar data set to
// draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor(int index);

    IValueFormatter getValueFormatter();
}
