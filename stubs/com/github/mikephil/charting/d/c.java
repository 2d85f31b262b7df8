// Stand-in for the shrunk MPAndroidChart's BarEntry (charting.d.c): one bar, at x with height y.
package com.github.mikephil.charting.d;

public class c extends j {

    public c(float x, float y) {
        super(x, y);
    }
}
