/*
 * Process-wide singleton holding the app's Android Context, four typefaces loaded lazily from
 * assets, the current latitude and longitude, and a viewed flag. Other classes reach it through
 * getInstance(), and UniverseMath reads the coordinates from it when it computes sidereal time and
 * its celestial rotation. setContext must run before the first typeface getter, because each
 * getter calls mContext.getAssets() and a null context throws NullPointerException.
 */
package com.cynetor.iu.model;

import android.content.Context;
import android.graphics.Typeface;

public class AppModel {
    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static AppModel __instance = null;

    /**
     * Zero until the setters run; UniverseMath reads whatever value is here when its init() runs.
     */
    private float mCurrentLatitude = 0;
    private float mCurrentLongitude = 0;

    /**
     * Each typeface getter loads its font file once and returns the cached object on later calls.
     */
    public Typeface getGothamLight() {
        if (mGothamLight == null) {
            mGothamLight = Typeface.createFromAsset(mContext.getAssets(), "Gotham-Light.ttf");
        }
        return mGothamLight;
    }

    public Typeface getGothamBook() {
        if (mGothamBook == null) {
            mGothamBook = Typeface.createFromAsset(mContext.getAssets(), "Gotham-Book.ttf");
        }
        return mGothamBook;
    }

    public Typeface getGothamBold() {
        if (mGothamBold == null) {
            mGothamBold = Typeface.createFromAsset(mContext.getAssets(), "Gotham-Bold.ttf");
        }
        return mGothamBold;
    }

    public Typeface getGothamThin() {
        if (mGothamThin == null) {
            mGothamThin = Typeface.createFromAsset(mContext.getAssets(), "Gotham-Thin.ttf");
        }
        return mGothamThin;
    }

    public float getCurrentLatitude() {
        return mCurrentLatitude;
    }

    public void setCurrentLatitude(float currentLatitude) {
        mCurrentLatitude = currentLatitude;
    }

    public float getCurrentLongitude() {
        return mCurrentLongitude;
    }

    public void setCurrentLongitude(float currentLongitude) {
        mCurrentLongitude = currentLongitude;
    }

    private Context mContext;

    private Typeface mGothamLight;
    private Typeface mGothamBook;
    private Typeface mGothamBold;
    private Typeface mGothamThin;

    public static AppModel getInstance() {
        if (__instance == null) __instance = new AppModel();
        return __instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    private boolean mDebug = true;

    private boolean mHasViewed;

    public void setHasViewed(boolean hasViewed) {
        mHasViewed = hasViewed;
    }

    public boolean getHasViewed() {
        return mHasViewed;
    }
}
