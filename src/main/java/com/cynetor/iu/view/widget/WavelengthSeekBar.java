package com.cynetor.iu.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.cynetor.iu.R;

/**
 * A SeekBar that reads a wavelength list named by its first styleable attribute.
 */
public class WavelengthSeekBar extends SeekBar {

    // Constants
    private static final String TAG = WavelengthSeekBar.class.getSimpleName();

    // Activity
    private Context mContext;

    private TypedArray mWavelengthsArray;
    
    private int mWavelengthsID;
    
    public WavelengthSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public WavelengthSeekBar(Context context, AttributeSet attr) {
        super(context, attr);
        
        init(context, attr);
    }

    public WavelengthSeekBar(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        
        init(context, attr);
    }

    private void init(Context context, AttributeSet attr) {
        
        // Save the context
        mContext = context;
        
        // Obtain the attributes from the set
        TypedArray styledAttributes = mContext.obtainStyledAttributes(attr, R.styleable.WavelengthSeekBar);
        
        // Look up the wavelengths array referenced by the attribute
        mWavelengthsID = styledAttributes.getResourceId(R.styleable.WavelengthSeekBar_wavelengths, 0);
        // If the attribute is missing, including in the context-only constructor, the id is 0
        // and there is no list to read.
        if (mWavelengthsID != 0) {
            mWavelengthsArray = getResources().obtainTypedArray(mWavelengthsID);
            Log.i(TAG, "WavelengthArray: " + mWavelengthsArray.length());
        }
        
        // Recycle the array
        styledAttributes.recycle();
    }
}
