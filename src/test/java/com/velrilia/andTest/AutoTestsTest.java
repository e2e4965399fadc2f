/*
 * Robolectric tests that drive the automatic test series from slot 12 through the CPU, memory,
 * storage and battery stages, and check the results each stage leaves in ScrollingActivityStart's
 * static arrays. setUp puts that shared static state, the fake battery broadcast and the fake
 * storage into the quick level, and tearDown undoes it, because statics outlive a single test.
 * Activities start through start(), which records their controllers so tearDown can pause them and
 * stop the workers. Each test polls with await() while idling the main looper, and uses clock() to
 * push the run past a stage's end once that stage has done some work.
 */
package com.velrilia.andTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AutoTests times its stages with System.currentTimeMillis() from startTime (wall clock; the workers'
 * SystemClock.sleep only moves Robolectric's fake clock). Once a stage has done some work, a test sets
 * the run's clock to the stage's end by moving startTime back, so the quick level runs in seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTestsTest {
    /**
     * Every activity built by start() is kept here, so tearDown can pause all of them, including
     * earlier ones a test did not pause itself.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<?>> controllers = new ArrayList<>();
    ScrollingActivityStart startScreen;

    @Before
    public void setUp() {
        // The static flags and slot arrays of ScrollingActivityStart carry over between tests in
        // the same JVM, so each test starts from no purchase and the quick level 0.
        ScrollingActivityStart.removeAdsPurchased = false;
        ScrollingActivityStart.resetTestState();
        ScrollingActivityStart.testLevel = 0;
        ScrollingActivityStart.testEnabled[12] = true;
        ScrollingActivityStart.useCelsius = true; // temperatures in °C
        // Two CPU workers, which is why the tests wait on integerOps[0], integerOps[1] and the
        // matching floatOps entries.
        DeviceUtils.cpuCount = 2;
        battery(50, 300, BatteryManager.BATTERY_HEALTH_GOOD);
        storage(8 * 1024 * 1024); // 32 GiB free of 64 GiB
    }

    @After
    public void tearDown() {
        // Pausing here stops workers that a test left running, so they cannot write into the next
        // test's static state.
        for (ActivityController<?> c : controllers) c.pause(); // stops the workers (running = false)
        ScrollingActivityStart.removeAdsPurchased = false;
        ScrollingActivityStart.testEnabled[12] = false;
        ScrollingActivityStart.testLevel = 1;
        // Put back the statics that setUp changed, so that other test classes see the same values.
        DeviceUtils.cpuCount = -99999;
    }

    void battery(int level, int tenthsC, int health) {
        // A sticky broadcast is kept by the system, so a later registration for
        // ACTION_BATTERY_CHANGED gets the newest one. With scale 100 the level reads as a
        // percentage, and the temperature is in tenths of a degree, so 300 is 30.0 °C. Plugged 0
        // means not charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC)
                .putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    void storage(int freeBlocks) { // blocks of 4 KiB
        // The total is fixed at 16 Mi blocks of 4 KiB, which is 64 GiB, and the free and available
        // counts are both set to freeBlocks, so storage(1000) leaves about 4 MB.
        ShadowStatFs.registerStats(app.getFilesDir(), 16 * 1024 * 1024, freeBlocks, freeBlocks);
    }

    <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() takes the activity through create and resume, which per tearDown's comment
        // starts the workers, so the run is already going when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The series hands on to slot 12. */
    AutoTests series() {
        // One start screen serves each test, so a test that calls series() several times, such as
        // the battery cases, builds every run's intent from the same screen.
        if (startScreen == null) startScreen = start(ScrollingActivityStart.class, null);
        return start(AutoTests.class, ScrollingActivityStart.createTestIntent(startScreen, 12));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The 60 s limit is on the wall clock. Idling the main looper lets posted UI updates and
        // the launch of the results screen happen, and the short sleep gives the worker threads
        // time to run.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("run stalled", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    static void clock(AutoTests a, int seconds) {
        // Moving startTime back makes the elapsed time equal seconds at once. For example,
        // clock(a, 20) makes now minus startTime about 20000 ms, which is the integer stage's end.
        a.startTime = System.currentTimeMillis() - seconds * 1000L;
    }

    /** Quick level: integer to 20 s, floating point to 40 s, memory to 50 s. */
    static void runCpuAndMemory(AutoTests a) throws InterruptedException {
        // Each stage must count at least one operation on both workers before the clock jumps,
        // otherwise its totals could be zero when it ends.
        await(() -> a.integerOps[0] > 0 && a.integerOps[1] > 0);
        clock(a, 20);
        await(() -> a.floatOps[0] > 0 && a.floatOps[1] > 0);
        clock(a, 40);
        await(() -> a.memoryRead > 0);
        clock(a, 50);
    }

    static void assertResults(int... results) {
        // results[0] is checked against slot 12, so assertResults(1, 1, 1, 1, 2) covers slots 12
        // to 16.
        for (int i = 0; i < results.length; i++) assertEquals("slot " + (12 + i), results[i], ScrollingActivityStart.testResults[12 + i]);
    }

    @Test
    public void quickRunPassesEveryStageAndOpensResults() throws Exception {
        AutoTests a = series();
        runCpuAndMemory(a);
        await(() -> a.storageRead > 0);
        // Dropping the level from 50 to 46 makes the run measure 4 %, which the note in slot 16
        // reports.
        battery(46, 300, BatteryManager.BATTERY_HEALTH_GOOD); // 4 % used: more than level 0 allows
        clock(a, 111); // level 0 writes no further file after 110 s
        await(() -> !a.running);

        // After the last stage the series opens the results screen.
        assertEquals(ScrollingActivityResults.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertResults(1, 1, 1, 1, 2);
        assertEquals("Battery usage: 4%", ScrollingActivityStart.testNotes[16]);
        // the operation counts of both workers together
        assertEquals(a.integerOps[0] + a.integerOps[1], ScrollingActivityStart.testTimes[12]);
        assertEquals(a.floatOps[0] + a.floatOps[1], ScrollingActivityStart.testTimes[13]);
        for (int slot = 12; slot <= 15; slot++) {
            assertTrue("operations " + slot, ScrollingActivityStart.testTimes[slot] > 0);
            assertEquals("", ScrollingActivityStart.testNotes[slot]);
        }
        // The run's temporary files, prefixed andTest_tdf_, must all be deleted by the time it
        // ends.
        for (String name : app.getFilesDir().list()) assertFalse(name, name.startsWith("andTest_tdf_"));
    }

    /** The drawer's Settings entry (position 3) opens the configuration. */
    ScrollingActivityConfiguration settings() {
        ((ListView) startScreen.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        return start(ScrollingActivityConfiguration.class, shadowOf(startScreen).getNextStartedActivity());
    }

    @Test
    public void settingsOfferTheLevelAfterThePurchaseAndStressRunsLonger() throws Exception {
        // Overrides setUp's level 0, because the level choice should stay hidden and leave level 1
        // in place until the purchase.
        ScrollingActivityStart.testLevel = 1;
        startScreen = start(ScrollingActivityStart.class, null);
        assertEquals(View.GONE, settings().findViewById(R.id.config_level).getVisibility());
        assertEquals(1, ScrollingActivityStart.testLevel);

        // The purchase JSON names the removeads product with purchaseState 0 and acknowledged
        // true, and handlePurchase applies it to the static purchase state.
        ScrollingActivityStart.handlePurchase(new Purchase(
                "{\"productId\":\"removeads\",\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"t\"}", "sig"));
        ScrollingActivityConfiguration config = settings();
        assertEquals(View.VISIBLE, config.findViewById(R.id.config_level).getVisibility());
        Spinner level = config.findViewById(R.id.config_level_spinner);
        assertEquals("Standard", level.getSelectedItem());
        // A spinner change reaches testLevel only after the main looper runs, hence the idle call
        // before the check.
        level.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ScrollingActivityStart.testLevel);

        config.findViewById(R.id.config_start).performClick();
        AutoTests a = start(AutoTests.class, shadowOf(config).getNextStartedActivity());
        // Level 2 runs the series for 180 s.
        assertEquals(180, a.testDuration);
    }

    @Test
    public void lowHotOrOverheatedBatteryStopsTheRun() {
        // Each row holds the battery level, the temperature in tenths of °C, the health value and
        // the expected note for slot 16. Here 390 is 39.0 °C, which the message quotes.
        Object[][] cases = {
                {5, 300, BatteryManager.BATTERY_HEALTH_GOOD, app.getString(R.string.battery_level_low_so_the_tests_are_being_skipped)},
                {50, 390, BatteryManager.BATTERY_HEALTH_GOOD, "Battery temperature high (39.0°C). Tests skipped."},
                {50, 300, BatteryManager.BATTERY_HEALTH_OVERHEAT, "Battery health: Overheat"}};
        for (Object[] c : cases) {
            battery((Integer) c[0], (Integer) c[1], (Integer) c[2]);
            AutoTests a = series();
            // The battery check ends the run before any stage starts, so one pass of the looper is
            // enough to reach the results screen.
            ShadowLooper.idleMainLooper();

            assertFalse(a.running);
            assertEquals(ScrollingActivityResults.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // Slots 12 to 15 get 3 and the battery slot gets 2, the same for low charge, heat and
            // overheat.
            assertResults(3, 3, 3, 3, 2);
            assertEquals(c[3], ScrollingActivityStart.testNotes[16]);
        }
    }

    @Test
    public void skipJudgesTheStagesStarted() throws Exception {
        AutoTests a = series();
        await(() -> a.integerOps[0] > 0 && a.integerOps[1] > 0);
        clock(a, 20);
        // The skip is pressed only after clock(a, 20) has passed the integer stage and both worker
        // states have reached 1.
        await(() -> a.testStates[0] == 1 && a.testStates[1] == 1);
        a.findViewById(R.id.skipautotests).performClick();

        assertFalse(a.running);
        assertEquals(ScrollingActivityResults.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Only the stage that started, slot 12, gets 1, and every later slot gets 3.
        assertResults(1, 3, 3, 3, 3);
    }

    /**
     * Checks that running short of storage in one run does not carry into the next run of the same
     * activity.
     */
    @Test
    public void aRunAfterStorageRanLowWritesAgain() throws Exception {
        AutoTests a = series();
        runCpuAndMemory(a);
        await(() -> a.storageWritten > 0);
        // The stage has begun writing when free space drops to about 4 MB, so the low-space case
        // happens while it writes.
        storage(1000); // free space falls under the reserve while the stage writes
        await(() -> a.testStates[0] >= 4); // the storage stage has ended
        ActivityController<?> controller = controllers.get(controllers.size() - 1);
        controller.pause();
        // Free space is restored only after every worker has exited, so no worker of the old run
        // sees it.
        await(() -> a.activeWorkers <= 0);
        storage(8 * 1024 * 1024);
        // Resuming starts a fresh run in the same AutoTests instance, whose counters
        // runCpuAndMemory waits on again.
        controller.resume(); // a new run
        runCpuAndMemory(a);
        await(() -> a.storageRead > 0 || a.testStates[0] >= 4);
        assertTrue(a.storageRead > 0);
    }

    @Test
    public void lowStorageFailsTheStorageStageOfAnIndividualRun() throws Exception {
        // 1000 blocks of 4 KiB come to 4,096,000 bytes.
        storage(1000); // 4 MB free: under the 0.6 GB reserve
        start(ScrollingActivityStart.class, null); // loads the test names
        IndividualTests list = start(IndividualTests.class, null);
        LinearLayout buttons = list.findViewById(R.id.individual_list);
        // The last button in the individual list starts its own AutoTests run, which still goes
        // through the CPU and memory stages first.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        AutoTests a = start(AutoTests.class, shadowOf(list).getNextStartedActivity());
        runCpuAndMemory(a);
        await(() -> !a.running);

        // An individual run opens no results screen and shows its summary in AutoTests.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Storage in slot 15 gets 2 with the storage error note and 0 operations, and slot 16 gets
        // 3.
        assertResults(1, 1, 1, 2, 3);
        String note = app.getString(R.string.auto_error_insufficient_available_storage);
        assertEquals(note, ScrollingActivityStart.testNotes[15]);
        assertEquals(0, ScrollingActivityStart.testTimes[15]);
        assertTrue(((TextView) a.findViewById(R.id.test_results_summary)).getText().toString()
                .contains(ScrollingActivityStart.testNames[15] + ": " + note));
    }
}
