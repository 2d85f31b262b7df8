// Stand-in for the shrunk MPAndroidChart's YAxis (charting.c.i), with its label position enum i.b.
package com.github.mikephil.charting.c;

public class i extends a_2 {

    // YAxisLabelPosition
    public enum b {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private float spaceTop = 10f;

    // setPosition: y labels are not drawn
    public void a(b position) {
    }

    // setSpaceTop: room above the highest value, in percent of the value range
    public void e(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
