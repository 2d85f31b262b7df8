// Stand-in for the shrunk MPAndroidChart's Chart (charting.charts.a_2): a view that holds its data,
// x axis, legend and description; subclasses draw.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.b;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.j.j;

public abstract class a_2<T> extends View {

    private T data;
    private final h xAxis = new h();
    private final b legend = new b();
    private final b description = new b();
    private final j viewPortHandler = new j();

    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public h getXAxis() {
        return xAxis;
    }

    // The legend and description are held (and can be switched off) but not drawn.
    public b getLegend() {
        return legend;
    }

    public b getDescription() {
        return description;
    }

    // This stand-in has no touch handling.
    public void setTouchEnabled(boolean enabled) {
    }

    // animateY(durationMillis): drawn at once, not animated.
    public void a(int durationMillis) {
        invalidate();
    }

    // notifyDataSetChanged: draw again with the changed data.
    public void h() {
        invalidate();
    }

    protected j getViewPortHandler() {
        return viewPortHandler;
    }
}
