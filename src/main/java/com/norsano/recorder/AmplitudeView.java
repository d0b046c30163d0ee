/*
 * Draws a level meter as a row of equal bars. The number of lit bars grows with the latest
 * amplitude on a 0..32767 scale. setAmplitude and clear store the value and ask for a redraw,
 * onSizeChanged sizes the bars from the width, and onDraw lights every bar that fits inside the
 * scaled width.
 */
package com.norsano.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AmplitudeView extends View {
	
	private float prev_amplitude = 0;
	private float amplitude = 0;
	/**
	 * These 4-pixel starting sizes hold only until the first onSizeChanged replaces them.
	 */
	private int spaceBar = 4;
    private int widthBar = 4;
    private Paint paintActive = new Paint();
    private Paint paintActiveYellow;
    private Paint paintActiveRed;
	private Paint paintBg;

		
	public AmplitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paintActive.setColor(Color.parseColor("#42fe04"));
	    paintActive.setStrokeWidth(1);
	    paintActive.setStyle(Paint.Style.FILL);

	    paintActiveYellow = new Paint();
	    paintActiveYellow.setColor(Color.parseColor("#fcfe44"));
	    paintActiveYellow.setStrokeWidth(1);
	    paintActiveYellow.setStyle(Paint.Style.FILL);
	    
	    paintActiveRed = new Paint();
	    paintActiveRed.setColor(Color.parseColor("#fc4104"));
	    paintActiveRed.setStrokeWidth(1);
	    paintActiveRed.setStyle(Paint.Style.FILL);

		paintBg = new Paint();
		paintBg.setColor(Color.parseColor("#222222"));
		paintBg.setStrokeWidth(1);
		paintBg.setStyle(Paint.Style.FILL);

		invalidate();
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Integer division already floors. A width of 480 gives an item of 48, a gap of 9 and a
		// bar of 36, so the 45-pixel step fits ten bars.
		int itemWidth = (int) Math.floor(this.getWidth() / 10);
		spaceBar = (int) Math.ceil(itemWidth / 5);
		widthBar = spaceBar * 4;
	}
	
	public void clear() {
		amplitude = 0;
		invalidate();
	}
	
	public void setAmplitude(float a) {
		
        if (amplitude != a) {
        	prev_amplitude = amplitude;
        	amplitude = a;
        	invalidate();
        }
    }
	
    @Override
	public void onDraw(Canvas canvas) {
    	
    	// With a width of 480 and an amplitude of 16384 this is 240, which lights the five bars
    	// whose right edges (36 to 216) stay within it.
    	int activeWidth = (int) (this.getWidth() * amplitude / 32767);
    	int i = 1;
    	int pos = 0;
    	
    	while (pos + widthBar <= this.getWidth()) {
    		
            Rect rect = new Rect(pos,0 , pos+widthBar, this.getHeight());
    		
    		if (pos + widthBar <= activeWidth) {
    			
    			// Colour depends on bar position, not on amplitude: the first seven lit bars use
    			// paintActive, the eighth and ninth yellow, and any later ones red.
    			if (i <= 7) {
					canvas.drawRect(rect, paintActive);
    			} else if (i <= 9) {
					canvas.drawRect(rect, paintActiveYellow);
    			} else {
    				canvas.drawRect(rect, paintActiveRed);
    			}
    			
    		} else {
        		canvas.drawRect(rect, paintBg);
    		}

			pos += (spaceBar + widthBar);
    		i++;
    	}
	}
    
}
