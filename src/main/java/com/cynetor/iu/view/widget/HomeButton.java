/*
 * A TextView that takes its typeface from the AppModel singleton when it is built; all three
 * constructors go through init, so buttons inflated from XML and ones made in code get the same
 * font.
 */
package com.cynetor.iu.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cynetor.iu.model.AppModel;

public class HomeButton extends TextView {

    // Constants
    private static final String TAG = HomeButton.class.getSimpleName();

    // Activity
    private Context mContext;

    // Font
    private Typeface mFont;
    
    public HomeButton(Context context) {
        super(context);
        init(context, null);
    }

    public HomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The font is read from AppModel's shared instance rather than created here, so every
     * HomeButton uses the same Typeface object that AppModel returns.
     */
    private void init(Context context, AttributeSet attrs) {
        
        // Set the typeface
        setTypeface(AppModel.getInstance().getGothamLight());
    }

}
