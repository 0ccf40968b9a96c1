/*
 * A TextView that, whichever of its three constructors is used, loads the Gotham-Book.ttf font
 * from the app's assets and sets it as its typeface.
 */
package com.cynetor.iu.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class UniverseMenuButton extends TextView {

    // Constants
    private static final String TAG = UniverseMenuButton.class.getSimpleName();

    // Activity
    private Context mContext;

    // Font
    private Typeface mFont;
    
    public UniverseMenuButton(Context context) {
        super(context);
        init(context, null);
    }

    public UniverseMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UniverseMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Unlike HomeButton, each instance builds its own Typeface from the asset file, so every
     * button created loads the font again; the context is kept only to reach the assets.
     */
    private void init(Context context, AttributeSet attrs) {
        
        // Save context
        mContext = context;
        
        // Create the typeface
        mFont = Typeface.createFromAsset(mContext.getAssets(), "Gotham-Book.ttf");
        
        // Set the typeface
        setTypeface(mFont);
    }

}
