/*
 * Draws a white X over the TextView's own content. onDraw lets the superclass paint first, then
 * strokes two diagonals inset from the edges by a padding recomputed from the current width on
 * every draw. onMeasure asks for a redraw after each measure so the cross follows size changes.
 */
package com.cynetor.iu.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cynetor.iu.R;

public class CloseButton extends TextView {
    
    // Constants
    private static final String TAG = CloseButton.class.getSimpleName();
    
    // Padding
    private float mPadding;
    /**
     * Share of the view's width used as the inset on all four sides; the top and bottom inset also
     * comes from the width, not the height.
     */
    private float mPaddingPercent = 0.2f;
    
    public CloseButton(Context context) {
        super(context);
        init(context, null);
    }
    
    public CloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    public CloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {}
   
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         
        invalidate();
    }
    
    @Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // With width 100 and height 60 the padding is 20, so the lines run (20,20)-(80,40) and
        // (20,40)-(80,20).
        mPadding = getWidth() * mPaddingPercent;
        
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.white));
        
        canvas.drawLine(mPadding, mPadding, getWidth() - mPadding, getHeight() - mPadding, paint);
        canvas.drawLine(mPadding, getHeight() - mPadding, getWidth() - mPadding, mPadding, paint);
        
    }

}
