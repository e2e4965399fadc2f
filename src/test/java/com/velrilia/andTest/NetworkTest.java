/*
 * Drives the network screen under Robolectric and reads back each row as an icon word plus its
 * text. Each test first shapes the shadowed Wi-Fi, telephony, Bluetooth and NFC services. It then
 * opens ScrollingActivitySysInfoNetwork through the intent that a series run or the
 * individual-test list would send. Call wifi before open, so the screen sees the faked link on its
 * first draw. poll is the shared wait: it lets any gateway ping thread finish, then advances the
 * main looper past one 500 ms refresh. reset and stop keep the activity's statics and its polling
 * from leaking into the next test.
 */
package com.velrilia.andTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    // DhcpInfo keeps addresses low byte first: 127.0.0.1 is the only host a ping may reach.
    static final int LOCALHOST = 0x0100007f;
    // 127.255.255.255, the loopback broadcast: the kernel refuses to send to it (ICMP EACCES,
    // TCP ENETUNREACH), so the ping gets no answer and nothing leaves this machine.
    static final int NO_ANSWER = 0xffffff7f;

    /**
     * The Robolectric application whose shadowed system services wifi and the tests set up before
     * the screen is opened.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so that poll and stop can reach the opened screen; it stays null in a test
     * that never calls open, which is why stop checks it.
     */
    ActivityController<ScrollingActivitySysInfoNetwork> controller;

    @Before
    public void reset() {
        // These statics outlive a single test in the same JVM, so each is put back. Ads are not
        // bought, texts are English (the assertions compare English strings), and slot 2's verdict
        // and note are empty. Slot 3 is enabled so that OK or NOK has a next step to start, and
        // every per-check flag of the screen is true again.
        ScrollingActivityStart.removeAdsPurchased = false;
        ScrollingActivityStart.isEnglish = true;
        ScrollingActivityStart.testResults[2] = 0;
        ScrollingActivityStart.testNotes[2] = null;
        ScrollingActivityStart.testEnabled[3] = true;
        ScrollingActivitySysInfoNetwork.telephonyOk = ScrollingActivitySysInfoNetwork.wifiOk = ScrollingActivitySysInfoNetwork.pingOk = true;
        ScrollingActivitySysInfoNetwork.bluetoothEnabledOk = ScrollingActivitySysInfoNetwork.bluetoothScanOk = true;
        ScrollingActivitySysInfoNetwork.nfcOk = ScrollingActivitySysInfoNetwork.nfcDiscoveryOk = true;
    }

    @After
    public void stop() {
        // ends the 500 ms poll
        if (controller != null) controller.pause();
    }

    void wifi(int gateway) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 2}));
        shadowOf(info).setRssi(-50);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007f;
        dhcp.gateway = gateway;
        shadowOf(wm).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // The screen as the series (Battery, slot 1) or IndividualTests opens it.
    ScrollingActivitySysInfoNetwork open(boolean individual) {
        // A plain activity that is never started; it only serves as the Context the intent
        // builders need.
        Activity from = Robolectric.buildActivity(Activity.class).get();
        // Slot 2 is the network step. The series intent makes the screen start the next enabled
        // step when it ends, while the IndividualTests intent makes it finish instead.
        Intent intent = individual ? IndividualTests.testIntent(from, 2) : ScrollingActivityStart.createTestIntent(from, 2);
        // setup runs create, start, resume and the first layout, so the rows exist before poll
        // advances time.
        controller = Robolectric.buildActivity(ScrollingActivitySysInfoNetwork.class, intent).setup();
        return poll();
    }

    // waits for the gateway ping thread (if one runs), then runs the screen's 500 ms poll
    ScrollingActivitySysInfoNetwork poll() {
        ScrollingActivitySysInfoNetwork a = controller.get();
        try {
            // Sleeps in 50 ms steps for at most 200 rounds, that is 10 s. It waits only while a
            // gateway address is known and no ping result has arrived, so with no Wi-Fi (empty
            // gatewayIp) it returns at once. The ping runs on a real thread, which idling the
            // looper does not advance.
            for (int i = 0; i < 200 && a.gatewayIp.length() > 0 && a.pingResult.isEmpty(); i++) Thread.sleep(50);
        } catch (InterruptedException e) { /* ignore */ }
        // 600 ms is just past one 500 ms refresh period, so the screen redraws once with the ping
        // result and any state changed since setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return a;
    }

    /**
     * Reduces a row to one string. A row that is not visible gives "hidden". Otherwise the result
     * is the drawable resource of the row's first child ImageView (tick, cross, searching or
     * other), followed by the text view's text unless text is 0. For example, ic_tick with
     * "Bluetooth enabled" gives "tick Bluetooth enabled".
     */
    static String row(Activity a, int row, int text) {
        View r = a.findViewById(row);
        if (r.getVisibility() != View.VISIBLE) return "hidden";
        int icon = shadowOf(((ImageView) ((ViewGroup) r).getChildAt(0)).getDrawable()).getCreatedFromResId();
        return (icon == R.drawable.ic_tick ? "tick" : icon == R.drawable.ic_cross ? "cross" : icon == R.drawable.ic_bluetooth_searching ? "searching" : "other")
                + (text == 0 ? "" : " " + ((TextView) a.findViewById(text)).getText());
    }

    /**
     * Fails the test when no clickable text view in the window shows the string, so a renamed
     * button cannot pass unnoticed.
     */
    static void click(Activity a, int textRes) {
        assertTrue(click(a.getWindow().getDecorView(), a.getString(textRes)));
    }

    /**
     * Depth-first search for the first TextView (Buttons included) that has a click listener and
     * exactly the given text. Returns performClick's result.
     */
    static boolean click(View v, String text) {
        if (v instanceof TextView && v.hasOnClickListeners() && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void wifiRowsShowConnectionAndReachableGateway() throws Exception {
        wifi(LOCALHOST);
        ScrollingActivitySysInfoNetwork a = open(false);
        assertEquals("tick", row(a, R.id.wifi, 0));
        assertEquals("tick", row(a, R.id.wifi_signal, 0));
        assertEquals("tick Device IP address: 127.0.0.2", row(a, R.id.device_ip, R.id.device_ip_text));
        assertEquals("tick Wi-Fi gateway address: 127.0.0.1", row(a, R.id.gateway_ip, R.id.gateway_ip_text));
        assertEquals("tick Ping gateway (reachable)", row(a, R.id.ping_gateway, R.id.ping_gateway_text));
        // no telephony feature: the rows collapse
        assertEquals("hidden", row(a, R.id.telephony, 0));
        // The screen also writes its findings as HTML into infoView. The last loadDataWithBaseURL
        // call holds that page, which must carry the results screen's head styles.
        String page = shadowOf(a.infoView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(ScrollingActivityResults.getHeadStyles()));
        assertTrue(page.contains("<h2>Wi-Fi</h2>") && page.contains("<td>Wi-Fi gateway address</td><td>127.0.0.1</td>"));

        // OK records 1 for slot 2 and, in a series run, starts the next enabled step; that step is
        // AudioTest because reset enabled slot 3.
        click(a, R.string.ok);
        assertEquals(1, ScrollingActivityStart.testResults[2]);
        assertEquals(AudioTest.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unansweredGatewayShowsTimeoutAndNokNote() throws Exception {
        // Telephony is present but there is no SIM, and the gateway is the loopback broadcast, so
        // both the telephony row and the ping row cross.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        wifi(NO_ANSWER);
        ScrollingActivitySysInfoNetwork a = open(false);
        assertEquals("cross Ping gateway timeout", row(a, R.id.ping_gateway, R.id.ping_gateway_text));
        assertEquals("cross", row(a, R.id.telephony, 0));
        assertEquals(a.getString(R.string.network_please_check_the_sim_card), ((TextView) a.findViewById(R.id.telephony2_text)).getText().toString());

        // NOK stores 2 and builds the note from every failing check, in the screen's order, each
        // ending in "... NOK<br>". Bluetooth is off in the default shadow, so it is listed even
        // though this test never touches it.
        click(a, R.string.nok);
        assertEquals(2, ScrollingActivityStart.testResults[2]);
        assertEquals("Telephone network not connected ... NOK<br>Ping gateway ... NOK<br>Bluetooth enabled ... NOK<br>",
                ScrollingActivityStart.testNotes[2]);
        assertEquals(AudioTest.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshRedrawsBluetoothOffThenOn() {
        // Refresh must re-read the adapters. The test starts with Bluetooth off, then turns it on
        // and adds one paired device before clicking.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(false);
        ScrollingActivitySysInfoNetwork a = open(false);
        assertEquals("cross Bluetooth enabled", row(a, R.id.bluetooth_enabled, R.id.bluetooth_enabled_text));
        assertEquals("hidden", row(a, R.id.bluetooth_paired, 0));
        // Wi-Fi on but not connected: cross with the instruction
        assertEquals("cross", row(a, R.id.wifi, 0));
        assertEquals(a.getString(R.string.network_check_wifi_connection), ((TextView) a.findViewById(R.id.wifi2_text)).getText().toString());

        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        click(a, R.string.layout_refresh);
        // poll idles past the refresh period, so the rows are read after the redraw.
        poll();
        assertEquals("tick Bluetooth enabled", row(a, R.id.bluetooth_enabled, R.id.bluetooth_enabled_text));
        assertEquals("tick Bluetooth paired", row(a, R.id.bluetooth_paired, R.id.bluetooth_paired_text));
    }

    @Test
    public void upgradeAddsBluetoothScanAndNfcTagDiscovery() throws Exception {
        // handlePurchase accepts a purchased, acknowledged removeads product and sets the static
        // flag; reset clears it again before the next test.
        ScrollingActivityStart.handlePurchase(new Purchase("{\"productId\":\"removeads\",\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"t\"}", "sig"));
        assertTrue(ScrollingActivityStart.removeAdsPurchased);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // The hardware flag and the NFC feature are set before getDefaultAdapter, so it returns an
        // adapter whose shadow can be enabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(true);
        ScrollingActivitySysInfoNetwork a = open(false);
        // Right after open the scan is still running, so the scan row shows the searching icon,
        // and the discovery row stays crossed until a tag arrives.
        assertEquals("searching Bluetooth scan (scanning)", row(a, R.id.bluetooth_scan, R.id.bluetooth_scan_text));
        assertEquals("tick Bluetooth connected", row(a, R.id.bluetooth_connected, R.id.bluetooth_connected_text));
        assertEquals("tick NFC enabled", row(a, R.id.nfc_enabled, R.id.nfc_enabled_text));
        assertEquals("cross", row(a, R.id.nfc_discovery, 0));
        // tag dispatch is on, with the mutable PendingIntent that targetSdk 31+ asks for
        assertEquals(a, shadowOf(nfc).getEnabledActivity());
        assertTrue((shadowOf(shadowOf(nfc).getIntent()).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);

        // The ACTION_FOUND broadcast plays the part of a scan result. The screen counts the device
        // and lists its address, indented by three spaces.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        poll();
        assertEquals("tick Bluetooth scan, 1 device found", row(a, R.id.bluetooth_scan, R.id.bluetooth_scan_text));
        assertEquals("   00:11:22:33:44:55", ((TextView) a.findViewById(R.id.bluetooth_scan_devices_text)).getText().toString());

        // newIntent delivers a discovered tag the way foreground dispatch would. With no tag data
        // in the intent, the results row stays hidden.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        poll();
        assertEquals("tick", row(a, R.id.nfc_discovery, 0));
        assertEquals("hidden", row(a, R.id.nfc_discovery_results, 0));
    }

    @Test
    public void individualRunEndsWithFinishAndMenuOpensAbout() {
        // Through IndividualTests' intent, the About menu item passes context 2, and Skip stores 3
        // and finishes the screen instead of starting a next step.
        ScrollingActivitySysInfoNetwork a = open(true);
        shadowOf(a).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        assertEquals(2, about.getIntExtra("about_context", 0));

        click(a, R.string.layout_skip);
        assertEquals(3, ScrollingActivityStart.testResults[2]);
        assertTrue(a.isFinishing());
    }
}
