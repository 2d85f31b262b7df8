// Stand-in for MPAndroidChart's BarChart: draws the bars of the first data set, labels each bar
// through the data set's value formatter (IValueFormatter) and each bar's x position through the x
// axis formatter (IAxisValueFormatter). No zoom, touch, grid lines, y labels or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    private static final float AXIS_TEXT_SIZE_DP = 10f;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    /**
     * The grid background starts on here, while MPAndroidChart's bar charts start with it off
     * until it is enabled.
     */
    private boolean drawGridBackground = true;
    private int maxVisibleValueCount = 100;
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    // Values are labelled only while the chart has fewer entries than this.
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    // No zooming in this stand-in.
    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    // There is no zoom to undo, just draw again.
    public void fitScreen() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarData data = getData();
        if (data == null || data.getDataSetCount() == 0 || data.getDataSetByIndex(0).getEntryCount() == 0) {
            return;
        }
        IBarDataSet set = data.getDataSetByIndex(0);
        int count = set.getEntryCount();
        float density = getResources().getDisplayMetrics().density;
        float valueTextSize = data.getValueTextSize() * density;
        float axisTextSize = AXIS_TEXT_SIZE_DP * density;

        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = 0f;
        float maxY = 0f;
        for (int n = 0; n < count; n++) {
            BarEntry entry = set.getEntryForIndex(n);
            minX = Math.min(minX, entry.getX());
            maxX = Math.max(maxX, entry.getX());
            minY = Math.min(minY, entry.getY());
            maxY = Math.max(maxY, entry.getY());
        }
        float bottomValue = axisLeft.hasAxisMinimum() ? axisLeft.getAxisMinimum() : minY;
        float topValue = maxY + (maxY - bottomValue) * axisLeft.getSpaceTop() / 100f;
        if (topValue <= bottomValue) {
            topValue = bottomValue + 1f;
        }

        XAxis xAxis = getXAxis();
        boolean drawXLabels = xAxis.isEnabled() && xAxis.isDrawLabels();
        boolean xLabelsAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float labelRoom = drawXLabels ? axisTextSize * 1.5f : 0f;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + valueTextSize * 1.5f + (xLabelsAtBottom ? 0f : labelRoom);
        float bottom = getHeight() - getPaddingBottom() - (xLabelsAtBottom ? labelRoom : 0f);
        if (right <= left || bottom <= top) {
            return;
        }

        if (drawGridBackground) {
            barPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, barPaint);
        }

        float xScale = (right - left) / (maxX - minX + 1f);
        float yScale = (bottom - top) / (topValue - bottomValue);
        float halfBar = data.getBarWidth() * xScale / 2f;
        float base = bottom - (Math.max(0f, bottomValue) - bottomValue) * yScale;
        boolean drawValues = count < maxVisibleValueCount;
        IValueFormatter valueFormatter = set.getValueFormatter();
        IAxisValueFormatter axisFormatter = xAxis.getValueFormatter();

        for (int n = 0; n < count; n++) {
            BarEntry entry = set.getEntryForIndex(n);
            float x = left + (entry.getX() - minX + 0.5f) * xScale;
            float y = bottom - (entry.getY() - bottomValue) * yScale;

            if (drawBarShadow) {
                barPaint.setColor(Color.rgb(215, 215, 215));
                canvas.drawRect(x - halfBar, top, x + halfBar, bottom, barPaint);
            }
            barPaint.setColor(set.getColor(n));
            canvas.drawRect(x - halfBar, Math.min(y, base), x + halfBar, Math.max(y, base), barPaint);

            if (drawValues) {
                String label = valueFormatter != null
                        ? valueFormatter.getFormattedValue(entry.getY(), entry, 0, getViewPortHandler())
                        : String.valueOf(entry.getY());
                textPaint.setTextSize(valueTextSize);
                textPaint.setColor(data.getValueTextColor());
                canvas.drawText(label, x, drawValueAboveBar ? y - valueTextSize * 0.5f : y + valueTextSize * 1.2f,
                        textPaint);
            }

            if (drawXLabels) {
                String label = axisFormatter != null
                        ? axisFormatter.getFormattedValue(entry.getX(), xAxis)
                        : String.valueOf(entry.getX());
                textPaint.setTextSize(axisTextSize);
                textPaint.setColor(xAxis.getTextColor());
                canvas.drawText(label, x, xLabelsAtBottom ? bottom + axisTextSize * 1.2f : getPaddingTop() + axisTextSize,
                        textPaint);
            }
        }
    }
}
