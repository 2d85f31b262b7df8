// Stand-in for the shrunk MPAndroidChart's ViewPortHandler (charting.j.j): the area of the chart
// view that the data is drawn in.
package com.github.mikephil.charting.j;

import android.graphics.RectF;

public class j {

    private final RectF content = new RectF();

    public void setContent(float left, float top, float right, float bottom) {
        content.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return content;
    }
}
