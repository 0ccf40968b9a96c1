/*
 * A GLSurfaceView that uses an OpenGL ES 2.0 context and drives a UniverseRenderer. The
 * XML-attribute constructor also passes the renderer a typed array of texture resources. Pinch
 * distances are turned into a field-of-view change, clamped, and handed to the renderer on the GL
 * thread.
 */
package com.cynetor.iu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.cynetor.iu.R;
import com.cynetor.iu.activity.Universe;

public class UniverseOpenGLView extends GLSurfaceView {
    private final String TAG = UniverseOpenGLView.class.getSimpleName();

    private Universe mContext;
    private UniverseRenderer mRenderer;
    private TypedArray mDepthWavelengthsArray;

    public UniverseOpenGLView(Context context) {
        super(context);
        Log.i(TAG, "Constructor with no attrs");
        // The hosting context must be the Universe activity, or the cast throws
        // ClassCastException.
        mContext = (Universe) context;
        mRenderer = new UniverseRenderer(mContext, this);
        setEGLContextClientVersion(2);

        setRenderer(mRenderer);
    }

    public UniverseOpenGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDepthWavelengthsArray = getResources().obtainTypedArray(R.array.depthWavelengthArrays);
        mContext = (Universe) context;
        mRenderer = new UniverseRenderer(mContext, this);
        mRenderer.setTextureArrays(mDepthWavelengthsArray);
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);

        setRenderer(mRenderer);

    }

    public void sendPinchToRenderer(float distance)
    {
        Log.i(TAG, "sendPinchToRenderer distance: " + distance);
        float currentFOV = mRenderer.getNearFOV();

        float maxMovement = 500;
        // A 500-pixel pinch changes the FOV by 0.15, and -250 changes it by -0.075.
        distance = distance / maxMovement * 0.15f;
        currentFOV += distance;
        if (currentFOV > UniverseRenderer.MAX_FOV) {
            currentFOV = UniverseRenderer.MAX_FOV;
        }

        if (currentFOV < UniverseRenderer.MIN_FOV) {
            currentFOV = UniverseRenderer.MIN_FOV;
        }

        // Stored in a field, so the queued runnable applies the latest value at the time it runs,
        // not the value of its own call.
        mNearFOV = currentFOV;

        queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "RUN");
                mRenderer.updateFOV(mNearFOV);
            }
        });
    }

    private float mNearFOV;

    public UniverseRenderer getRenderer() {
        return mRenderer;
    }
}
