/*
 * Robolectric tests of the launcher screen. They start whatever activity the package's launch
 * intent names, check its header and four button labels, and check that each button click queues
 * an intent for the matching screen. The remaining tests check how that screen fills AppModel's
 * shared latitude and longitude from the location service. The static helpers launch, start and
 * text are also imported by the other test classes in this package. AppModel is a singleton whose
 * coordinates outlive one test, so the @Before method resets them to 0 and fetches the shadow
 * location manager that the location tests drive.
 */
package com.cynetor.iu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.cynetor.iu.activity.TheScience;
import com.cynetor.iu.activity.TheScientist;
import com.cynetor.iu.activity.Universe;
import com.cynetor.iu.activity.XperiaStudio;
import com.cynetor.iu.model.AppModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Shadow of the application's LocationManager, fetched again before each test. Tests enable
     * providers, store last-known locations and simulate updates through it, then read back which
     * listeners are registered.
     */
    private ShadowLocationManager mLocation;

    /** Starts what the manifest's MAIN/LAUNCHER entry names, as the launcher does. */
    static Activity launch() throws Exception {
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // so start would then throw a NullPointerException instead of reaching any screen.
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cynetor.iu"));
    }

    /** Starts the activity that an intent names, as the platform does. */
    static Activity start(Intent intent) throws Exception {
        // The class is loaded from the intent's component name, so the intent must be explicit.
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the returned activity has
        // already done the location work that the tests below check straight after launching.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        // A Button passes this cast because it extends TextView. An id missing from the layout
        // makes findViewById return null, and the call then throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void noPosition() {
        // Coordinates stored by an earlier test would otherwise leak into the assertions here that
        // expect 0 when nothing is stored.
        AppModel.getInstance().setCurrentLatitude(0);
        AppModel.getInstance().setCurrentLongitude(0);
        mLocation = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void startShowsHeaderAndFourButtons() throws Exception {
        Activity main = launch();
        assertEquals(Main.class, main.getClass());
        assertEquals("The sky in invisible light", text(main, R.id.txt_header));
        assertEquals("Explore the sky", text(main, R.id.btn_start));
        assertEquals("The science", text(main, R.id.btn_science));
        assertEquals("The scientist", text(main, R.id.btn_about));
        assertEquals("The studio", text(main, R.id.btn_xperia));
    }

    @Test
    public void eachButtonStartsItsScreen() throws Exception {
        Activity main = launch();
        int[] buttons = {R.id.btn_start, R.id.btn_science, R.id.btn_about, R.id.btn_xperia};
        Class<?>[] screens = {Universe.class, TheScience.class, TheScientist.class, XperiaStudio.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the oldest queued intent. Each pass therefore reads
            // only the intent its own click queued, even though every click goes to the same
            // activity.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void resumeStoresTheLastKnownFix() throws Exception {
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A last-known location on an enabled provider is stored during launch, without waiting
        // for any update.
        mLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 52.5, 13.4));
        launch();
        assertEquals(52.5f, AppModel.getInstance().getCurrentLatitude(), 0f);
        assertEquals(13.4f, AppModel.getInstance().getCurrentLongitude(), 0f);
    }

    @Test
    public void withoutAFixTheFirstUpdateIsStoredAndListeningStops() throws Exception {
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // With no last-known location, the screen registers for updates instead.
        assertFalse(mLocation.getLocationUpdateListeners().isEmpty());
        // Leaving the screen stops listening, and coming back starts it again.
        main.pause();
        assertTrue(mLocation.getLocationUpdateListeners().isEmpty());
        main.resume();
        assertFalse(mLocation.getLocationUpdateListeners().isEmpty());
        // Registering alone stores nothing, so the latitude is still the 0 set before the test.
        assertEquals(0f, AppModel.getInstance().getCurrentLatitude(), 0f);

        mLocation.simulateLocation(fix(LocationManager.GPS_PROVIDER, -33.9, 18.4));
        // The simulated update reaches the listener through the main looper, so idling the looper
        // runs the callback before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-33.9f, AppModel.getInstance().getCurrentLatitude(), 0f);
        assertEquals(18.4f, AppModel.getInstance().getCurrentLongitude(), 0f);
        // The listener is removed once the first update is stored, so only one position is taken
        // until the screen resumes again.
        assertTrue(mLocation.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withNoEnabledProviderNothingIsStored() throws Exception {
        // Turning location off as a whole makes every provider report disabled. The stored GPS
        // location is then ignored and no listener is registered.
        mLocation.setLocationEnabled(false);
        mLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 52.5, 13.4));
        launch();
        assertEquals(0f, AppModel.getInstance().getCurrentLatitude(), 0f);
        assertTrue(mLocation.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Builds a location for the given provider, stamped with the current wall-clock time.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
