/*
 * Draws a scrolling level meter. Callers push amplitudes with addAmplitude, and each push redraws
 * the view; onDraw paints a ten-row green grid, one bar per stored amplitude and a grey centre
 * line. onSizeChanged computes the cell size, the usable width fixWidth and the centering offset
 * dx that the buffer and all drawing use. It also recreates the list, so a resize drops earlier
 * samples and amplitudes cannot be added before the first size change.
 */
package com.norsano.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WaveView extends View {

    private Paint paint = new Paint();
    private Paint linePaint = new Paint();
    private Paint gridPaint = new Paint();

    int stepHeight = 1;
    int stepWidth = 1;
    int fixHeight = 1;
    int fixWidth = 1;
    int dx = 0;

    // the most recent amplitudes, at most one per pixel column; amplitude max is 32767
    private List<Float> amplitudes;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#666666"));
        linePaint.setStrokeWidth(1);

        gridPaint.setColor(Color.parseColor("#003500"));
        gridPaint.setStrokeWidth(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Ten rows fill the height: a height of 200 gives stepHeight 20, and cells 1.3 times as
        // wide give stepWidth 26.
        stepHeight = (int) Math.floor(getHeight() / 10);

        stepWidth = (int)(stepHeight + stepHeight * 0.3f);
        fixHeight = stepHeight * 10;
        // Width is trimmed to whole cells: a width of 300 holds 11 cells, so fixWidth is 286 and
        // dx below becomes 7.
        fixWidth = stepWidth * (int) Math.floor(getWidth() / stepWidth);

        amplitudes = new ArrayList<>(fixWidth + 1);

        // centering
        if (getWidth()-fixWidth != 0) {
            dx = (int) Math.floor((getWidth()-fixWidth)/2);
        } else {
            dx = 0;
        }

        // Shading runs from black at the top to green at the centre line, then mirrors back to
        // black at the grid's bottom.
        Shader shader = new LinearGradient(0, 0, 0, stepHeight * 5, Color.BLACK, Color.parseColor("#4bf3a7"), Shader.TileMode.MIRROR);
        paint.setShader(shader);

        invalidate();
    }

    public void clear() {
        amplitudes.clear();
        invalidate();
    }

    /**
     * Add a new amplitude and remove the oldest to keep the width unchanged
     *
     * @param amplitude the new amplitude, up to 32767
     */
    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude);
        // Keeps at most fixWidth samples, one per pixel column, so the oldest drops off the left.
        if(amplitudes.size() > fixWidth) {
            amplitudes.remove(0);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Draw horizontal lines
        for (int y = 0; y <= fixHeight; y += stepHeight) {
            canvas.drawLine(
                dx + 0,
                y,
                dx + fixWidth,
                y,
                gridPaint
            );
        }

        // Draw vertical lines
        for (int x = 0; x < fixWidth; x += stepWidth) {
            canvas.drawLine(
                dx + x,
                0,
                dx + x,
                fixHeight,
                gridPaint
            );
        }

        // Draw signal
        float curX = 0;
        for (float amplitude : amplitudes) {
            // 32767 gives a bar as tall as fixHeight, split evenly above and below the middle
            // line.
            int amplitudeHeight = (int) ( (fixHeight * amplitude) / 32767f); //max 32767
            canvas.drawLine(
                dx + curX
                ,(int) Math.floor(stepHeight * 5 - amplitudeHeight / 2)
                ,dx + curX
                ,stepHeight * 5
                ,paint
            );
            canvas.drawLine(
                dx + curX
                ,stepHeight * 5
                ,dx + curX
                ,(int)Math.floor(stepHeight * 5 + amplitudeHeight / 2)
                ,paint
            );
            // Each sample takes one pixel, so a full buffer spans exactly fixWidth.
            curX += 1f;
        }
        canvas.drawLine(
            dx + 0
            ,stepHeight * 5
            ,dx + fixWidth
            ,stepHeight * 5
            ,linePaint
        );
    }
}
