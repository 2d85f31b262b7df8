// Stand-in for MPAndroidChart's YAxis, with its label position enum YAxis.YAxisLabelPosition.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private float spaceTop = 10f;

    // y labels are not drawn
    public void setPosition(YAxisLabelPosition position) {
    }

    // room above the highest value, in percent of the value range
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
