/*
 * Keeps the last byte array handed to updateVisualizer by reference and redraws it as one
 * connected line across the full width. Each byte is placed at a height in proportion to its value
 * within the view's height.
 */
package com.elsner.VideoConverter.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Draws the last waveform captured by a Visualizer across the whole view. */
public class MusicWave extends View {
    /**
     * Null until the first capture, and in that state nothing is drawn.
     */
    public byte[] bytes;
    public final Paint paint = new Paint();

    public MusicWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 150, 136));
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With fewer than two samples there is no segment to draw.
        if (bytes == null || bytes.length < 2) {
            return;
        }
        // Waveform samples are unsigned 8-bit, with 128 as silence at the middle of the view.
        float[] points = new float[(bytes.length - 1) * 4];
        // n samples give n − 1 segments, each taking four floats (x0, y0, x1, y1) for drawLines.
        // For example, 1024 samples give 1023 segments and 4092 floats.
        for (int i = 0; i < bytes.length - 1; i++) {
            // Sample i sits at i/(n−1) of the width, so the first sample is at the left edge and
            // the last at the right edge.
            points[i * 4] = getWidth() * i / (float) (bytes.length - 1);
            // & 0xff reads the byte as 0..255, so 0 is drawn at the top and 255 at the bottom. For
            // example, a byte of -28 reads as 228 and is drawn at about 0.89 of the height.
            points[i * 4 + 1] = getHeight() * (bytes[i] & 0xff) / 255f;
            points[i * 4 + 2] = getWidth() * (i + 1) / (float) (bytes.length - 1);
            points[i * 4 + 3] = getHeight() * (bytes[i + 1] & 0xff) / 255f;
        }
        canvas.drawLines(points, paint);
    }
}
