/*
 * Robolectric tests of the system monitor screen, opened from the start screen's button1. Each
 * test sets Robolectric shadows for memory, StatFs, the battery broadcast, Wi-Fi and telephony, or
 * writes worker fields directly, then calls tick(). tick waits for the storage worker, stops all
 * workers, injects values while nothing can overwrite them, and runs the UI tasks once before
 * pausing. The checks cover heading texts, progress values and tint colours. Two tests call code
 * directly instead: DeviceUtils.computeCpuLoads, and the monitor's private colour rules through
 * reflection. A test that ticks again calls controller.resume() to restart the workers first.
 */
package com.velrilia.andTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.*;
import android.view.View;
import android.widget.ProgressBar;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * The warning tint that the bars and colour rules are compared with, between green and red.
     */
    static final int ORANGE = 0xFFFF5C14;
    Context app = RuntimeEnvironment.getApplication();
    ActivityController<ScrollingActivityMonitor> controller;

    /**
     * liteMode is a private static field of DeviceUtils, so it is set through reflection. The
     * setting stays until something sets it again, which is why reset() puts it back before every
     * test.
     */
    static void liteMode(boolean lite) throws Exception {
        Field f = DeviceUtils.class.getDeclaredField("liteMode");
        f.setAccessible(true);
        f.set(null, lite);
    }

    @Before
    public void reset() throws Exception {
        ScrollingActivityStart.removeAdsPurchased = false;
        liteMode(false); // /proc/stat readable, as on this host
        // These monitor statics outlive any one activity, so the location and cell-info logic
        // starts fresh in every test.
        ScrollingActivityMonitor.locationCheckCount = 0;
        ScrollingActivityMonitor.lastCellInfoTime = 0;
        ScrollingActivityMonitor.cellSignalFound = false;
        ScrollingActivityMonitor.cellUpdateSkipped = false;
    }

    @After
    public void stop() {
        ScrollingActivityStart.removeAdsPurchased = false;
        DeviceUtils.cpuCount = -99999;
        // Only an activity still marked running is paused here, so an activity that tick or a
        // finish already stopped is not paused a second time.
        if (controller != null && controller.get().running) controller.pause();
    }

    static void buy() throws Exception {
        ScrollingActivityStart.handlePurchase(new Purchase(
                "{\"productId\":\"removeads\",\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"t\"}", "sig"));
    }

    /** Start's button1 opens the monitor, created and resumed: running, worker threads started. */
    ScrollingActivityMonitor open() {
        // A fresh start screen each time, so the monitor is built from the intent that button1
        // actually sends.
        ScrollingActivityStart start = Robolectric.buildActivity(ScrollingActivityStart.class).setup().get();
        start.findViewById(R.id.button1).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        // The same steps setup() takes, up to resume, which starts the worker threads.
        controller = Robolectric.buildActivity(ScrollingActivityMonitor.class, intent).create().start().postCreate(null).resume();
        return controller.get();
    }

    static boolean workersAlive() {
        // A worker counts as alive while any other thread has a stack frame in a nested class of
        // ScrollingActivityMonitor, whose names start with the outer name plus "$".
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(ScrollingActivityMonitor.class.getName() + "$")));
    }

    /** The storage worker publishes, the workers stop, the UI tasks run once (updateTask, cpuTask at 2 s), then pause. */
    void tick(ScrollingActivityMonitor m, Runnable beforeUi) throws InterruptedException {
        // One 5 s wall-clock budget covers both waits, so a worker that never publishes or never
        // exits delays the test but does not hang it.
        long end = System.currentTimeMillis() + 5000;
        while (!m.storageDataReady && System.currentTimeMillis() < end) Thread.sleep(10);
        // Clearing running ends the worker loops. Waiting for them to exit means the values
        // beforeUi writes cannot be overwritten by a worker.
        m.running = false;
        while (workersAlive() && System.currentTimeMillis() < end) Thread.sleep(10);
        if (beforeUi != null) beforeUi.run();
        // running is set again so the UI tasks run their bodies instead of stopping at once.
        m.running = true;
        // Robolectric's clock moves only when told to, so moving it 2 s makes the delayed tasks
        // due, cpuTask among them.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ShadowLooper.idleMainLooper();
        controller.pause();
        // After the pause, another 2 s lets the posted tasks run again, see the paused state and
        // end instead of posting again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ShadowLooper.idleMainLooper(); // the paused tasks end
    }

    static String text(ScrollingActivityMonitor m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    static int textColor(ScrollingActivityMonitor m, int id) {
        return ((TextView) m.findViewById(id)).getCurrentTextColor();
    }

    static ProgressBar bar(ScrollingActivityMonitor m, int id) {
        return m.findViewById(id);
    }

    static int tint(ScrollingActivityMonitor m, int id) {
        return bar(m, id).getProgressTintList().getDefaultColor();
    }

    /**
     * All five slots are replaced, and those past usages.length stay blank, so no process from an
     * earlier tick remains.
     */
    static void processes(ScrollingActivityMonitor m, int... usages) {
        for (int i = 0; i < 5; i++) {
            m.processInfos[i] = new ProcessInfo();
            if (i < usages.length) {
                m.processInfos[i].name = "p" + i;
                m.processInfos[i].label = "com.app" + i;
                m.processInfos[i].cpuUsage = usages[i];
            }
        }
    }

    @Test
    public void cpuRowAndDetailsShowTheLoadsAndBusyProcesses() throws Exception {
        buy();
        ScrollingActivityMonitor m = open();
        m.findViewById(R.id.cpu_actions).performClick();
        // Index 0 is the total that the heading and bar show (62), and the later entries are the
        // cores listed in the details (40, 84).
        Runnable loads = () -> {
            m.cpuLoads = new int[]{62, 40, 84};
            m.cpuLoadTotal = 62;
            m.cpuDataReady = true;
        };
        tick(m, () -> {
            loads.run();
            // Usages 35, 9 and 10 list com.app0 and com.app2, so 10 % counts as high and 9 % does
            // not.
            processes(m, 35, 9, 10);
        });
        assertEquals("CPU 62 %", text(m, R.id.overview_heading1));
        assertEquals(62, bar(m, R.id.progressBar1).getProgress());
        assertEquals(ORANGE, tint(m, R.id.progressBar1));
        assertEquals(View.VISIBLE, m.findViewById(R.id.CPUdetails).getVisibility());
        assertEquals("CPU cores: 40%, 84%\nProcesses with high CPU usage:\n- com.app0\n- com.app2\n", text(m, R.id.CPUdetails));

        // Resume restarts the workers for a second tick, and with usages 9 and 2 no process
        // reaches 10 %, so the details show the no-busy-process line.
        controller.resume();
        tick(m, () -> {
            loads.run();
            processes(m, 9, 2);
        });
        assertEquals("CPU cores: 40%, 84%\nNo process uses 10 percent of the CPU or more.", text(m, R.id.CPUdetails));
    }

    /** The clock worker's hand-over as cpuTask reads it: unsupported, or MHz per core (0 stopped, -99999 unknown). */
    static void clocks(ScrollingActivityMonitor m, boolean unsupported) {
        // Three cores give three clock rows, which is why group 3 stays hidden. Core 1 keeps the 0
        // from the new array and reads "stopped", and core 2's -99999 reads "unknown".
        DeviceUtils.cpuCount = 3;
        m.cpuFreqStarted = true;
        m.cpuFreqScanned = false;
        m.cpuFreqUnsupported = unsupported;
        m.cpuModelName = "Test SoC";
        m.cpuMaxFreqs = new int[16];
        m.cpuMaxFreqs[0] = 2400;
        m.cpuCurrentFreqs = new int[16];
        m.cpuCurrentFreqs[0] = 1804;
        m.cpuCurrentFreqs[2] = -99999;
        Arrays.fill(m.cpuLastFreqs, -1);
        // With unsupported set, no frequency data is marked ready and cpuTask shows only the
        // unknown line.
        m.cpuFreqDataReady = !unsupported;
    }

    @Test
    public void withoutProcStatTheCpuRowGivesWayToClockRows() throws Exception {
        // Lite mode makes the CPU percentage row give way to the clock-frequency rows.
        liteMode(true);
        ScrollingActivityMonitor m = open();
        tick(m, () -> clocks(m, true));
        assertEquals(View.GONE, m.findViewById(R.id.overview_heading1).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.overview_cpu_freq).getVisibility());
        assertEquals("CPU clock frequency: unknown", text(m, R.id.overview_cpu_freq));

        controller.resume();
        tick(m, () -> clocks(m, false));
        assertEquals("Test SoC", text(m, R.id.overview_cpu_freq));
        assertEquals("CPU 0: 1804 MHz", text(m, R.id.cpu_freq_text0));
        // The clock bar's progress is the current MHz, 1804.
        assertEquals(1804, bar(m, R.id.cpu_freq0).getProgress());
        assertEquals("CPU 1: stopped", text(m, R.id.cpu_freq_text1));
        assertEquals("CPU 2: unknown", text(m, R.id.cpu_freq_text2));
        assertEquals(View.GONE, m.findViewById(R.id.cpu_freq_group3).getVisibility());
    }

    @Test
    public void memoryAndStorageRowsShowActivityManagerAndStatFs() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 4096 MiB in total with 512 MiB available gives 3584 MB used, which is 87.5 % and shows
        // as 88. That value lies in the memory rule's orange band, between 75 green and 91 red.
        mi.totalMem = 4096L << 20;
        mi.availMem = 512L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // 4 Mi blocks of 4 KB make 16 GB and 256 Ki free blocks make 1 GB, so 15 GB is used. That
        // is 93.75 %, shown as 94, which is red because the storage rule turns red from 91. The
        // cleanup hint appears too.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4 << 20, 1 << 18, 1 << 18); // 4 KB blocks: 16 GB, 1 GB free
        ScrollingActivityMonitor m = open();
        tick(m, null);
        assertEquals("Memory 3584.0 MB / 4096.0 MB", text(m, R.id.overview_heading2));
        assertEquals(88, bar(m, R.id.progressBar2).getProgress());
        assertEquals(ORANGE, tint(m, R.id.progressBar2));
        assertEquals("Storage 15.0 GB / 16.0 GB", text(m, R.id.overview_heading3));
        assertEquals(94, bar(m, R.id.progressBar3).getProgress());
        assertEquals(Color.RED, tint(m, R.id.progressBar3));
        assertEquals(View.VISIBLE, m.findViewById(R.id.overview_heading3_cache).getVisibility());
        assertEquals(m.getString(R.string.storage_cleanup_new), text(m, R.id.overview_heading3_cache));
        // The external-storage group stays hidden in this setup.
        assertEquals(View.GONE, m.findViewById(R.id.group_storage_ext).getVisibility());
    }

    @Test
    public void batteryRowShowsTheBatteryBroadcast() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 18)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        ScrollingActivityMonitor m = open();
        tick(m, null);
        // Level 18 with health good lies in the orange band of the charge rule, 10 to 24.
        assertEquals("18.0% [Discharging] [Health: Good]", text(m, R.id.overview_heading5));
        assertEquals(18, bar(m, R.id.progressBar5).getProgress());
        assertEquals(ORANGE, tint(m, R.id.progressBar5));
    }

    void wifi(boolean connected) {
        // The network info's connected flag and state both follow the argument, so the monitor
        // sees Wi-Fi as up or down as a whole.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void wifiRowShowsTheConnection() throws Exception {
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        wifi(true);
        ScrollingActivityMonitor m = open();
        tick(m, null);
        assertEquals("HomeNet", text(m, R.id.overview_heading7));
        // RSSI -60 dBm is rated Great and tints the bar green.
        assertEquals("Signal: Great (-60 dBm)", text(m, R.id.overview_heading7_2));
        assertEquals(Color.GREEN, tint(m, R.id.progressBar7));

        wifi(false);
        // A new monitor replaces the controller. The first one was already paused by tick.
        m = open();
        tick(m, null);
        // When disconnected, the last SSID stays but gets a red suffix, the signal line empties
        // and the bar turns grey.
        assertEquals("HomeNet [not connected]", text(m, R.id.overview_heading7));
        assertEquals(Color.RED, textColor(m, R.id.overview_heading7));
        assertEquals("", text(m, R.id.overview_heading7_2));
        assertEquals(Color.LTGRAY, tint(m, R.id.progressBar7));
    }

    TelephonyManager phone(boolean location) {
        // The telephony feature and a ready SIM make the SIM and cellular rows appear. The SIM and
        // network operator codes differ, 25701 and 25702, and the cell test matches against them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperatorName("Velcom");
        shadowOf(tm).setSimCountryIso("by");
        shadowOf(tm).setSimOperator("25701");
        shadowOf(tm).setNetworkOperatorName("MTS");
        shadowOf(tm).setNetworkOperator("25702");
        if (location) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return tm;
    }

    static SubscriptionInfo sim(int id, String carrier) {
        // The slot index is id minus 1, so ids 1 and 2 sit in slots 0 and 1.
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1)
                .setCarrierName(carrier).setCountryIso("by").buildSubscriptionInfo();
    }

    @Test
    public void simRowShowsTheSimsAndNetworks() throws Exception {
        TelephonyManager tm = phone(false);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ScrollingActivityMonitor m = open();
        tick(m, null);
        // The SIM line shows its name, its country upper-cased and its operator code, and the
        // network line shows the network and SIM names. Airplane mode is reported while the
        // setting is 1.
        assertEquals("SIM: Velcom (BY), 25701\nNetwork: MTS, Velcom\nAirplane mode is on", text(m, R.id.overview_heading60_sims));
        assertEquals("Location permission not granted", text(m, R.id.overview_heading6));

        // With READ_PHONE_STATE and two active subscriptions, each with its own TelephonyManager,
        // the row switches to the dual-SIM form, one name per subscription.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(sim(1, "A1"), sim(2, "life:)"));
        String[] networks = {"MTS", "life:)"};
        for (int id = 1; id <= 2; id++) {
            TelephonyManager sub = Shadow.newInstanceOf(TelephonyManager.class);
            shadowOf(sub).setNetworkOperatorName(networks[id - 1]);
            shadowOf(tm).setTelephonyManagerForSubscriptionId(id, sub);
        }
        m = open();
        tick(m, null);
        assertEquals("Dual SIM: A1 (BY) | life:) (BY)\nMTS | life:)\nAirplane mode is on", text(m, R.id.overview_heading60_sims));
    }

    static CellSignalStrengthLte lte(int rsrp) {
        return CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRssi(-70).build();
    }

    @Test
    public void cellRowsShowSignalStrengthThenCellInfo() throws Exception {
        phone(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ScrollingActivityMonitor m = open();
        TelephonyManager tm = (TelephonyManager) m.getSystemService(Context.TELEPHONY_SERVICE);
        // A single LTE strength of -100 dBm is rated Good, with progress 41 and a green tint.
        SignalStrength ss = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(lte(-100))).build();
        shadowOf(tm).setSignalStrength(ss);
        tick(m, null);
        assertEquals("Cellular: LTE (4G)", text(m, R.id.overview_heading6));
        assertEquals("Signal: Good (-100 dBm)", text(m, R.id.overview_heading6_2));
        assertEquals(41, bar(m, R.id.progressBar6).getProgress());
        assertEquals(Color.GREEN, tint(m, R.id.progressBar6));

        // after a first pass a signal asks for the cell list: two registered cells, operators by MCC/MNC
        shadowOf(tm).setCallbackCellInfos(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(lte(-120)).setCellIdentity(
                        CellIdentityLteBuilder.newBuilder().setMcc("257").setMnc("02").setCi(1234).setShortOperatorName("").build()).build(),
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build())
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("257").setMnc("01").setCid(77).setOperatorAlphaShort("").build()).build()));
        // The signal is sent again after each resume so the monitor, resumed with new listeners,
        // gets a fresh update that leads it to ask for the cell list.
        controller.resume();
        shadowOf(tm).setSignalStrength(ss);
        tick(m, null);
        assertEquals("Cell towers detected: 2 (registered: 2)", text(m, R.id.overview_heading60));
        // Both cells have empty operator names. The LTE cell's 257/02 equals the network operator
        // 25702 and shows as MTS, while the GSM cell's 257/01 shows as raw codes.
        assertEquals("Cellular: MTS, LTE (4G)", text(m, R.id.overview_heading6));
        assertEquals("Signal: Poor (-120 dBm)", text(m, R.id.overview_heading6_2));
        assertEquals(ORANGE, tint(m, R.id.progressBar6));
        assertEquals(View.VISIBLE, m.findViewById(R.id.cellular_group2).getVisibility());
        // The second registered cell fills the second group, where -75 dBm GSM is rated Great with
        // progress 61.
        assertEquals("Cellular: 257 01, GSM (2G)", text(m, R.id.overview_heading62));
        assertEquals("Signal: Great (-75 dBm)", text(m, R.id.overview_heading6_22));
        assertEquals(61, bar(m, R.id.progressBar62).getProgress());
        assertEquals(Color.GREEN, tint(m, R.id.progressBar62));

        // one tower, not registered: cell 1 turns red, only cell 2's text is greyed (Monitor 644)
        shadowOf(tm).setCallbackCellInfos(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setRegistered(false).setCellSignalStrength(lte(-100)).build()));
        controller.resume();
        shadowOf(tm).setSignalStrength(ss);
        tick(m, null);
        assertEquals("Signal: not registered with a cell", text(m, R.id.overview_heading6));
        assertEquals(Color.RED, textColor(m, R.id.overview_heading6));
        assertEquals(Color.LTGRAY, textColor(m, R.id.overview_heading62));

        // a registered cell without a dBm hides the bar; a later one with a dBm shows it again
        CellIdentityLte id = CellIdentityLteBuilder.newBuilder().setMcc("257").setMnc("02").setCi(1234).setShortOperatorName("").build();
        // The first cell reports CellInfo.UNAVAILABLE as its RSRP, and the second has a real value
        // with the same identity, to check that the bar comes back.
        CellInfo[] cells = {CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(lte(CellInfo.UNAVAILABLE)).setCellIdentity(id).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(lte(-100)).setCellIdentity(id).build()};
        String[] signal = {"Signal: unknown", "Signal: Good (-100 dBm)"};
        int[] visibility = {View.GONE, View.VISIBLE};
        for (int i = 0; i < 2; i++) {
            shadowOf(tm).setCallbackCellInfos(Collections.singletonList(cells[i]));
            controller.resume();
            shadowOf(tm).setSignalStrength(ss);
            tick(m, null);
            assertEquals(signal[i], text(m, R.id.overview_heading6_2));
            assertEquals(visibility[i], bar(m, R.id.progressBar6).getVisibility());
        }
    }

    static CpuTimes times(long total, long idle) {
        CpuTimes t = new CpuTimes();
        t.total = total;
        t.idle = idle;
        return t;
    }

    @Test
    public void cpuLoadFromTwoProcStatSamples() {
        // Index 0 is the whole CPU, then one entry per core. Whole: 400 ticks elapsed and 100 idle
        // gives 75 %. Core 1: 200 and 20 gives 90 %. Core 2: 200 and 80 gives 60 %.
        CpuTimes[] before = {times(1000, 600), times(500, 300), times(500, 300)};
        CpuTimes[] now = {times(1400, 700), times(700, 320), times(700, 380)};
        assertArrayEquals(new int[]{75, 90, 60}, DeviceUtils.computeCpuLoads(2, now, before));
        // Identical samples give 0 rather than failing on a zero interval, and a missing earlier
        // sample gives null.
        assertArrayEquals(new int[]{0, 0, 0}, DeviceUtils.computeCpuLoads(2, before, before));
        assertNull(DeviceUtils.computeCpuLoads(2, now, null));
    }

    static int color(Object m, String rule, int... args) throws Exception {
        // The private rule is looked up by its name with one int parameter per argument, and the
        // ints are boxed so invoke can take them.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, int.class);
        Method method = ScrollingActivityMonitor.class.getDeclaredMethod(rule, types);
        method.setAccessible(true);
        return (Integer) method.invoke(m, Arrays.stream(args).boxed().toArray());
    }

    @Test
    public void colourThresholds() throws Exception {
        // The activity is only constructed, not created, which is enough for the rules to be
        // called directly.
        ScrollingActivityMonitor m = Robolectric.buildActivity(ScrollingActivityMonitor.class).get();
        // Each row is a level, a second value and the colour expected: 25 or more is green, 10 to
        // 24 orange and below 10 red. A second value of 3 or 7 gives red and 0 gives grey,
        // whatever the level.
        int[][] charge = {{25, 1, Color.GREEN}, {24, 2, ORANGE}, {10, 2, ORANGE}, {9, 1, Color.RED}, {90, 3, Color.RED}, {90, 7, Color.RED}, {90, 0, Color.LTGRAY}};
        for (int[] c : charge) assertEquals(c[2], color(m, "chargeLevelColor", c[0], c[1]));
        // Each column probes one rule at the points shown: memory 75, 90 and 91; storage 80, 81
        // and 91; CPU load 60, 80 and 81.
        int[] green = {75, 80, 60}, orange = {90, 81, 80}, red = {91, 91, 81};
        String[] rules = {"memoryPercentColor", "storagePercentColor", "loadPercentColor"};
        for (int i = 0; i < 3; i++) {
            assertEquals(rules[i], Color.GREEN, color(m, rules[i], green[i]));
            assertEquals(rules[i], ORANGE, color(m, rules[i], orange[i]));
            assertEquals(rules[i], Color.RED, color(m, rules[i], red[i]));
        }
        buy(); // the bought app warns earlier on CPU load
        assertEquals(Color.GREEN, color(m, "loadPercentColor", 50));
        assertEquals(ORANGE, color(m, "loadPercentColor", 51));
        assertEquals(Color.RED, color(m, "loadPercentColor", 76));
    }

    @Test
    public void actionIconsOpenSettingsBackFinishesMenuOpensAbout() throws Exception {
        // The purchase is made before opening, because the icons are expected to be visible here.
        buy();
        ScrollingActivityMonitor m = open();
        int[] icons = {R.id.memory_actions, R.id.storage_actions, R.id.storage_ext_actions, R.id.battery_actions, R.id.cellular_actions, R.id.wifi_actions};
        String[] actions = {Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, StorageManager.ACTION_MANAGE_STORAGE, Settings.ACTION_MEMORY_CARD_SETTINGS,
                Intent.ACTION_POWER_USAGE_SUMMARY, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_WIFI_SETTINGS};
        // Each icon's click must start the matching system settings action, in the order given by
        // the two arrays.
        for (int i = 0; i < icons.length; i++) {
            assertEquals(View.VISIBLE, m.findViewById(icons[i]).getVisibility());
            m.findViewById(icons[i]).performClick();
            assertEquals(actions[i], shadowOf(m).getNextStartedActivity().getAction());
        }
        assertTrue(shadowOf(m).clickMenuItem(R.id.action_about));
        assertEquals(About.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        m.findViewById(R.id.system_overview_back).performClick();
        // The back button finishes the monitor and clears running, which stops the workers.
        assertTrue(m.isFinishing());
        assertFalse(m.running);
    }
}
