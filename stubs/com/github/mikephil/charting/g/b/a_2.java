// Stand-in for the shrunk MPAndroidChart's IBarDataSet (charting.g.b.a_2): what the BarChart stand-in
// reads from a bar data set to draw it.
package com.github.mikephil.charting.g.b;

public interface a_2 {

    int getEntryCount();

    com.github.mikephil.charting.d.c getEntryForIndex(int index);

    int getColor(int index);

    com.github.mikephil.charting.e.d getValueFormatter();
}
