/*
 * Turns SeekBar vertical: width and height are swapped in measuring and sizing, the canvas is
 * rotated before drawing, and a touch's Y position maps to progress with the top as maximum. The
 * listener passed to setOnSeekBarChangeListener is kept so the touch handler can report start and
 * stop of tracking itself.
 */
package com.brisavex.neonplayer.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(final Context context) {
        super(context);
    }

    public VerticalSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    protected final void onDraw(final Canvas c) {
        // A -90 degree rotation moves the drawing above the view; translating by minus the height
        // brings it back into bounds.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    protected final synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The base class measures a horizontal bar with the specs swapped, and the result is
        // swapped back so the view stands upright.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    private SeekBar.OnSeekBarChangeListener seekListener;

    public final boolean onTouchEvent(final MotionEvent event) {

        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Progress runs from the bottom up, e.g. max 100, height 200, touch at y 50 gives
                // 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                seekListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_UP:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                seekListener.onStopTrackingTouch(this);
                break;
            // A cancelled gesture ends tracking without moving the progress.
            case MotionEvent.ACTION_CANCEL:
                seekListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    public final void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        seekListener = onSeekBarChangeListener;
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    public final void setProgress(final int progress) {
        super.setProgress(progress);
        // Re-runs onSizeChanged with the current size so the base class lays the thumb out again
        // along the swapped axis for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
