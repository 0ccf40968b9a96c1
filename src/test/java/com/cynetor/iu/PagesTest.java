/*
 * Robolectric tests of the three text pages and of three custom widgets. open reaches a page the
 * way a user does: it launches the home screen, clicks a button and starts the intent that click
 * queued, so each page runs with the intent it really receives. The font helpers read the family
 * name from Robolectric's shadow typeface, which records the asset file each typeface was created
 * from. The other tests build CloseButton, UniverseMenuButton and WavelengthSeekBar directly and
 * inspect what they draw or what they read into private state.
 */
package com.cynetor.iu;

import static com.cynetor.iu.MainTest.launch;
import static com.cynetor.iu.MainTest.start;
import static com.cynetor.iu.MainTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;

import com.cynetor.iu.view.widget.CloseButton;
import com.cynetor.iu.view.widget.UniverseMenuButton;
import com.cynetor.iu.view.widget.WavelengthSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /** Clicks a home button and starts the screen that it asks for. */
    static Activity open(int homeButton) throws Exception {
        Activity main = launch();
        main.findViewById(homeButton).performClick();
        // If the click started nothing, getNextStartedActivity returns null and start then fails
        // on that null intent.
        return start(shadowOf(main).getNextStartedActivity());
    }

    static String font(Activity activity, int id) {
        return font((TextView) activity.findViewById(id));
    }

    static String font(TextView view) {
        // The family name recorded here is the asset file name, so the font asserts compare file
        // names.
        return shadowOf(view.getTypeface()).getFontDescription().getFamilyName();
    }

    @Test
    public void eachPageShowsItsTextInItsFontsAndCloses() throws Exception {
        // Each row holds the home button, the title view, the copy view, the title string and the
        // copy string, in the index order used below.
        int[][] pages = {
                {R.id.btn_science, R.id.txt_science_title, R.id.txt_science_copy,
                        R.string.page_science_title, R.string.page_science_body},
                {R.id.btn_about, R.id.txt_scientist_title, R.id.txt_scientist_copy,
                        R.string.page_title_scientist, R.string.page_copy_scientist},
                {R.id.btn_xperia, R.id.txt_xperia_title, R.id.txt_xperia_copy,
                        R.string.page_title_xperia, R.string.page_copy_xperia}};
        for (int[] page : pages) {
            Activity activity = open(page[0]);
            // Expected text is read from the same resources, so the test checks the wiring and not
            // the wording.
            assertEquals(activity.getString(page[3]), text(activity, page[1]));
            assertEquals(activity.getString(page[4]), text(activity, page[2]));
            assertEquals("Gotham-Bold.ttf", font(activity, page[1]));
            assertEquals("Gotham-Light.ttf", font(activity, page[2]));
            // isFinishing is checked as false first, so the true result below can only come from
            // the close click.
            assertFalse(activity.isFinishing());
            activity.findViewById(R.id.btn_close).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void studioLinkOpensTheStudioPage() throws Exception {
        Activity studio = open(R.id.btn_xperia);
        studio.findViewById(R.id.btn_xperia_link).performClick();
        Intent view = shadowOf(studio).getNextStartedActivity();
        // The studio link must start a view intent on a fixed web address rather than an in-app
        // screen.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com", view.getDataString());
    }

    @Test
    public void menuButtonsSetTheirGothamFonts() throws Exception {
        // btn_start is read as the home layout inflates it. The UniverseMenuButton is built with
        // only a context and no attributes, so its typeface must already be set by its
        // constructor.
        assertEquals("Gotham-Light.ttf", font(launch(), R.id.btn_start));
        assertEquals("Gotham-Book.ttf",
                font(new UniverseMenuButton(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void closeButtonDrawsAWhiteX() {
        CloseButton close = new CloseButton(RuntimeEnvironment.getApplication());
        // A 100 by 100 layout gives the cross its scale. The expected strokes run from 20 to 80,
        // an inset of a fifth of the side on every edge.
        close.layout(0, 0, 100, 100);
        // A canvas with no bitmap is enough, because the shadow records draw calls rather than
        // pixels.
        Canvas canvas = new Canvas();
        close.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // Exactly two lines, the two diagonals, and nothing else drawn as a line.
        assertEquals(2, shadow.getLinePaintHistoryCount());
        float[][] strokes = {{20, 20, 80, 80}, {20, 80, 80, 20}};
        for (int i = 0; i < 2; i++) {
            ShadowCanvas.LinePaintHistoryEvent line = shadow.getDrawnLine(i);
            assertEquals(Color.WHITE, line.paint.getColor());
            float[] at = {line.startX, line.startY, line.stopX, line.stopY};
            // A 0.01 tolerance absorbs float rounding in how the inset is computed from the size.
            for (int k = 0; k < 4; k++) assertEquals(strokes[i][k], at[k], 0.01f);
        }
    }

    @Test
    public void wavelengthSeekBarReadsTheListItNames() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The attribute points at the array resource by reference, as a layout file would.
        WavelengthSeekBar bar = new WavelengthSeekBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wavelengths, "@array/wavelengths").build());
        // The private TypedArray holds what the constructor read, and the wavelengths array
        // resource has four entries.
        TypedArray read = ReflectionHelpers.getField(bar, "mWavelengthsArray");
        assertEquals(4, read.length());
        // Without the attribute there is no list to read.
        assertNull(ReflectionHelpers.getField(new WavelengthSeekBar(activity), "mWavelengthsArray"));
    }
}
