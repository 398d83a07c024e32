/*
 * An EditText that, while lines are on, draws a red vertical margin line just left of the text
 * before the normal drawing; toggleLines switches the line and forces a redraw.
 */
package com.talteria.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class MarginEditText extends EditText {

	private Rect mRect = new Rect();
	private Paint mPaintBlue = new Paint();
	private Paint mPaintRed;
	private boolean mDrawLines;
	
	public MarginEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mPaintBlue.setStrokeWidth(2);
	    mPaintBlue.setStyle(Paint.Style.FILL_AND_STROKE);
	    mPaintBlue.setColor(getResources().getColor(R.color.line_blue));
	
	    mPaintRed = new Paint();
	    mPaintRed.setStrokeWidth(2);
	    mPaintRed.setStyle(Paint.Style.FILL_AND_STROKE);
	    mPaintRed.setColor(getResources().getColor(R.color.red));
	    
	    mDrawLines = true;
	    
	}
	
	// toggles the margin line on and off
	public void toggleLines() {
		mDrawLines = !mDrawLines;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (mDrawLines) {
			int height = getHeight();
		    int line_height = getLineHeight();
		    // Number of lines that fit the view; with more text lines than that, height grows to
		    // cover them all. Example: height 400 and line height 40 give 10, and 14 lines give a
		    // height of 560.
		    int count = height / line_height;

		    if (getLineCount() > count) {
		        count = getLineCount();
		        height = count * line_height;
		    }

		    Rect r = mRect;

		    // Fills r with the first line's bounds; r.left sets the margin, drawn 5 pixels to its
		    // left.
		    int baseline = getLineBounds(0, r);

		    for (int i = 0; i < count; i++) {

		        baseline += getLineHeight();
		    }

		    // letter margin
		    canvas.drawLine(r.left - 5, 0,  r.left - 5, height, mPaintRed);
		}
	    
	    // Called last so the text is painted over the margin line.
	    super.onDraw( canvas );
	}
}
