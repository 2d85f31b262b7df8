// Stand-in for the shrunk MPAndroidChart's IAxisValueFormatter (charting.e.c): the label of an axis
// position.
package com.github.mikephil.charting.e;

public interface c {

    String a(float value, com.github.mikephil.charting.c.a_2 axis);
}
