/*
 * Robolectric tests of the sky screen and its renderer on a simulated phone. @Before declares GL
 * ES 2.0 support, adds an accelerometer and a magnetometer, and primes the shared AppModel. open
 * starts the activity and then stops the view's GL thread. From then on, GL work the view queues
 * waits in the thread's event queue until runQueued runs it on the test thread, so texture uploads
 * and field-of-view changes happen exactly where a test chooses. Helpers feed touches, sensor
 * readings and clicks, and reflection reads the renderer's private bitmap, program, sphere and
 * matrices to check the results.
 */
package com.cynetor.iu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cynetor.iu.activity.Universe;
import com.cynetor.iu.model.AppModel;
import com.cynetor.iu.view.UniverseOpenGLView;
import com.cynetor.iu.view.UniverseRenderer;
import com.openglesbook.common.ESShapes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The sky screen on a phone with GL ES 2.0, an accelerometer and a magnetometer. */
@RunWith(RobolectricTestRunner.class)
public class UniverseTest {

    /**
     * Set by open; every test calls open before using these four fields.
     */
    private Universe mUniverse;
    private UniverseOpenGLView mView;
    private UniverseRenderer mRenderer;
    private SensorManager mSensors;

    @Before
    public void phone() {
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reads as 2.0 and
        // the 0x10000 used later reads as 1.0.
        glVersion(0x20000);
        mSensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(mSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(mSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // AppModel is a singleton, so its context and viewed flag are set before each test instead
        // of relying on state left by another test.
        AppModel.getInstance().setContext(RuntimeEnvironment.getApplication());
        AppModel.getInstance().setHasViewed(true);
    }

    private static void glVersion(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** Opens the sky screen and stops the view's GL thread, which this test then plays. */
    private void open() {
        mUniverse = Robolectric.buildActivity(Universe.class).setup().get();
        mView = mUniverse.findViewById(R.id.universe_opengl_view);
        mRenderer = mView.getRenderer();
        // requestExitAndWait ends the GL thread and blocks until it has stopped. Nothing then runs
        // queued events behind the test's back, and GL work happens only where a test calls the
        // renderer or runQueued.
        ReflectionHelpers.callInstanceMethod(glThread(), "requestExitAndWait");
    }

    private Object glThread() {
        return ReflectionHelpers.getField(mView, "mGLThread");
    }

    /** Runs what the view queued for its GL thread. */
    private void runQueued() {
        List<Runnable> queue = ReflectionHelpers.getField(glThread(), "mEventQueue");
        List<Runnable> events = new ArrayList<>(queue);
        // Copying and clearing before running means events queued by these runnables wait for the
        // next call, and no event runs twice.
        queue.clear();
        for (Runnable event : events) event.run();
    }

    private int visibility(int id) {
        return mUniverse.findViewById(id).getVisibility();
    }

    private void click(int id) {
        mUniverse.findViewById(id).performClick();
    }

    private Bitmap decoded() {
        // The renderer's last decoded sky image, read through its private field name.
        return ReflectionHelpers.getField(mRenderer, "bitmap");
    }

    private void assertDecoded(int drawable) {
        Bitmap expected = BitmapFactory.decodeResource(mUniverse.getResources(), drawable);
        // sameAs compares size, configuration and every pixel, so the renderer must have decoded
        // exactly this drawable.
        assertTrue(decoded().sameAs(expected));
    }

    /** A touch on the GL view with one or two pointers at the given x, y pairs. */
    private void touch(int action, float... xy) {
        // Two floats per pointer: one pair gives a single-finger event, two pairs a two-finger
        // one.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 follow the index, as the platform assigns them to the first two
            // fingers down.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void reading(int type, int accuracy, float... values) {
        // Sent to every listener registered for that sensor, timestamped on the elapsed-realtime
        // clock that sensor events use.
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mSensors.getDefaultSensor(type)).setValues(values)
                .setAccuracy(accuracy).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** The phone lies flat, screen up, its top pointing north. */
    private void lieFlat(int readings) {
        // Gravity on z only means the screen faces straight up.
        reading(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 0, 9.81f);
        for (int i = 0; i < readings; i++) {
            // A positive y and negative z field points along the top edge and dips downward, as a
            // field pointing north does in the northern hemisphere. Repeating the reading fills
            // the averaging window.
            reading(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 20, -40);
        }
    }

    @Test
    public void directionsShowOnTheFirstVisitOnly() throws Exception {
        // Launching the home screen first lets it load the viewed state from preferences. The
        // first sky visit then saves PREF_HAS_VIEWED, so the second visit hides the directions.
        MainTest.launch();
        open();
        assertEquals(View.VISIBLE, visibility(R.id.directions_layout));
        assertTrue(mUniverse.getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(Main.PREF_HAS_VIEWED, false));

        MainTest.launch();
        open();
        assertEquals(View.GONE, visibility(R.id.directions_layout));
    }

    @Test
    public void opensWithItsControlsOnlyOnAGlEs2Device() {
        open();
        assertFalse(mUniverse.isFinishing());
        for (int id : new int[] {R.id.radio_group, R.id.btn_help, R.id.btn_info, R.id.btn_close}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        assertEquals(View.GONE, visibility(R.id.info_layout));
        // The slide-finger hint belongs to the HI band, so it starts hidden on the default band.
        assertEquals(View.GONE, visibility(R.id.btn_slidefinger));

        // With only GL ES 1.0 declared, the screen must refuse to open.
        glVersion(0x10000);
        // The platform runs nothing after onCreate once an activity finishes there.
        assertTrue(Robolectric.buildActivity(Universe.class).create().get().isFinishing());
    }

    @Test
    public void eachBandDecodesItsSkyAndClosesOpenWindows() {
        open();
        // Each pair holds a band button and the drawable its sky is decoded from.
        int[][] bands = {{R.id.btn_xrays, R.drawable.sky_xrays}, {R.id.btn_gamma, R.drawable.sky_gamma},
                {R.id.btn_halpha, R.drawable.sky_halpha}, {R.id.btn_hi, R.drawable.gasssky40},
                {R.id.btn_infrared, R.drawable.sky_infrared}};
        for (int[] band : bands) {
            // Info is opened before each switch to show that choosing a band closes it.
            click(R.id.btn_info);
            click(band[0]);
            assertDecoded(band[1]);
            assertEquals(View.GONE, visibility(R.id.info_layout));
            // Only HI shows the hint, matching the horizontal drag that picks a slice in that
            // band.
            assertEquals(band[0] == R.id.btn_hi ? View.VISIBLE : View.GONE,
                    visibility(R.id.btn_slidefinger));
            // Running the queued upload recycles this band's bitmap before the next band is
            // decoded.
            runQueued();
        }
        // Two switches before the GL thread runs: each upload takes its own image.
        click(R.id.btn_xrays);
        Bitmap xrays = decoded();
        click(R.id.btn_gamma);
        runQueued();
        // Both images end up recycled after a single run of the queue, so the first one is not
        // lost when the second replaces the field.
        assertTrue(xrays.isRecycled());
        assertTrue(decoded().isRecycled());
    }

    @Test
    public void windowsOpenAndClose() {
        open();
        click(R.id.btn_xrays);
        click(R.id.btn_info);
        assertEquals(View.VISIBLE, visibility(R.id.info_layout));
        // The info texts follow the current band, x-rays here.
        assertEquals(mUniverse.getString(R.string.info_xrays_title), MainTest.text(mUniverse, R.id.info_title));
        assertEquals(mUniverse.getString(R.string.info_xrays_body), MainTest.text(mUniverse, R.id.info_body));

        // Help opens the directions and closes info, so the two windows never show together.
        click(R.id.btn_help);
        assertEquals(View.VISIBLE, visibility(R.id.directions_layout));
        assertEquals(View.GONE, visibility(R.id.info_layout));
        click(R.id.btn_close_directions);
        assertEquals(View.GONE, visibility(R.id.directions_layout));

        click(R.id.btn_info);
        click(R.id.btn_close_info);
        assertEquals(View.GONE, visibility(R.id.info_layout));

        click(R.id.btn_close);
        assertTrue(mUniverse.isFinishing());
    }

    @Test
    public void controlsFadeAfterTheTimeoutAndComeBackOnTouch() {
        open();
        // Idling 2000 ms before the tap shows that the countdown restarts on touch. Still visible
        // 3749 ms after the tap and gone 1000 ms later puts the timeout between 3749 and 4749 ms
        // after the last touch; counted from opening, it would already have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3749));
        assertEquals(View.VISIBLE, visibility(R.id.universe_ui_layout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, visibility(R.id.universe_ui_layout));

        // A touch down alone brings the controls back at once.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(View.VISIBLE, visibility(R.id.universe_ui_layout));
    }

    @Test
    public void pinchChangesTheFieldOfViewWithinItsLimits() {
        open();
        // The surface size gives the renderer its aspect ratio before any pinch.
        mRenderer.onSurfaceChanged(null, 800, 480);
        // Finger spreads from and to: in by 1000 px, then out and in past each limit.
        float[][] spreads = {{1000, 0}, {8000, 15000}, {10000, 0}};
        // Expected field of view after each pinch. Closing by 1000 px raises it to 2.3, and the
        // later pinches stop at the floor of 0.5 and the ceiling of 3. Each pinch starts from the
        // value the previous one left.
        float[] fov = {2.3f, 0.5f, 3f};
        for (int i = 0; i < spreads.length; i++) {
            touch(MotionEvent.ACTION_DOWN, 100, 100);
            // POINTER_DOWN carries the new pointer's index, 1, in the bits above the action.
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    100, 100, 100 + spreads[i][0], 100);
            touch(MotionEvent.ACTION_MOVE, 100, 100, 100 + spreads[i][1], 100);
            // The change is applied on the GL thread, so it is read only after the queue runs.
            runQueued();
            assertEquals(fov[i], mRenderer.getNearFOV(), 1e-5f);
            // Lifting the finger ends the gesture, so the next pass starts a fresh pinch.
            touch(MotionEvent.ACTION_UP, 100, 100);
        }
    }

    @Test
    public void dragInHiPicksADepthSlice() {
        open();
        // Creating the surface decodes the default infrared sky, and running the queue uploads it.
        mRenderer.onSurfaceCreated(null, null);
        runQueued();
        Bitmap infrared = decoded();
        touch(MotionEvent.ACTION_DOWN, 0, 100);
        touch(MotionEvent.ACTION_MOVE, mView.getWidth() / 2f, 100);
        touch(MotionEvent.ACTION_UP, mView.getWidth() / 2f, 100);
        // On the infrared band, dragging decodes nothing new.
        assertSame(infrared, decoded());

        click(R.id.btn_hi);
        runQueued();
        // The renderer splits the width into 80 steps, one for each slice after the first.
        float x = 10 * (mView.getWidth() / 80);
        touch(MotionEvent.ACTION_DOWN, x, 100);
        touch(MotionEvent.ACTION_MOVE, x, 100);
        // While the finger is down a low-resolution slice is decoded; lifting it swaps in the full
        // one.
        assertDecoded(R.drawable.gasssky10_lr);
        runQueued();
        touch(MotionEvent.ACTION_UP, x, 100);
        assertDecoded(R.drawable.gasssky10);
    }

    @Test
    public void phoneReadingsTurnTheSky() {
        // J2000.0, noon at Greenwich on 1 January 2000: sidereal time there is 18.6974 h.
        SystemClock.setCurrentTimeMillis(946728000000L);
        AppModel.getInstance().setCurrentLatitude(40);
        AppModel.getInstance().setCurrentLongitude(0);
        open();
        // 280.46061837 degrees is 18.6974 h times 15. At longitude 0 this is also the local
        // sidereal time.
        double lst = Math.toRadians(280.46061837);
        double lat = Math.toRadians(40);
        // Flat on its back the camera looks at the nadir, and the phone's x axis points east.
        float[] nadir = {(float) (-Math.cos(lat) * Math.cos(lst)),
                (float) (-Math.cos(lat) * Math.sin(lst)), (float) -Math.sin(lat)};
        float[] east = {(float) -Math.sin(lst), (float) Math.cos(lst), 0};

        // The first reading weighs a tenth in the average over the last 20.
        lieFlat(1);
        // Once each sensor has sent a reading, draw reports true.
        assertTrue(mUniverse.draw());
        for (int i = 0; i < 3; i++) assertEquals(nadir[i] / 10, mUniverse.lmn0()[i], 1e-3f);

        // Nineteen more readings fill the 20-slot window, so the average now equals the single
        // direction.
        lieFlat(19);
        mUniverse.draw();
        assertArrayEquals(nadir, mUniverse.lmn0(), 1e-3f);
        assertArrayEquals(east, mUniverse.lmn0up(), 1e-3f);

        // A low-accuracy reading of the phone on its side is dropped.
        reading(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 9.81f, 0, 0);
        mUniverse.draw();
        assertArrayEquals(nadir, mUniverse.lmn0(), 1e-3f);
    }

    @Test
    public void rendererLinksBuildsProjectsAndDraws() {
        open();
        // Twenty readings fill the window, so the camera vectors are complete before drawing.
        lieFlat(20);
        mRenderer.onSurfaceCreated(null, null);
        // A nonzero id means both shaders compiled and the program linked.
        assertNotEquals(0, (int) ReflectionHelpers.getField(mRenderer, "mProgramObject"));
        ESShapes sphere = ReflectionHelpers.getField(mRenderer, "mSphere");
        // A sphere of 50 slices has 25 bands, and each of the 25 times 50 quads is two triangles,
        // giving 6 indices.
        assertEquals(25 * 50 * 6, sphere.getNumIndices());
        // The vertex grid is 26 rows by 51 columns, with 3 floats per vertex.
        assertEquals(26 * 51 * 3, sphere.getVertices().capacity());
        assertDecoded(R.drawable.sky_infrared);
        runQueued();
        // The upload queued by surface creation recycles the decoded bitmap.
        assertTrue(decoded().isRecycled());

        mRenderer.onSurfaceChanged(null, 800, 400);
        float[] projection = new float[16];
        // 800 by 400 gives an aspect ratio of 2, so the frustum spans ±2 across and ±1 up, with
        // near at 2 and far at 20.
        Matrix.frustumM(projection, 0, -2, 2, -1, 1, 2, 20);
        assertArrayEquals(projection, ReflectionHelpers.getField(mRenderer, "mPMatrix"), 1e-6f);

        mRenderer.onDrawFrame(null);
        float[] lookAt = new float[16];
        float[] eye = mUniverse.lmn0();
        float[] up = mUniverse.lmn0up();
        // The camera sits at the sphere's centre, looking along lmn0 with lmn0up as its up
        // direction.
        Matrix.setLookAtM(lookAt, 0, 0, 0, 0, eye[0], eye[1], eye[2], up[0], up[1], up[2]);
        assertArrayEquals(lookAt, ReflectionHelpers.getField(mRenderer, "mMVMatrix"), 1e-6f);
    }
}
