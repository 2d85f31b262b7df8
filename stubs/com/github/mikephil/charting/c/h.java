// Stand-in for the shrunk MPAndroidChart's XAxis (charting.c.h), with its position enum h.a_2.
package com.github.mikephil.charting.c;

public class h extends com.github.mikephil.charting.c.a_2 {

    // XAxisPosition
    public enum a_2 {
        TOP, BOTTOM
    }

    private a_2 position = a_2.TOP;

    // setPosition
    public void a(a_2 position) {
        this.position = position;
    }

    public a_2 getPosition() {
        return position;
    }
}
