// Stand-in for the shrunk MPAndroidChart's IValueFormatter (charting.e.d): the label of an entry's
// value.
package com.github.mikephil.charting.e;

public interface d {

    String a(float value, com.github.mikephil.charting.d.j entry, int dataSetIndex,
             com.github.mikephil.charting.j.j viewPortHandler);
}
