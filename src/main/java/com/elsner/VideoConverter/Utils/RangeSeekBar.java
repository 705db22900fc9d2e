/*
 * A horizontal two-thumb selector whose values map linearly onto x positions inset by the thumb
 * radius at both ends. Touch down picks a thumb, and each move and the release store a new value
 * for that thumb, capped by the other thumb. The clamped pair goes to the listener on release, or
 * on every move when notifyWhileDragging is set. Drawing and touch always work from the clamped
 * getters, never from the raw fields.
 */
package com.elsner.VideoConverter.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two thumbs over the range set by setRangeValues. The selection is kept as given and read back
 * inside the range with min <= max, so a selection set before its range survives it.
 */
public class RangeSeekBar extends View {
    public interface RangeSeekBarListener {
        void onValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue);
    }

    public int absoluteMin = 0;
    public int absoluteMax = 0;
    public int selectedMin = 0;
    /**
     * Starts at Integer.MAX_VALUE, so until it is set the max reads back as absoluteMax of
     * whatever range is set later.
     */
    public int selectedMax = Integer.MAX_VALUE;
    public boolean notifyWhileDragging = false;
    /**
     * Null means no drag is in progress, so a MOVE or UP with no DOWN before it is ignored.
     */
    public Boolean draggingMin;
    public RangeSeekBarListener listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 10 dp in pixels, used both as the thumb size and as the track's inset at each end.
     */
    public final float thumbRadius;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(int min, int max) {
        absoluteMin = min;
        absoluteMax = max;
        invalidate();
    }

    public void setSelectedMinValue(int value) {
        selectedMin = value;
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        selectedMax = value;
        invalidate();
    }

    public Number getSelectedMaxValue() {
        // For example, with range 0..3000, a selectedMax of Integer.MAX_VALUE reads as 3000 and a
        // selectedMax of -5 reads as 0.
        return Math.max(absoluteMin, Math.min(absoluteMax, selectedMax));
    }

    public Number getSelectedMinValue() {
        // The min is also capped by the clamped max. For example, with range 0..3000, selectedMin
        // 4000 and selectedMax 1000, this returns 1000.
        return Math.max(absoluteMin, Math.min(getSelectedMaxValue().intValue(), selectedMin));
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(RangeSeekBarListener listener) {
        this.listener = listener;
    }

    public float valueToX(int value) {
        int span = absoluteMax - absoluteMin;
        // A zero-width range maps every value to the left end instead of dividing by zero.
        float fraction = span == 0 ? 0 : (value - absoluteMin) / (float) span;
        // For example, with width 220, radius 10 and range 0..3000, the value 1500 gives fraction
        // 0.5 and x = 10 + 0.5 × 200 = 110.
        return thumbRadius + fraction * (getWidth() - 2 * thumbRadius);
    }

    public int xToValue(float x) {
        // The inverse of valueToX, with x outside the track clamped to the ends. For example, x =
        // 10000 on a 220-wide bar gives a fraction above 1, which is clamped to 1 and returns
        // absoluteMax.
        float fraction = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
        fraction = Math.max(0f, Math.min(1f, fraction));
        return absoluteMin + Math.round(fraction * (absoluteMax - absoluteMin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb positions are taken from the clamped values, matching where onDraw put
                // them.
                float minX = valueToX(getSelectedMinValue().intValue());
                float maxX = valueToX(getSelectedMaxValue().intValue());
                // Where the thumbs meet, the side that is touched decides which one moves.
                draggingMin = x < minX || Math.abs(x - minX) < Math.abs(x - maxX);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggingMin == null) {
                    return false;
                }
                int min = getSelectedMinValue().intValue();
                int max = getSelectedMaxValue().intValue();
                if (draggingMin) {
                    // The new min is capped at the current max so the thumbs never cross. The
                    // other thumb's clamped value is written back into its raw field, so a raw
                    // value outside the range doesn't resurface later.
                    selectedMin = Math.min(xToValue(x), max);
                    selectedMax = max;
                } else {
                    // The same rule mirrored: the new max can't go below the current min.
                    selectedMax = Math.max(xToValue(x), min);
                    selectedMin = min;
                }
                invalidate();
                // UP applies the final position, then ends the drag.
                boolean released = event.getAction() == MotionEvent.ACTION_UP;
                if (released) {
                    draggingMin = null;
                }
                // The listener always gets the clamped getter values, not the raw fields.
                if (listener != null && (released || notifyWhileDragging)) {
                    listener.onValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the drag without applying the position or notifying the listener.
                draggingMin = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float minX = valueToX(getSelectedMinValue().intValue());
        float maxX = valueToX(getSelectedMaxValue().intValue());
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        // The grey full track is drawn first, then the coloured selection, then the thumbs, so
        // each layer covers the one before it.
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(0, 150, 136));
        canvas.drawLine(minX, y, maxX, y, paint);
        paint.setColor(Color.rgb(0, 105, 92));
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }
}
