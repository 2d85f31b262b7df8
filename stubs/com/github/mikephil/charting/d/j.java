// Stand-in for the shrunk MPAndroidChart's Entry (charting.d.j): one x, y point.
package com.github.mikephil.charting.d;

public class j {

    private final float x;
    private final float y;

    public j(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
