/*
 * Walks the app's flows end to end under Robolectric. Start opens the configuration, which picks
 * the series slots; each enabled step starts the next through an intent, and the run ends on the
 * results screen. launch builds whichever activity an intent names, next follows the last intent
 * an activity started, and click presses a button by its label. Each test therefore chains click
 * and next through the steps. Verdicts and choices live in ScrollingActivityStart's statics, which
 * reset clears and the tests read directly.
 */
package com.velrilia.andTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4: Start -> configuration -> the enabled steps in order -> results; individual tests. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {
    /**
     * Every controller that launch built, so that stopWorkers can pause them all after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void reset() {
        // The statics persist across tests in one JVM. Purchase and pro flags go off, results and
        // slots are cleared, and the five damage answers are reset. Condition 2 becomes the
        // spinner's preselection.
        ScrollingActivityStart.removeAdsPurchased = false;
        ScrollingActivityStart.proFunctions = false;
        ScrollingActivityStart.resetTestState();
        Arrays.fill(ScrollingActivityStart.testEnabled, false);
        ScrollingActivityStart.screenScratched = ScrollingActivityStart.screenCracked = ScrollingActivityStart.bodyDented
                = ScrollingActivityStart.bodyScratched = ScrollingActivityStart.bodySeparated = false;
        ScrollingActivityStart.physicalCondition = 2;
    }

    @After
    public void stopWorkers() {
        for (ActivityController<?> c : opened)
            c.pause();   // Temperature and AutoTests stop their threads in onPause
        // Cleared here as well because a test turns it on mid-run.
        ScrollingActivityStart.removeAdsPurchased = false;
    }

    private Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
        opened.add(controller);
        // Runs posted main-looper work, so the screen has finished its first draw and its posted
        // handlers before it is read.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private Activity next(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent. If the screen started nothing it returns
        // null, and launch then throws a NullPointerException.
        return launch(Shadows.shadowOf(from).getNextStartedActivity());
    }

    /**
     * Depth-first search for the first Button whose text equals text; it needs no click listener.
     * It returns null when nothing matches, so click then throws.
     */
    private static Button button(View v, String text) {
        if ((v instanceof Button) && ((Button) v).getText().toString().equals(text))
            return (Button) v;
        for (int k = 0; (v instanceof ViewGroup) && k < ((ViewGroup) v).getChildCount(); k++) {
            Button b = button(((ViewGroup) v).getChildAt(k), text);
            if (b != null)
                return b;
        }
        return null;
    }

    private static void click(Activity a, String text) {
        button(a.getWindow().getDecorView(), text).performClick();
        // Idles after the click, so the handler's stored verdict and its started intent are in
        // place before next reads them.
        ShadowLooper.idleMainLooper();
    }

    private static String title(Activity a) {
        // In a series run the action bar title carries the step's position as "(n/total)".
        return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    private ScrollingActivityStart startScreen() throws Exception {
        return (ScrollingActivityStart) launch(new Intent(RuntimeEnvironment.getApplication(), ScrollingActivityStart.class));
    }

    /** Opens the configuration from Start's button2 and keeps only the given series slots checked. */
    private Activity configure(int... keep) throws Exception {
        ScrollingActivityStart start = startScreen();
        start.findViewById(R.id.button2).performClick();
        Activity config = next(start);
        assertTrue(config instanceof ScrollingActivityConfiguration);
        ViewGroup list = config.findViewById(R.id.config_list);
        // The configuration always lists 12 series slots; SERIES_SLOTS maps each checkbox position
        // to its slot number.
        assertEquals(12, list.getChildCount());
        for (int k = 0; k < list.getChildCount(); k++) {
            CheckBox box = (CheckBox) list.getChildAt(k);
            assertTrue(box.isChecked());   // the first visit selects the whole series
            int slot = ScrollingActivityConfiguration.SERIES_SLOTS[k];
            // binarySearch needs keep sorted ascending, as every caller passes it. A negative
            // result means the slot is dropped, so its box is clicked off.
            if (Arrays.binarySearch(keep, slot) < 0)
                box.performClick();
            // Each checkbox click writes straight through to testEnabled, before the start button
            // is pressed.
            assertEquals(Arrays.binarySearch(keep, slot) >= 0, ScrollingActivityStart.testEnabled[slot]);
        }
        // a verdict from an earlier run is cleared by the start button
        ScrollingActivityStart.testResults[1] = 2;
        config.findViewById(R.id.config_start).performClick();
        return config;
    }

    @Test
    public void seriesRunsEnabledStepsInOrderToResults() throws Exception {
        // Granted so that slot 8 runs; without the permission the series passes over the camera
        // step.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Slots 0, 7, 8 and 11 become four steps, numbered 1/4 to 4/4 in slot order. OK stores 1,
        // NOK 2 and Skip 3, and the results list the steps in the same order, leaving out slots
        // that never ran.
        Activity a = next(configure(0, 7, 8, 11));

        assertTrue(a instanceof ScrollingActivitySysInfo);
        assertEquals("System information (1/4)", title(a));
        assertTrue(((TextView) a.findViewById(R.id.step_text)).getText().length() > 0);
        click(a, "OK");
        a = next(a);
        assertTrue(a instanceof ScrollingActivityPhysicalCheck);
        assertEquals("Physical condition (2/4)", title(a));
        click(a, "NOK");
        a = next(a);
        assertTrue(a instanceof CameraTest);   // CamTestActivity here: no camera, so no Camera2
        assertEquals("Camera (3/4)", title(a));
        click(a, "Skip");
        a = next(a);
        assertTrue(a instanceof ScrollingActivitySysInfoTemperature);
        assertEquals("Temperature (4/4)", title(a));
        SystemClock.sleep(1500);   // its buttons ignore clicks within 1 s of the clock's start
        click(a, "OK");
        a = next(a);

        assertTrue(a instanceof ScrollingActivityResults);
        assertEquals(1, ScrollingActivityStart.testResults[0]);
        assertEquals(2, ScrollingActivityStart.testResults[7]);
        assertEquals(3, ScrollingActivityStart.testResults[8]);
        assertEquals(1, ScrollingActivityStart.testResults[11]);
        String text = ((TextView) a.findViewById(R.id.results_text)).getText().toString();
        assertTrue(text, text.startsWith("System information: OK\nPhysical condition: NOK\nCamera: Skipped\nTemperature: OK\n"));
        assertFalse(text, text.contains("Battery:"));
        assertTrue(text, text.contains("Device information"));
    }

    @Test
    public void seriesWithEveryTestOffGoesStraightToResults() throws Exception {
        // With no slot enabled, the start button leads straight to the results screen, whose title
        // has no progress part.
        Activity results = next(configure());
        assertTrue(results instanceof ScrollingActivityResults);
        assertEquals("Test results", title(results));
        String text = ((TextView) results.findViewById(R.id.results_text)).getText().toString();
        assertTrue(text, text.startsWith("No tests have been run yet.\n"));

        // Start's button3 shows a note under its verdict, without the HTML
        ScrollingActivityStart.testResults[2] = 2;
        ScrollingActivityStart.testNotes[2] = "<b>Wi-Fi</b> not connected";
        ScrollingActivityStart start = startScreen();
        start.findViewById(R.id.button3).performClick();
        text = ((TextView) next(start).findViewById(R.id.results_text)).getText().toString();
        assertTrue(text, text.startsWith("Network: NOK\nWi-Fi not connected\n"));
    }

    @Test
    public void physicalCheckStoresAnswersAndShowsThemAgain() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScrollingActivityStart.testEnabled[8] = ScrollingActivityStart.testEnabled[10] = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollingActivityPhysicalCheck.class);
        // Runs the physical check on its own, with slots 8 and 10 enabled. Each checkbox states
        // that something is not damaged, so clicking a checked box records damage: these two
        // clicks set screenCracked and bodyDented.
        Activity a = launch(intent);
        Spinner spinner = a.findViewById(R.id.phys_condition_spinner);
        // The spinner opens on the stored condition, which reset set to 2.
        assertEquals(2, spinner.getSelectedItemPosition());
        a.findViewById(R.id.checkbox_screen_not_cracked).performClick();
        a.findViewById(R.id.checkbox_body_not_dented).performClick();
        spinner.setSelection(4);
        // Skip still stores the answers and the new condition 4, and records 3 for slot 7.
        click(a, "Skip");

        assertTrue(ScrollingActivityStart.screenCracked && ScrollingActivityStart.bodyDented);
        assertFalse(ScrollingActivityStart.screenScratched || ScrollingActivityStart.bodyScratched || ScrollingActivityStart.bodySeparated);
        assertEquals(4, ScrollingActivityStart.physicalCondition);
        assertEquals(3, ScrollingActivityStart.testResults[7]);
        // no camera permission: the camera step (8) is passed over for the sensors (10)
        assertEquals(ScrollingActivitySysInfoSensors.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A second launch with the same intent shows the stored answers: damaged items unchecked,
        // all others checked.
        Activity again = launch(intent);
        boolean[] shown = new boolean[5];
        int[] ids = {R.id.checkbox_screen_not_scratched, R.id.checkbox_screen_not_cracked, R.id.checkbox_body_not_dented,
                R.id.checkbox_body_not_scratched, R.id.checkbox_body_not_seperated};
        for (int k = 0; k < 5; k++)
            shown[k] = ((CheckBox) again.findViewById(ids[k])).isChecked();
        assertArrayEquals(new boolean[]{true, false, false, true, true}, shown);
    }

    @Test
    public void individualTestsLockedUntilPurchaseThenRunOneAlone() throws Exception {
        ScrollingActivityStart start = startScreen();
        View button2b = start.findViewById(R.id.button2b);
        // button2b, the entry to individual tests, stays gone and starts nothing until the
        // removeads purchase is handled.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, button2b.getVisibility());
        button2b.performClick();
        assertNull(Shadows.shadowOf(start).getNextStartedActivity());

        ScrollingActivityStart.handlePurchase(new Purchase(
                "{\"productId\":\"removeads\",\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"t\"}", "sig"));
        assertTrue(ScrollingActivityStart.removeAdsPurchased);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);   // Start's purchase poller shows the button
        assertEquals(View.VISIBLE, button2b.getVisibility());
        button2b.performClick();
        Activity list = next(start);
        assertTrue(list instanceof IndividualTests);
        ViewGroup buttons = list.findViewById(R.id.individual_list);
        // The list holds 11 tests, one fewer than the 12 series slots.
        assertEquals(11, buttons.getChildCount());

        click(list, "Battery");
        Activity test = next(list);
        assertTrue(test instanceof ScrollingActivitySysInfoBattery);
        assertEquals("Battery", title(test));   // no series progress
        click(test, "NOK");
        assertEquals(2, ScrollingActivityStart.testResults[1]);
        // Run alone, NOK stores 2 for slot 1 and finishes the screen instead of starting another
        // step.
        assertTrue(test.isFinishing());
        assertNull(Shadows.shadowOf(test).getNextStartedActivity());
    }
}
