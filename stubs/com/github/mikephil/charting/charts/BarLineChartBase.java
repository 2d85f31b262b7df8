// Stand-in for MPAndroidChart's BarLineChartBase, Chart's part folded in: a view that holds its data,
// x axis, legend and description; subclasses draw.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineChartBase<T> extends View {

    private T data;
    private final XAxis xAxis = new XAxis();
    private final ComponentBase legend = new ComponentBase();
    private final ComponentBase description = new ComponentBase();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    // The legend and description are held (and can be switched off) but not drawn.
    public ComponentBase getLegend() {
        return legend;
    }

    public ComponentBase getDescription() {
        return description;
    }

    // This stand-in has no touch handling.
    public void setTouchEnabled(boolean enabled) {
    }

    // Drawn at once, not animated.
    public void animateY(int durationMillis) {
        invalidate();
    }

    // Draw again with the changed data.
    public void notifyDataSetChanged() {
        invalidate();
    }

    protected ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }
}
