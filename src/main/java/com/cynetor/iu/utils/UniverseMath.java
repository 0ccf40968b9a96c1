/*
 * Works out where the phone's camera points on the sky. init() computes local sidereal time from
 * the clock and the stored longitude, then builds qmat from that time and the stored latitude. The
 * init order matters because qmat is built from lst. While registered via onResume, accelerometer
 * and magnetometer readings become a rotation matrix that is averaged over the last ncalm readings
 * into rmat. calcVectors then combines qmat and rmat into the camera direction lmn0 and the up
 * direction lmn0up.
 */
package com.cynetor.iu.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.format.Time;

import com.cynetor.iu.model.AppModel;

import java.util.TimeZone;

public class UniverseMath implements SensorEventListener {
    public double lst;
    public float[] lmn0;
    public float[] lmn0up;
    public float[][] rmat;
    public float[][] qmat;
    public float[][] qrmat;
    double t0;
    double tvar;
    double theta;

    private Context mContext;

    private Time StartTime;
    private Time Time2000;
    private TimeZone CurrentTimeZone;

    private boolean sensorAvailable = false;
    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] mGravity;
    private float[] mGeomagnetic;
    float azimuth;
    float pitch;
    float roll;
    float inclination;
    float[] radec = new float[2];
    float[][] tmat;
    private float[] camvec = new float[]{0, 0, -1};
    float[] lmn0uplus;
    float[] lmn0tile;
    float[] lmn0uplustile;
    float[] xy;
    float[] xyuplus;
    float tileangle;
    float[] ctv;
    int ntile;
    int imgsize;
    float[] dotprod;

    public UniverseMath(Context context) {
        rmat = new float[3][3]; // r_phone vector
        qmat = new float[3][3];
        qrmat = new float[3][3];
        lmn0 = new float[3];
        lmn0up = new float[3]; // direction of camera + up
        tmat = new float[3][3];
        lmn0uplus = new float[3];
        lmn0tile = new float[3];
        lmn0uplustile = new float[3];
        xy = new float[2];
        xyuplus = new float[2];
        ctv = new float[3];
        ntile = 44;
        imgsize = 1500;
        dotprod = new float[ntile];
        calmedr = new float[9];
        orientation = new float[3];
        // Length of the smoothing window; the history holds 20 rotation matrices.
        ncalm = 20;
        // history of the last ncalm rotation matrices, one row per matrix element
        rcalm = new float[9][ncalm];
        mContext = context;
    }

    /**
     * Location must already be stored in AppModel; later location changes have no effect until
     * init() runs again.
     */
    public boolean init() {
        initLST();
        initQmat();
        return true;
    }

    private void initLocation() {
    }

    private void initLST() {

        // find out the local sidereal time
        StartTime = new Time("America/New_York");
        Time2000 = new Time("GMT");

        StartTime.setToNow();
        Time2000.setJulianDay(2451545);

        // Elapsed days since the Julian-day-2451545 reference, minus half a day; exactly one day
        // later gives t0 = 0.5.
        t0 = ((StartTime.toMillis(false) - Time2000.toMillis(false)) / 1000.0 / 86400.0) - 0.5;
        // Julian centuries, 36525 days each.
        tvar = t0 / 36525.0;

        // Sidereal angle in degrees; at t0 = 0 it is 280.46061837, and it grows by about 361
        // degrees per day.
        theta = cvar[0] + cvar[1] * t0 + tvar * tvar * (cvar[2] - tvar / cvar[3]);

        // lst is in units of HOURS! (also account for position on earth)
        lst = (theta + AppModel.getInstance().getCurrentLongitude()) / 15.;

        // Degrees become hours at 15 degrees per hour; e.g. theta 280.46 with longitude -74 gives
        // 206.46 / 15 = 13.76 h, and the modulo folds larger values into 0..24.
        if (lst < 0) lst += 24.;
        lst = lst % 24;
    }

    private void initQmat() {

        // initialize qmat
        qmat = buildqmat((float) lst, AppModel.getInstance().getCurrentLatitude());
        // [x,y,z]^T transforms with qmat * x

    }

    /**
     * Reads rmat as last written by onSensorChanged, so it must be called after readings have
     * arrived to reflect the phone's pose.
     */
    public void calcVectors() {
        // compute the camera and up vectors in celestial coordinates

        qrmat = matMat(qmat, rmat);

        lmn0 = matMult(qrmat, camvec);
        lmn0up = matMult(qrmat, upvec);

    }

    //---------------------------------------------------------	
    // SENSOR LINKAGES
    //---------------------------------------------------------	
    public void onResume() {
        initSensor();
    }

    public void onPause() {
        exitSensor();
    }

    public boolean isSensorAvailable() {
        return this.sensorAvailable;
    }

    public double getLST() {
        return lst;
    }

    private void initSensor() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        accelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The flag gates exitSensor's unregister call.
        sensorAvailable = true;

        mSensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, magnetometer,
                SensorManager.SENSOR_DELAY_GAME);
    }

    private void exitSensor() {
        if (sensorAvailable) {
            // Removes this listener from both sensors at once.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Low-accuracy readings are discarded and the previous values stay in use.
        if (event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            return;
        }

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copies the values because the framework may reuse the event's array.
                mGravity = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mGeomagnetic = event.values.clone();
                break;
            default:
                break;
        }

        // A rotation needs both a gravity and a magnetic reading.
        if (mGravity == null || mGeomagnetic == null) {
            return;
        }

        float[] I = new float[16];
        float[] R = new float[16];
        // The 16-element arrays make getRotationMatrix fill 4x4 matrices; when it returns false,
        // the reading is dropped without changing the history.
        if (!SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
            return;
        }

        SensorManager.getOrientation(R, orientation);
        inclination = SensorManager.getInclination(I);
        azimuth = orientation[0];
        pitch = orientation[1];
        roll = orientation[2];

        int i;
        int j;
        // shift the history one slot back
        for (i = 0; i < ncalm - 1; i++) {
            for (j = 0; j < 9; j++) {
                rcalm[j][i] = rcalm[j][i + 1];
            }
        }
        // store the 3x3 part of the 4x4 rotation matrix in the last slot
        for (j = 0; j < 9; j++) {
            // Skips the fourth column of the 4x4 matrix: j 0..2 maps to 0..2, 3..5 to 4..6 and
            // 6..8 to 8..10.
            rcalm[j][ncalm - 1] = R[(int) (j + Math.floor(j / 3.0))];
            calmedr[j] = 0;
        }
        // weighted average over the history, newer entries weigh more
        for (i = 0; i < ncalm; i++) {
            for (j = 0; j < 9; j++) {
                // Weight i / 190 for ncalm = 20: the weights sum to 1, the oldest slot gets 0 and
                // the newest 0.1. Until 20 readings have arrived, the zero-filled slots pull the
                // average toward zero.
                calmedr[j] = (float) (calmedr[j] + i * rcalm[j][i] / (ncalm * (ncalm - 1) / 2.0));
            }
        }

        // Stores the transpose: rmat[c][r] holds row r, column c of the smoothed matrix.
        rmat[0][0] = calmedr[0];
        rmat[1][0] = calmedr[1];
        rmat[2][0] = calmedr[2];
        rmat[0][1] = calmedr[3];
        rmat[1][1] = calmedr[4];
        rmat[2][1] = calmedr[5];
        rmat[0][2] = calmedr[6];
        rmat[1][2] = calmedr[7];
        rmat[2][2] = calmedr[8];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    //---------------------------------------------------------	
    // SENSOR UTILITIES
    //---------------------------------------------------------

    private final float[][] matMat(float[][] a, float[][] b) {

        float[][] out = new float[3][3];

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                out[i][j] = a[0][j] * b[i][0] + a[1][j] * b[i][1] + a[2][j] * b[i][2];
            }
        }
        return out;
    }

    /**
     * Computes out[i] = sum over j of v[j] * m[j][i], which multiplies v by the transpose of m.
     */
    private final float[] matMult(float[][] m, float[] v) {
        float[] out = new float[3];

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                out[i] += (v[j] * m[j][i]);
            }
        }
        return out;
    }

    /**
     * The phone's x axis, used as the up direction.
     */
    private float[] upvec = new float[]{1, 0, 0};

    //--------------------------------------------------
    // CELESTIAL COORDINATE CALCULATIONS
    //--------------------------------------------------
    float[][] buildqmat(float time, float lat) {
        // build the matrix to rotate (x,y,z) into celestial
        // coordinates.  based on the local sidereal time
        // and the latitude
        float[][] qmat = new float[3][3];
        // deltap is the latitude in radians, and alphap turns hours into radians, so 6 h gives
        // pi/2. Because phip is pi/2, its cosine is near zero and those terms nearly vanish.
        float deltap = (float) (lat * Math.PI / 180.);
        float alphap = (float) (time / 24. * 2. * Math.PI);
        float phip = 0.5f * (float) Math.PI;

        qmat[0][0] = (float) (-1. * Math.sin(alphap) * Math.sin(phip) - Math.cos(alphap) * Math.cos(phip) * Math.sin(deltap));
        qmat[0][1] = (float) (Math.cos(alphap) * Math.sin(phip) - Math.sin(alphap) * Math.cos(phip) * Math.sin(deltap));
        qmat[0][2] = (float) (Math.cos(phip) * Math.cos(deltap));
        qmat[1][0] = (float) (Math.sin(alphap) * Math.cos(phip) - Math.cos(alphap) * Math.sin(phip) * Math.sin(deltap));
        qmat[1][1] = (float) (-1. * Math.cos(alphap) * Math.cos(phip) - Math.sin(alphap) * Math.sin(phip) * Math.sin(deltap));
        qmat[1][2] = (float) (Math.sin(phip) * Math.cos(deltap));
        qmat[2][0] = (float) (Math.cos(alphap) * Math.cos(deltap));
        qmat[2][1] = (float) (Math.sin(alphap) * Math.cos(deltap));
        qmat[2][2] = (float) (Math.sin(deltap));

        return qmat;
    }

    private float[] calmedr;
    private float[] orientation;
    private int ncalm;
    private float[][] rcalm;

    /**
     * The instance initializer runs before the constructor body, so cvar is set before initLST
     * reads it.
     */
    private double[] cvar;
    {
        // constants of the sidereal time formula
        cvar = new double[]{
                +280.46061837,
                +360.98564736629,
                0.000387933,
                38710000
        };
    }
}
