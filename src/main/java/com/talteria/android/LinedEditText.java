/*
 * An EditText that can draw notebook rules behind its text: one blue line under each text line and
 * a red margin line at the left. Drawing is on by default, and toggleLines switches it and
 * triggers a redraw.
 */
package com.talteria.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {
    private Rect mRect;
    private Paint mPaintBlue; 
    private Paint mPaintRed; 
    private boolean mDrawLines;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs); 
        
        mRect = new Rect();
        mPaintBlue = new Paint();
        mPaintBlue.setStrokeWidth(2);
        mPaintBlue.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBlue.setColor(getResources().getColor(R.color.line_blue));
        
        mPaintRed = new Paint();
        mPaintRed.setStrokeWidth(2);
        mPaintRed.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintRed.setColor(getResources().getColor(R.color.red));
        
        mDrawLines = true;
    }
    
    public void toggleLines() {
    	mDrawLines = !mDrawLines;
    	invalidate();
    }

    @Override 
    protected void onDraw(Canvas canvas) { 
    	if (mDrawLines) {
	        int height = getHeight(); 
	        int lineHeight = getLineHeight(); 
	        // Rules fill the view and extend past it for long text. Example: height 600 and line
	        // height 40 give 15 lines; with 20 lines of text, count becomes 20 and the margin runs
	        // to 800.
	        int count = height / lineHeight;
	
	        if (getLineCount() > count) {
	            count = getLineCount();
	            height = (count * lineHeight);
	        }
	 
	        Rect r = mRect;
	        Paint paint = mPaintBlue;
	        int baseline = getLineBounds(0, r);
	 
	        for (int i = 0; i < count; i++) {
	            // Each rule sits 4 px below the baseline and starts 30 px left of the text bounds.
	            canvas.drawLine(r.left - 30, baseline + 4, r.right, baseline + 4, paint);
	            baseline += getLineHeight();
	        }
	        
	        paint = mPaintRed;
	        canvas.drawLine(r.left - 5, 0, r.left - 5, height, paint);
    	}
        
        // The text is drawn last so it sits on top of the rules.
        super.onDraw(canvas); 
    } 
}
