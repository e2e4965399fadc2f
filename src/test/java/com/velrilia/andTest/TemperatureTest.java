/*
 * Drives the temperature screen through the series path (from the Sensors screen) and the
 * individual path (from IndividualTests), and checks its rows, colours, verdicts and stored
 * results. Thermal zones are fake folders written by zone() into a temporary folder that
 * DeviceUtils.thermalDir points at, and the battery comes from a sticky broadcast. The screen's
 * worker threads and its UI timer both run on Robolectric's fake clock, so every wait goes through
 * runUntil, which advances the clock a second at a time while holding CLOCK. reset() clears the
 * static state that the screen and DeviceUtils share, and stop() pauses every screen opened so its
 * workers end.
 */
package com.velrilia.andTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** Temperature test (series slot 11). The thermal zones are read from a temporary folder, never from this machine's /sys. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureTest {
    /**
     * A fresh folder for each test, removed afterwards, laid out like the thermal class directory.
     */
    @Rule public TemporaryFolder sys = new TemporaryFolder();
    /**
     * Every controller built, including the Sensors and IndividualTests screens and those from
     * earlier loop cases, so stop() can pause them all.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The temperature screen under test; open() sets it and the helpers read from it.
     */
    ScrollingActivitySysInfoTemperature a;

    @Before
    public void reset() {
        // These fields are static, so one test's sensors, failure message or results would
        // otherwise carry into the next.
        DeviceUtils.thermalDir = sys.getRoot().getPath();
        // A new array of 40 empty slots with the count at zero, so sensors found in an earlier
        // case are not listed again.
        DeviceUtils.temperatureSensors = new DeviceUtils.TemperatureSensor[40];
        DeviceUtils.temperatureSensorCount = 0;
        DeviceUtils.thermalFailureMessage = "";
        ScrollingActivityStart.useCelsius = true;
        ScrollingActivityStart.isEnglish = true;
        // Slot 11 is this test and slot 12 the one after it.
        ScrollingActivityStart.testEnabled[11] = ScrollingActivityStart.testEnabled[12] = true;
        ScrollingActivityStart.testResults[11] = 0;
        ScrollingActivityStart.testNotes[11] = null;
    }

    @After
    public void stop() {
        for (ActivityController<?> c : controllers) c.pause();   // running = false: the worker threads end
        // Points DeviceUtils back at the real thermal path for any later code.
        DeviceUtils.thermalDir = "/sys/class/thermal";
        ScrollingActivityStart.testEnabled[11] = ScrollingActivityStart.testEnabled[12] = false;
    }

    /**
     * A sticky broadcast is handed to receivers registered later too, so it can be sent before the
     * screen opens. The temperature extra is in tenths of a degree: 450 is shown as 45.0°C.
     */
    static void battery(int tenthsC, int health) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC);
        i.putExtra(BatteryManager.EXTRA_HEALTH, health);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
    }

    /**
     * Readings are in thousandths of a degree: "50000" is listed as "cpu: 50°C".
     */
    void zone(int n, String type, String milli) throws Exception {
        File z = new File(sys.getRoot(), "thermal_zone" + n);
        z.mkdirs();
        Files.write(new File(z, "type").toPath(), (type + "\n").getBytes());
        // The value goes to temp.new first and is then renamed over temp.
        Files.write(new File(z, "temp.new").toPath(), (milli + "\n").getBytes());
        // a whole file at once: the poll thread may be reading it
        Files.move(new File(z, "temp.new").toPath(), new File(z, "temp").toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The series step before (Sensors, slot 10) hands on to this screen. */
    ScrollingActivitySysInfoTemperature openFromSeries() {
        // Pressing OK on the Sensors step starts the next series screen; its recorded intent is
        // then replayed into open().
        ActivityController<ScrollingActivitySysInfoSensors> sensors = Robolectric.buildActivity(ScrollingActivitySysInfoSensors.class).setup();
        controllers.add(sensors);
        sensors.get().findViewById(R.id.step_ok).performClick();
        return open(shadowOf(sensors.get()).getNextStartedActivity());
    }

    /** IndividualTests' "Temperature" entry starts the individual run. */
    ScrollingActivitySysInfoTemperature openIndividual() {
        ActivityController<IndividualTests> list = Robolectric.buildActivity(IndividualTests.class).setup();
        controllers.add(list);
        // The entry is found by its label anywhere in the window's view tree.
        button(list.get().getWindow().getDecorView(), "Temperature").performClick();
        return open(shadowOf(list.get()).getNextStartedActivity());
    }

    ScrollingActivitySysInfoTemperature open(Intent intent) {
        // Fails at once if the step before started some other screen.
        assertEquals(ScrollingActivitySysInfoTemperature.class.getName(), intent.getComponent().getClassName());
        ActivityController<ScrollingActivitySysInfoTemperature> c;
        // Holding CLOCK during setup keeps any worker started there from moving the fake clock
        // until setup has finished.
        synchronized (CLOCK) {
            c = Robolectric.buildActivity(ScrollingActivitySysInfoTemperature.class, intent).setup();
        }
        controllers.add(c);
        return a = c.get();
    }

    /**
     * The worker threads' SystemClock.sleep moves Robolectric's fake clock and takes this class's lock:
     * while the test holds it, the workers wait and the main looper (the UI timer) sees a still clock,
     * so it takes about one reading per second instead of spinning on.
     */
    static final Object CLOCK = ShadowPausedSystemClock.class;

    /** Runs the UI timer a second at a time, letting the workers on in between, until done (30 s at most). */
    void runUntil(BooleanSupplier done) throws Exception {
        // A real-time cap of 30 s, whatever the fake clock reads.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            synchronized (CLOCK) {
                // Advances the fake clock by one second and runs the UI tasks due, while the
                // workers are held back.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            // With CLOCK released, a short real pause lets the workers take their step.
            Thread.sleep(2);
        }
        // Checks once more, so a condition that only became true at the cap still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    void runUntilResult() throws Exception {
        // Slot 11 stays 0 until a verdict is stored; 1, 2 and 3 are the OK, NOK and Skip results.
        runUntil(() -> ScrollingActivityStart.testResults[11] != 0);
    }

    String text() {
        return ((TextView) a.findViewById(R.id.test_info)).getText().toString();
    }

    String row(int i) {
        // Joins the row's line1 and line2 values, as in "cpu: 50°C".
        return a.rows.get(i).get("line1") + ": " + a.rows.get(i).get("line2");
    }

    int rowColour(int i) {
        ListView lv = a.findViewById(R.id.list);
        // Builds row i's view through the adapter and reads the colour actually set on text2, not
        // a value in the data.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text2)).getCurrentTextColor();
    }

    int colour(int res) {
        return ContextCompat.getColor(a, res);
    }

    /**
     * Depth-first search that returns the first Button with exactly this label in child order, or
     * null if none matches.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    void click(String text) {
        button(a.getWindow().getDecorView(), text).performClick();
    }

    String nextScreen() {
        // Series runs move on to AutoTests once the verdict is stored.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void batteryVerdictForCoolHotAndOverheatedBattery() throws Exception {
        // {tenths °C, health, slot 11, verdict, note, battery row colour}
        Object[][] cases = {
                {250, BatteryManager.BATTERY_HEALTH_GOOD, 1, "All temperatures below 40°C ... OK", null, R.color.button_green},
                {450, BatteryManager.BATTERY_HEALTH_GOOD, 2, "Temperature above 40°C ... NOK", "Temperature above 40°C ... NOK", R.color.button_red},
                {350, BatteryManager.BATTERY_HEALTH_OVERHEAT, 2, "Battery health: Overheat ... NOK", "Battery health: Overheat", 0}};
        // Each case goes through the series path with its own battery reading and health.
        for (Object[] c : cases) {
            // @Before runs once per test method, so each case after the first needs its own reset.
            reset();
            battery((Integer) c[0], (Integer) c[1]);
            openFromSeries();
            runUntilResult();
            assertEquals(c[2], ScrollingActivityStart.testResults[11]);
            assertTrue(text(), text().startsWith((String) c[3]));
            assertEquals(c[4], ScrollingActivityStart.testNotes[11]);
            // The cast binds before the division, so 450 / 10 gives 45 and the expected row is
            // "Battery: 45.0°C"; this holds only because every case is a whole number of degrees.
            assertEquals("Battery: " + (Integer) c[0] / 10 + ".0°C", row(1));
            // Battery band: up to 30 °C green, 31-39 grey, 40 and above red
            assertEquals((Integer) c[5] == 0 ? 0xFFCCCCCC : colour((Integer) c[5]), rowColour(1));
            assertEquals(AutoTests.class.getName(), nextScreen());
        }
    }

    @Test
    public void thermalZonesAreListedColouredAndJudgedByTheirLimit() throws Exception {
        // Slot 0 has no name, so its 150 does not count against the limit, as the first check
        // below shows.
        DeviceUtils.temperatureSensors[0] = new DeviceUtils.TemperatureSensor();   // unnamed slot: not a sensor
        DeviceUtils.temperatureSensors[0].temperature = 150;
        DeviceUtils.temperatureSensors[1] = new DeviceUtils.TemperatureSensor();
        DeviceUtils.temperatureSensors[1].name = "cpu";
        DeviceUtils.temperatureSensors[1].temperature = 99;
        // The limit is strict: 99 at a limit of 99 passes, 100 fails, and the message names the
        // limit, the sensor and its reading.
        assertTrue(DeviceUtils.temperaturesWithinLimits(RuntimeEnvironment.getApplication(), 99));
        DeviceUtils.temperatureSensors[1].temperature = 100;
        assertFalse(DeviceUtils.temperaturesWithinLimits(RuntimeEnvironment.getApplication(), 99));
        assertEquals("Temperature above 99°C: cpu 100°C ... NOK", DeviceUtils.thermalFailureMessage);

        // 20 °C, inside the green battery band.
        battery(200, BatteryManager.BATTERY_HEALTH_GOOD);
        zone(0, "cpu", "50000");
        zone(1, "gpu", "75000");
        zone(2, "soc", "95000");
        // A negative reading gets no row: the five rows are the sources line, the battery, cpu,
        // gpu and soc.
        zone(3, "broken", "-5000");
        openIndividual();   // the individual run judges only after Start, so the readings can be looked at first
        runUntil(() -> a.rows.size() == 5);
        assertEquals("Battery: 20.0°C", row(1));
        assertEquals("cpu: 50°C", row(2));
        assertEquals("gpu: 75°C", row(3));
        assertEquals("soc: 95°C", row(4));
        // Battery up to 30 °C and sensors below 70 °C green, 70-89 orange, 90 and above red
        assertEquals(colour(R.color.button_green), rowColour(1));
        assertEquals(colour(R.color.button_green), rowColour(2));
        assertEquals(colour(R.color.button_orange), rowColour(3));
        assertEquals(colour(R.color.button_red), rowColour(4));

        // soc rises to 105 °C after the rows have been checked, so only the verdict after Start
        // sees it.
        zone(2, "soc", "105000");
        click("Start");
        // Start stays disabled while the run goes on, and is enabled again once the verdict is in.
        runUntil(() -> a.findViewById(R.id.startLoad).isEnabled());
        assertEquals("Temperature above 100°C ... NOK", text().split("\n")[0]);
        // In the individual run the result is stored only when a button is pressed: NOK stores 2
        // and the failure note.
        click("NOK");
        assertEquals(2, ScrollingActivityStart.testResults[11]);
        assertEquals("Temperature above 99°C: soc 105°C ... NOK", ScrollingActivityStart.testNotes[11]);
    }

    @Test
    public void aFailedZoneReadKeepsTheZoneAndTheVerdictStillComes() throws Exception {
        zone(0, "cpu", "45000");
        openFromSeries();
        runUntil(() -> a.rows.size() == 2 && row(1).equals("cpu: 45°C"));
        // The temp file now holds only a newline, so the read fails.
        zone(0, "cpu", "");
        // The tick count now; elapsedTicks grows by one for each UI timer reading.
        int ticks = a.elapsedTicks;
        runUntil(() -> a.elapsedTicks >= ticks + 2);   // the second reading from now was taken after the empty file
        // The failed read leaves the last good value in place rather than dropping the row.
        assertEquals("cpu: 45°C", row(1));
        zone(0, "cpu", "46000");
        runUntil(() -> row(1).equals("cpu: 46°C"));
        // 46 °C is within every limit, so the series verdict is OK.
        runUntilResult();
        assertEquals(1, ScrollingActivityStart.testResults[11]);
    }

    /** The load and poll threads alive now. */
    static Set<Thread> workers() {
        // A thread counts as a worker if any frame on its stack belongs to a nested or anonymous
        // class of the temperature screen, that is, a class name starting with the screen's name
        // plus "$".
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> java.util.Arrays.stream(e.getValue()).anyMatch(f ->
                f.getClassName().startsWith(ScrollingActivitySysInfoTemperature.class.getName() + "$"))).map(e -> e.getKey()).collect(Collectors.toSet());
    }

    @Test
    public void workersOfAnEarlierResumeEndAfterAQuickPauseAndResume() throws Exception {
        // A single zone, so the screen starts workers with something to read.
        zone(0, "cpu", "45000");
        openIndividual();   // no load yet: the load threads idle in their sleep
        runUntil(() -> a.rows.size() == 2);
        Set<Thread> earlier;
        synchronized (CLOCK) {   // the workers stay in their sleep while the screen pauses and resumes
            // Real time for the running workers to show up on their stacks before the snapshot.
            Thread.sleep(50);
            earlier = workers();
            // The pause and resume run while the workers cannot move, so the ones from the first
            // resume are still there when the new ones start.
            controllers.get(controllers.size() - 1).pause().resume();
        }
        // An empty snapshot would make the check below pass without testing anything.
        assertFalse(earlier.isEmpty());
        // Only the threads from before the pause have to end; those started by the resume may go
        // on.
        runUntil(() -> earlier.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void noReadableSourceShowsNoneAvailableThenSkips() throws Exception {
        // No zone folders and no battery broadcast, so there is nothing to read.
        openFromSeries();
        runUntilResult();
        // Result 3 is the Skip result, stored without any button being pressed.
        assertEquals(3, ScrollingActivityStart.testResults[11]);
        assertEquals("Temperature sources: none available", row(0));
        assertEquals("Skipping the test: ", row(1));
        // Start is hidden when there is nothing to read.
        assertEquals(View.GONE, a.findViewById(R.id.startLoad).getVisibility());
        assertEquals(AutoTests.class.getName(), nextScreen());
    }

    @Test
    public void individualRunWaitsForStartAndStopPausesTheVerdict() throws Exception {
        battery(450, BatteryManager.BATTERY_HEALTH_GOOD);
        openIndividual();
        // Opening the individual run first starts a permission request.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        String waiting = a.getString(R.string.stress_test_message);
        assertEquals(waiting, text());
        assertTrue(a.findViewById(R.id.startLoad).isEnabled());
        assertFalse(a.findViewById(R.id.stopLoad).isEnabled());
        // Readings come in but the waiting message stays, since nothing is judged before Start.
        runUntil(() -> a.rows.size() > 1);
        assertEquals(waiting, text());

        click("Start");
        // Start replaces the message with the running text and swaps which of Start and Stop is
        // enabled.
        assertEquals("1 test started ...\nTests running on CPUs…", text());
        assertFalse(a.findViewById(R.id.startLoad).isEnabled());
        assertTrue(a.findViewById(R.id.stopLoad).isEnabled());
        click("Stop");
        // Stop clears the message and gives Start back, while readings go on, as the 46.0°C row
        // below shows.
        assertEquals("", text());
        assertTrue(a.findViewById(R.id.startLoad).isEnabled());
        assertFalse(a.findViewById(R.id.stopLoad).isEnabled());
        battery(460, BatteryManager.BATTERY_HEALTH_GOOD);
        runUntil(() -> a.rows.size() > 1 && row(1).equals("Battery: 46.0°C"));
        assertEquals("", text());

        click("Start");
        runUntil(() -> a.findViewById(R.id.startLoad).isEnabled());
        // 46 °C is above 40, so the verdict is NOK and "Tests stopped" follows it.
        assertEquals("Temperature above 40°C ... NOK\nTests stopped", text());
        // Showing the verdict stores nothing and keeps the screen open; only the OK, NOK and Skip
        // buttons do that.
        assertEquals(0, ScrollingActivityStart.testResults[11]);
        assertFalse(a.isFinishing());
    }

    @Test
    public void okNokAndSkipButtonsStoreTheResult() throws Exception {
        // Button i stores result i + 1: OK 1, NOK 2, Skip 3.
        String[] buttons = {"OK", "NOK", "Skip"};
        for (int i = 0; i < 3; i++) {
            reset();
            // A note left over from before, to show that these buttons never overwrite it.
            ScrollingActivityStart.testNotes[11] = "earlier";
            battery(250, BatteryManager.BATTERY_HEALTH_GOOD);
            openIndividual();
            // One second of the UI timer before the press, with the workers held back.
            synchronized (CLOCK) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            click(buttons[i]);
            assertEquals(i + 1, ScrollingActivityStart.testResults[11]);
            assertEquals("earlier", ScrollingActivityStart.testNotes[11]);
            assertTrue(a.isFinishing());   // an individual run ends with finish()
        }
    }
}
