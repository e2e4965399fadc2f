/*
 * Runs the network and connectivity check screen. It shows tick or cross status rows for
 * telephony, WiFi, the gateway ping, Bluetooth and NFC above a WebView of HTML device info, and
 * records a pass, fail or skip result. onCreate starts Bluetooth discovery and prepares NFC
 * foreground dispatch; onResume turns dispatch on, loads the HTML page, draws the status rows and
 * starts a 500 ms poll. The ping thread, the Bluetooth receiver and onNewIntent only change fields
 * and set the flags pingResultReady, devicesChanged and refreshRequested; the poll's
 * checkPingResult redraws the ping, scan and NFC rows on the UI thread when any of them is set.
 * The static *Ok flags collect failures that buildFailureSummary turns into the note stored when
 * the user marks the test failed.
 */
package com.velrilia.andTest;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.net.InetAddress;

/**
 * Most state shared between the UI thread, the ping thread and the receiver is held in public
 * static fields, so those values belong to the class rather than to one activity instance.
 */
public class ScrollingActivitySysInfoNetwork extends AppCompatActivity {

    /**
     * Receives the complete HTML document built by loadInfoPage.
     */
    WebView infoView;

    public Context appContext;
    public Activity activity;

    /**
     * Each *Ok flag starts true and is set false only where a status update finds that check
     * failing (pingOk by PingGatewayTask). sendMessageRefresh sets them all back to true, and
     * buildFailureSummary reads them.
     */
    static public boolean telephonyOk = true;
    static public boolean wifiOk = true;
    static public boolean pingOk = true;
    static public boolean bluetoothEnabledOk = true;
    static public boolean bluetoothScanOk = true;
    static public boolean nfcOk = true;
    static public boolean nfcDiscoveryOk = true;

    /**
     * activityVisible gates both Handler loops. It becomes true at the end of onResume and false
     * in onBackPressed and in the three result handlers.
     */
    static public boolean activityVisible;
    /**
     * pingResultReady is set by the ping thread. devicesChanged is set by the receiver, by
     * updateConnectionStatus and by the 12 second timeout. checkPingResult clears both after it
     * redraws.
     */
    static public boolean pingResultReady;
    static public boolean devicesChanged;
    /**
     * discoveryTimedOut keeps the timeout in checkPingResult from firing more than once per scan;
     * startBluetoothScan clears it and records discoveryStartTime in milliseconds when discovery
     * starts.
     */
    static public boolean discoveryTimedOut;
    static public boolean discoveryRunning;
    static public long discoveryStartTime;
    /**
     * Set by onNewIntent and by updateConnectionStatus when NFC is supported, so that the next
     * poll tick redraws the NFC rows.
     */
    static public boolean refreshRequested;

    /**
     * Inserted between the head and the body in loadInfoPage; nothing in this class changes it
     * from empty.
     */
    String extraContent = "";
    String infoBody = "";
    String htmlHeader = "";
    String htmlFooter = "";

    String gatewayIp = "";
    /**
     * Caps the device list: the receiver stops adding entries once deviceCount reaches 20.
     * startBluetoothScan resets only the count, so older entries are overwritten as new devices
     * arrive.
     */
    final int maxDevices = 20;
    int deviceCount = 0;
    /**
     * Each entry is the device address, followed by " (name)" when the device reports a name.
     */
    String[] deviceList = new String[maxDevices];
    String pingResult = "";
    /**
     * Holds the result of the permission check in full test mode; while it is true, the delayed
     * loop in onCreate waits for READ_PHONE_STATE before reloading the page.
     */
    boolean pendingInfoRefresh = false;
    /**
     * Result of DeviceUtils.checkNetworkReady from onCreate. Passed to updateConnectionStatus,
     * which shows the telephony rows when it is true and collapses them when it is false.
     */
    boolean telephonyAvailable = true;
    /**
     * Counts ping tasks in progress: PingGatewayTask increments it on entry and decrements it on
     * exit.
     */
    int pingAttempts = 0;

    BluetoothAdapter bluetoothAdapter = null;
    /**
     * True for an individual run. In that mode the result handlers finish this activity instead of
     * opening the next test, and setupActionBar receives false.
     */
    boolean standaloneMode = false;

    /**
     * setupNfc fills these only when removeAdsPurchased is set. Otherwise nfcAdapter stays null,
     * which makes enableNfcDispatch and disableNfcDispatch do nothing.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] nfcFilters;
    private String[][] nfcTechLists;
    /**
     * nfcDispatchEnabled gates the discovery row in updateNfcStatus. nfcScanStarted is cleared in
     * onResume just before dispatch is enabled and then set by enableNfcDispatch;
     * buildFailureSummary reports a discovery failure only while it is set.
     */
    private boolean nfcDispatchEnabled = false;
    private boolean nfcScanStarted = false;

    @Override
    public void onBackPressed() {
        // Clearing activityVisible first stops both Handler loops from rescheduling. The scan and
        // NFC dispatch are then released before the activity leaves.
        activityVisible = false;
        stopBluetoothScan();
        disableNfcDispatch();
        super.onBackPressed();
    }

    // create the activity ...
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the layout fails to inflate, test slot 2 is disabled, ErrorStarting is opened with
        // this class's name under "parm1", and this activity finishes. The return skips the rest
        // of onCreate, which looks up views that would not exist.
        try {
            setContentView(R.layout.activity_scrolling_activity_network);
        } catch (Exception e) {
            ScrollingActivityStart.testEnabled[2] = false;
            setContentView(R.layout.activity_error_starting);
            Intent intent = new Intent(this, ErrorStarting.class);
            Bundle bundle = new Bundle();
            bundle.putString("parm1", "ScrollingActivitySysInfoNetwork");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }

        appContext = getApplicationContext();
        activity = this;
        // Decided before setupActionBar, which receives its negation.
        standaloneMode = IndividualTests.isIndividualRun(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_network, !standaloneMode);

        // set up the display text container ...
        infoView = findViewById(R.id.device_information);
        // The transparent background lets the layout behind the WebView show through; a failure
        // here is ignored.
        try {
            infoView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) { /* ignore */ }

        // Stored so that onResume and sendMessageRefresh can decide whether the telephony rows are
        // shown.
        telephonyAvailable = DeviceUtils.checkNetworkReady(activity, appContext);

        // delay the load of the display, to give enough time for it to take effect ...
        final Handler handler = new Handler();
        // A zero-delay post to the main thread runs only after onCreate returns, so the Runnable
        // sees the pendingInfoRefresh value set by the branch further down.
        handler.postDelayed(new Runnable() {
            public void run() {
                // delay the SIM or network info load, to give permissions requested a chance ...
                if (pendingInfoRefresh) {
                    // Once READ_PHONE_STATE is granted, the page is reloaded (only if the screen
                    // is visible) and the flag is cleared, which ends the loop. While the
                    // permission is missing and the screen is visible, the check repeats every
                    // 1000 ms. If the screen is not visible, the loop stops and leaves the flag
                    // set.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        if (activityVisible) {
                            loadInfoPage();
                        }
                        pendingInfoRefresh = false;
                    } else if (activityVisible) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        }, 0);

        // do stand alone or full test mode ...
        if (standaloneMode) {
            // In standalone mode pendingInfoRefresh stays false, so the delayed permission loop
            // does nothing.
            IndividualTests.startIndividualRun(this);
            // do full test mode ...
        } else {
            // The boolean returned by this check becomes pendingInfoRefresh.
            AudioSupportCheck permissionCheck = new AudioSupportCheck();
            pendingInfoRefresh = permissionCheck.check(this, appContext);
        }

        // discoveryRunning is static and may still be true from an earlier instance; clearing it
        // lets startBluetoothScan get past its early return.
        discoveryRunning = false;
        startBluetoothScan();

        // set up the finished control ...
        ScrollingActivityStart.nfcTagSeen = false;
        // Runs after nfcTagSeen is cleared, so only a tag delivered to this instance counts as
        // seen.
        setupNfc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The menu is inflated only when ads were not removed and the language is English;
            // otherwise default menu handling applies.
            if (!ScrollingActivityStart.removeAdsPurchased && ScrollingActivityStart.isEnglish) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_scrolling_activity_start, menu);
                return true;
            }
        } catch (Exception e) { /* ignore */ }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Because the NFC PendingIntent targets this activity with FLAG_ACTIVITY_SINGLE_TOP, a tag
        // discovered while the activity is on top arrives here instead of starting a new instance.
        // The tag data is not read; the two flags make the next poll tick redraw the NFC rows with
        // a tick.
        try {
            // show the nfc results ...
            ScrollingActivityStart.nfcTagSeen = true;
            // rebuild the nfc discovery info ...
            refreshRequested = true;
        } catch (Exception e) { /* ignore */ }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The About item is handled only under the same conditions that inflated the menu, and
            // only in the two build types checked next.
            if (!ScrollingActivityStart.removeAdsPurchased && ScrollingActivityStart.isEnglish) {
                if (ScrollingActivityStart.isAndTestBuild() || ScrollingActivityStart.isAppTestProBuild()) {
                    int id = item.getItemId();
                    if (id == R.id.action_about) {
                        About.open(this, 2);
                        return true;
                    }
                }
            }
        } catch (Exception e) { /* ignore */ }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Foreground dispatch may be active only while the activity is resumed, so it is released
        // here to pair with enableNfcDispatch in onResume. Discovery is stopped and its receiver
        // unregistered as well.
        stopBluetoothScan();
        disableNfcDispatch();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the gateway, the ping text and both email summaries so that nothing from before
        // the pause is shown or reported. updateConnectionStatus may then set a new gatewayIp and
        // start a new ping.
        gatewayIp = "";
        pingResult = "";
        ScrollingActivityStart.bluetoothScanSummary = "";
        ScrollingActivityStart.nfcDiscoverySummary = "";
        // Cleared before enableNfcDispatch, so it ends up true only when dispatch is really
        // enabled during this resume.
        nfcScanStarted = false;
        enableNfcDispatch();
        loadInfoPage();
        updateConnectionStatus(telephonyAvailable);
        // Set only after the rows are drawn. The poll started next keeps rescheduling itself while
        // this stays true.
        activityVisible = true;

        // delay the load of the display, to give enough time for it to take effect ...
        final Handler handler = new Handler();
        // Calls checkPingResult at once and then every 500 ms. This tick is what puts the results
        // of the background ping, the Bluetooth receiver and onNewIntent on screen.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (activityVisible) {
                    checkPingResult();
                }
                if (activityVisible) {
                    handler.postDelayed(this, 500);
                }
            }
        }, 0);
    }

    /**
     * Runs on its own thread because isHostReachable can block for seconds. It writes pingResult
     * and pingOk before setting pingResultReady, which the poll checks.
     */
    public class PingGatewayTask implements Runnable {
        @Override
        public void run() {
            // limit concurrent ping requests ...
            if (pingAttempts > 1) {
                return;
            }
            pingAttempts++;
            try {
                pingResult = "";
                String testResult;
                // The text ends with the ok or nok string; checkPingResult picks the icon by
                // searching pingResult for those strings.
                String pingTextString = getString(R.string.network_ping_gateway) + " ";
                if (isHostReachable(gatewayIp)) {
                    testResult = pingTextString + getString(R.string.network_reachable_bracketed)
                            + " ... " + getString(R.string.ok) + "\n";
                    pingOk = true;
                } else {
                    testResult = pingTextString + "(" + getString(R.string.network_timeout) + ")"
                            + " ... " + getString(R.string.nok) + "\n";
                    pingOk = false;
                }
                pingResult = testResult;
                pingResultReady = true;
            } catch (Exception e) { /* ignore */ }
            pingAttempts--;
        }
    }

    /**
     * Returns false at once for an empty address. Otherwise it resolves the address and probes it
     * with a 2000 ms timeout, retrying once on failure, so an unreachable gateway blocks for about
     * 4 seconds plus the lookup. Any exception, such as a lookup failure, gives false.
     */
    private boolean isHostReachable(String ip) {
        try {
            if (ip.length() > 0) {
                InetAddress inetAddress = InetAddress.getByName(ip);
                if (inetAddress.isReachable(2000)) {
                    return true;
                } else {
                    return inetAddress.isReachable(2000);
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * showTelephony false collapses the telephony rows entirely. The *Ok flags set here feed
     * buildFailureSummary.
     */
    private void updateConnectionStatus(boolean showTelephony) {
        // set the telephone network status ...
        if (showTelephony) {
            // if OK switch to tick ...
            if (DeviceUtils.telephonyReady) {
                // When the telephony network is ready, the row shows a tick and the instruction
                // row below it is collapsed.
                showTickIcon(R.id.telephony, R.id.telephony_image);
                hideRow(R.id.telephony2);
                telephonyOk = true;
            }
            // else add an instruction to check network/SIM ...
            else {
                showCrossIcon(R.id.telephony, R.id.telephony_image);
                String instruction;
                // depending on the SIM state use the check SIM instruction ...
                if (DeviceUtils.simState == TelephonyManager.SIM_STATE_ABSENT && DeviceUtils.networkType != TelephonyManager.NETWORK_TYPE_EVDO_0) {
                    instruction = getString(R.string.network_please_check_the_sim_card);
                }
                // else use the check network instruction ...
                else {
                    instruction = getString(R.string.network_please_check_the_network);
                }
                showTextRow(R.id.telephony2, R.id.telephony2_text, instruction);
                telephonyOk = false;
            }
        }
        // else hide the full telephony lines so that it is collapsed ...
        else {
            // With the rows collapsed, telephonyOk keeps its previous value, which is true after a
            // refresh or when nothing has changed it.
            hideRow(R.id.telephony);
            hideRow(R.id.telephony2);
        }

        // if WiFi connected switch to tick ...
        if (DeviceUtils.wifiConnected) {
            showTickIcon(R.id.wifi, R.id.wifi_image);
            hideRow(R.id.wifi_state);
            hideRow(R.id.wifi2);
            wifiOk = true;
        }
        // else report the WiFi connection state if it is not ready ...
        else {
            // There are three WiFi outcomes. Connected shows a tick. Not connected with the
            // adapter not in the ENABLED state hides the WiFi row and shows the state row with a
            // cross. Enabled but not connected shows a cross and the check-connection instruction.
            // Both failing cases set wifiOk false.
            if (DeviceUtils.wifiState != WifiManager.WIFI_STATE_ENABLED) {
                // add the state change info ...
                String wifiStateText = DeviceUtils.wifiStateText(appContext, DeviceUtils.wifiState);
                // A non-empty state text X is shown as the label followed by ": X"; an empty one
                // leaves the label alone, without a colon.
                if (wifiStateText.length() > 0) {
                    wifiStateText = getString(R.string.wifi_state) + ": " + wifiStateText;
                } else {
                    wifiStateText = getString(R.string.wifi_state);
                }
                hideRow(R.id.wifi);
                showCrossIconWithText(R.id.wifi_state, R.id.wifi_state_image, R.id.wifi_state_text, wifiStateText);
                hideRow(R.id.wifi2);
            }
            // add an instruction to check network ...
            else {
                showCrossIcon(R.id.wifi, R.id.wifi_image);
                hideRow(R.id.wifi_state);
                showTextRow(R.id.wifi2, R.id.wifi2_text, getString(R.string.network_check_wifi_connection));
            }
            wifiOk = false;
        }

        // if WiFi connected and signal OK switch to tick ...
        if (DeviceUtils.wifiConnected) {
            // Signal, device IP and gateway rows are filled only while WiFi is connected; the else
            // branch below collapses them.
            if (DeviceUtils.wifiSignalGood) {
                showTickIcon(R.id.wifi_signal, R.id.wifi_signal_image);
                hideRow(R.id.wifi_signal2);
            }
            // else add an instruction to check network ...
            else {
                showCrossIcon(R.id.wifi_signal, R.id.wifi_signal_image);
                showTextRow(R.id.wifi_signal2, R.id.wifi_signal2_text, getString(R.string.network_check_wifi_network));
            }
            // add the device IP address (even if it didn't change) ...
            String ipAddress = DeviceUtils.getWifiIpAddress(activity);
            // An empty IP address counts as not connected. The device IP and gateway rows are
            // hidden, no ping starts, and gatewayIp keeps the empty value set by onResume or
            // sendMessageRefresh.
            boolean connected = ipAddress.length() > 0;
            if (connected) {
                showTickIconWithText(R.id.device_ip, R.id.device_ip_image, R.id.device_ip_text,
                        getString(R.string.network_device_ip_address) + ": " + ipAddress);
            } else {
                hideRow(R.id.device_ip);
                // connection is awkward - forget it ...
                hideRow(R.id.gateway_ip);
                hideRow(R.id.gateway_ip2);
            }
            // if OK add the gateway IP address ...
            if (connected) {
                // Also read by PingGatewayTask on its own thread, so it must be set before the
                // thread starts.
                gatewayIp = DeviceUtils.getGatewayIp(activity);
                if (gatewayIp.length() > 0) {
                    showTickIconWithText(R.id.gateway_ip, R.id.gateway_ip_image, R.id.gateway_ip_text,
                            getString(R.string.network_wifi_gateway_address) + ": " + gatewayIp);
                    hideRow(R.id.gateway_ip2);
                    // start pinging the gateway ...
                    // isReachable blocks for seconds, so the ping runs off the UI thread. Its
                    // result reaches the screen through pingResultReady and the 500 ms poll.
                    new Thread(new PingGatewayTask()).start();
                } else {
                    // add an instruction, or error message if available ...
                    String gatewayError = DeviceUtils.getGatewayStatus(activity);
                    showCrossIconWithText(R.id.gateway_ip, R.id.gateway_ip_image, R.id.gateway_ip_text,
                            getString(R.string.network_wifi_gateway_address));
                    if (gatewayError.length() > 0) {
                        showTextRow(R.id.gateway_ip2, R.id.gateway_ip2_text,
                                gatewayError + getString(R.string.network_please_check_the_network));
                    } else {
                        showTextRow(R.id.gateway_ip2, R.id.gateway_ip2_text,
                                getString(R.string.network_please_check_the_network));
                    }
                }
            }
        }
        // else hide the full WiFi and IP lines so that it is collapsed ...
        else {
            hideRow(R.id.wifi_signal);
            hideRow(R.id.wifi_signal2);
            hideRow(R.id.device_ip);
            hideRow(R.id.gateway_ip);
            hideRow(R.id.gateway_ip2);
        }

        // set the Bluetooth status ...
        if (DeviceUtils.bluetoothSupported) {
            if (DeviceUtils.bluetoothEnabled) {
                showTickIconWithText(R.id.bluetooth_enabled, R.id.bluetooth_enabled_image, R.id.bluetooth_enabled_text,
                        String.format("%s %s", getString(R.string.bluetooth), getString(R.string.enabled)));
                bluetoothEnabledOk = true;
                if (DeviceUtils.bluetoothPaired) {
                    showTickIconWithText(R.id.bluetooth_paired, R.id.bluetooth_paired_image, R.id.bluetooth_paired_text,
                            String.format("%s %s", getString(R.string.bluetooth), getString(R.string.paired)));
                } else {
                    hideRow(R.id.bluetooth_paired);
                }
                // The connected row is shown only in English with ads removed; in every other case
                // it is hidden.
                if (ScrollingActivityStart.isEnglish && ScrollingActivityStart.removeAdsPurchased) {
                    if (DeviceUtils.bluetoothConnected) {
                        showTickIconWithText(R.id.bluetooth_connected, R.id.bluetooth_connected_image, R.id.bluetooth_connected_text,
                                String.format("%s %s", getString(R.string.bluetooth), getString(R.string.connected)));
                    } else {
                        hideRow(R.id.bluetooth_connected);
                    }
                } else {
                    hideRow(R.id.bluetooth_connected);
                }
            } else {
                showCrossIconWithText(R.id.bluetooth_enabled, R.id.bluetooth_enabled_image, R.id.bluetooth_enabled_text,
                        String.format("%s %s", getString(R.string.bluetooth), getString(R.string.enabled)));
                hideRow(R.id.bluetooth_paired);
                hideRow(R.id.bluetooth_connected);
                bluetoothEnabledOk = false;
            }

            // force a Bluetooth scan check ...
            devicesChanged = true;

        } else {
            hideRow(R.id.bluetooth_enabled);
            hideRow(R.id.bluetooth_paired);
            hideRow(R.id.bluetooth_connected);
        }

        // NFC rows are not drawn here. Setting refreshRequested leaves them to updateNfcStatus on
        // the next poll tick.
        if (DeviceUtils.nfcSupported) {
            refreshRequested = true;
        }
    }

    /**
     * Each row helper looks up the row and its child views by id, makes the row VISIBLE, and sets
     * the icon and any text. An id that is missing from the inflated layout gives a null view, and
     * the resulting exception is ignored, so the row is simply left as it was.
     */
    private void showTickIcon(int layoutId, int imageId) {
        try {
            LinearLayout linearLayout = findViewById(layoutId);
            ImageView imageView = findViewById(imageId);
            linearLayout.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_tick);
        } catch (Exception e) { /* ignore */ }
    }

    private void showTickIconWithText(int layoutId, int imageId, int textId, String text) {
        try {
            LinearLayout linearLayout = findViewById(layoutId);
            ImageView imageView = findViewById(imageId);
            linearLayout.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_tick);
            TextView textView = findViewById(textId);
            textView.setText(text);
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * sendMessageRefresh uses this as a placeholder until updateConnectionStatus redraws the row.
     */
    private void showRefreshIcon(int layoutId, int imageId) {
        try {
            LinearLayout linearLayout = findViewById(layoutId);
            ImageView imageView = findViewById(imageId);
            linearLayout.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_refresh);
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Shown while discovery runs and no device has been found yet.
     */
    private void showSearchingIconWithText(int layoutId, int imageId, int textId, String text) {
        try {
            LinearLayout linearLayout = findViewById(layoutId);
            ImageView imageView = findViewById(imageId);
            linearLayout.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_bluetooth_searching);
            TextView textView = findViewById(textId);
            textView.setText(text);
        } catch (Exception e) { /* ignore */ }
    }

    private void showTextRow(int layoutId, int textId, String text) {
        try {
            LinearLayout linearLayout = findViewById(layoutId);
            TextView textView = findViewById(textId);
            linearLayout.setVisibility(View.VISIBLE);
            textView.setText(text);
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * GONE, unlike INVISIBLE, frees the row's space, which is what collapses the list.
     */
    private void hideRow(int layoutId) {
        try {
            LinearLayout linearLayout = findViewById(layoutId);
            linearLayout.setVisibility(View.GONE);
        } catch (Exception e) { /* ignore */ }
    }

    private void showCrossIcon(int layoutId, int imageId) {
        try {
            LinearLayout linearLayout = findViewById(layoutId);
            ImageView imageView = findViewById(imageId);
            linearLayout.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_cross);
        } catch (Exception e) { /* ignore */ }
    }

    private void showCrossIconWithText(int layoutId, int imageId, int textId, String text) {
        try {
            LinearLayout linearLayout = findViewById(layoutId);
            ImageView imageView = findViewById(imageId);
            linearLayout.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_cross);
            TextView textView = findViewById(textId);
            textView.setText(text);
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Besides the ping row, this drives the Bluetooth scan timeout and the NFC redraw; it runs on
     * every 500 ms poll tick.
     */
    private void checkPingResult() {

        // make sure the discovery ending happens ...
        if (!devicesChanged && !discoveryTimedOut) {
            // Example: discovery starts at t=0 and the poll runs every 500 ms, so the first tick
            // past 12000 ms (about 12500) sets both flags. The scan row is then redrawn with its
            // final state, and discoveryTimedOut keeps this from firing again until the next scan
            // starts.
            long duration = System.currentTimeMillis() - discoveryStartTime;
            // wait at least 12 seconds for devices, before declare timing out ...
            if (discoveryRunning && duration > 12000) {
                devicesChanged = true;
                discoveryTimedOut = true;
            }
        }

        // if a ping result is ready or the list of Bluetooth devices changed update the display ...
        if (pingResultReady || devicesChanged || refreshRequested) {
            pingResultReady = false;
            devicesChanged = false;
            // report the ping result ...
            if (pingResult.length() > 0) {
                if (pingResult.contains(getString(R.string.nok))) {
                    showCrossIconWithText(R.id.ping_gateway, R.id.ping_gateway_image, R.id.ping_gateway_text,
                            getString(R.string.network_ping_gateway) + " " + getString(R.string.network_timeout));
                } else if (pingResult.contains(getString(R.string.ok))) {
                    showTickIconWithText(R.id.ping_gateway, R.id.ping_gateway_image, R.id.ping_gateway_text,
                            getString(R.string.network_ping_gateway) + " " + getString(R.string.network_reachable_bracketed));
                }
            }
            // update the Bluetooth scan line and device list ...
            updateBluetoothScanStatus();
            updateNfcStatus();
        }
    }

    private void loadInfoPage() {
        // Builds one complete HTML document: a head with the shared styles from
        // ScrollingActivityResults and a dark body colour, then extraContent, then the sections
        // below, then the footer.
        htmlHeader = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" /><title>Phone Check and Test by Sample Studio</title>"
                + ScrollingActivityResults.getHeadStyles() + "</head><body text=\"white\" bgcolor=\"#000A0C\">";

        // Sections are appended in a fixed order: telephony, WiFi, Bluetooth, NFC and network,
        // followed by a heading.
        infoBody = DeviceUtils.buildTelephonyInfoHtml(activity, appContext, null, true);

        infoBody += DeviceUtils.buildWifiInfoHtml(activity, appContext);
        infoBody += DeviceUtils.buildBluetoothInfoHtml(activity, appContext, false);
        infoBody += DeviceUtils.buildNfcInfoHtml(activity, appContext, false);
        infoBody += DeviceUtils.buildNetworkInfoHtml(activity, appContext);

        // paid version includes Bluetooth scan ...
        if (ScrollingActivityStart.removeAdsPurchased && (DeviceUtils.hasLocationAccess(this) || DeviceUtils.hasBluetoothAccess(this))) {
            infoBody += ("<h2>" + getString(R.string.network_and_connection_tests) + "</h2>");
        } else {
            infoBody += ("<h2>" + getString(R.string.network_tests) + "</h2>");
        }

        htmlFooter = "</body></html>";

        String html = htmlHeader + extraContent + infoBody + htmlFooter;
        try {
            // A null base URL means the page cannot load relative resources; any failure is
            // ignored and leaves the previous page shown.
            infoView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } catch (Exception e) { /* ignore */ }
    }

    //====================== Using Bluetooth discover to find devices ================================

    private void startBluetoothScan() {
        try {
            // The guard stops a second registration of deviceFoundReceiver and a restart while a
            // scan is running; sendMessageRefresh stops the scan first when it needs a new one.
            if (discoveryRunning) {
                return;
            }
            // Scanning requires ads removed and either an SDK below M or a granted fine location
            // permission. Otherwise nothing is changed and discoveryRunning keeps its value.
            int locationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            // paid version includes Bluetooth scan ...
            // scan if pre 6.0, or 6.0 or above with location access agreed
            if (ScrollingActivityStart.removeAdsPurchased && (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && locationPermission == PackageManager.PERMISSION_GRANTED))) {
                // set the scan result text ...
                deviceCount = 0;
                // Clearing devicesChanged also discards the redraw request that
                // updateConnectionStatus may have set just before.
                devicesChanged = false;
                // see if Bluetooth is enabled ...
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // getDefaultAdapter returns null on a device without Bluetooth, which is treated
                // like a disabled adapter.
                boolean enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
                if (enabled) {
                    // On S and above a null adapter name ends the attempt before the receiver is
                    // registered. Any exception, such as a refused permission, lands in the catch
                    // and leaves discoveryRunning false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (bluetoothAdapter.getName() == null) {
                            discoveryRunning = false;
                            return;
                        }
                    }
                    // Register the receiver for Bluetooth device found messages ...
                    IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    // The receiver is registered before discovery starts, so no ACTION_FOUND
                    // broadcast is missed.
                    registerReceiver(deviceFoundReceiver, intentFilter);
                    // cancel any current discovery in progress ...
                    bluetoothAdapter.cancelDiscovery();
                    // start Bluetooth discovery and report result ...
                    discoveryRunning = bluetoothAdapter.startDiscovery();
                    // the timer is based on completing discovery or discoveryTimeout ...
                    discoveryTimedOut = false;
                    // The base for both 12 second checks, in checkPingResult and in
                    // updateBluetoothScanStatus.
                    discoveryStartTime = System.currentTimeMillis();
                } else {
                    discoveryRunning = false;
                }
            }
        } catch (Exception e) {
            // Any failure leaves the scan treated as not running.
            discoveryRunning = false;
        }
    }

    private void stopBluetoothScan() {
        try {
            // Acts only when ads were removed, the same condition under which startBluetoothScan
            // registers the receiver.
            if (ScrollingActivityStart.removeAdsPurchased) {
                if (discoveryRunning && bluetoothAdapter != null) {
                    bluetoothAdapter.cancelDiscovery();
                }
                discoveryRunning = false;
                // startBluetoothScan registered it; unregistering one that is not registered
                // throws, and the catch ignores that.
                unregisterReceiver(deviceFoundReceiver);
            }
        } catch (Exception e) { /* ignore */ }
    }

    // Create a BroadcastReceiver for ACTION_FOUND ...
    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        // Registered without a Handler, so this runs on the main thread, the same thread as the
        // poll that reads deviceList and deviceCount.
        public void onReceive(Context context, Intent intent) {
            try {
                if (ScrollingActivityStart.removeAdsPurchased) {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // A missing device extra causes a NullPointerException that the catch
                        // ignores, and the broadcast is dropped.
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String bluetoothDeviceName = bluetoothDevice.getName();
                        String bluetoothDeviceAddress = bluetoothDevice.getAddress();

                        // build up a list of devices found ...
                        if (deviceCount < maxDevices) {
                            // if not already in the list add this device ...
                            boolean deviceExists = false;
                            // Duplicates are found by substring match against the stored entries.
                            // For example, with "AA:BB:CC:DD:EE:FF (Speaker)" stored, a second
                            // broadcast for that address adds nothing. A null address skips the
                            // check and is stored as "", so each such device adds an entry.
                            if (bluetoothDeviceAddress != null) {
                                for (int i = 0; i < deviceCount && i < maxDevices; i++) {
                                    if (deviceList[i].contains(bluetoothDeviceAddress)) {
                                        deviceExists = true;
                                        break;
                                    }
                                }
                            } else {
                                bluetoothDeviceAddress = "";
                            }
                            if (!deviceExists) {
                                // The entry is the address, with " (name)" appended only when the
                                // name is not null.
                                deviceList[deviceCount] = bluetoothDeviceAddress;
                                if (bluetoothDeviceName != null) {
                                    deviceList[deviceCount] = deviceList[deviceCount] + " (" + bluetoothDeviceName + ")";
                                }
                                deviceCount++;
                                // The next poll tick redraws the scan row and the device list.
                                devicesChanged = true;
                            }
                        }
                    }
                }
            } catch (Exception e) { /* ignore */ }
        }
    };

    private void updateBluetoothScanStatus() {
        // The scan rows are shown only with ads removed and Bluetooth supported and enabled. On S
        // and above discovery must also be running. In every other case both rows are collapsed.
        if (ScrollingActivityStart.removeAdsPurchased && DeviceUtils.bluetoothSupported && DeviceUtils.bluetoothEnabled &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || discoveryRunning)) {
            try {
                String deviceListText = "";
                // Example: with two entries, the row reads scan label, then "2" and the plural
                // word. The list reads "   A (x)\n   B", each entry indented three spaces, with
                // newlines between entries but not after the last.
                if (deviceCount > 0) {
                    bluetoothScanOk = true;
                    String deviceString = (deviceCount == 1) ? getString(R.string.device_found) : getString(R.string.devices_found);
                    showTickIconWithText(R.id.bluetooth_scan, R.id.bluetooth_scan_image, R.id.bluetooth_scan_text,
                            String.format("%s %s, %d %s", getString(R.string.bluetooth),
                                    getString(R.string.bluetooth_scan), deviceCount, deviceString));
                    // report the result for the email message ...
                    ScrollingActivityStart.bluetoothScanSummary = String.format("%d %s", deviceCount, deviceString);
                    // build up the list of devices found ...
                    for (int i = 0; i < deviceCount && i < deviceList.length; i++) {
                        deviceListText += ("   " + deviceList[i]);
                        if (i < deviceCount - 1) {
                            deviceListText += "\n";
                        }
                    }
                    showTextRow(R.id.bluetooth_scan_devices, R.id.bluetooth_scan_devices_text, deviceListText);
                } else {
                    // With no devices, the searching row is shown while discovery runs and less
                    // than 12000 ms have passed; after that, or if discovery never started, a
                    // cross and a reason are shown.
                    long scanDuration = System.currentTimeMillis() - discoveryStartTime;
                    // indicate scan in progress with no devices found yet ...
                    if (discoveryRunning && scanDuration < 12000) {
                        showSearchingIconWithText(R.id.bluetooth_scan, R.id.bluetooth_scan_image, R.id.bluetooth_scan_text,
                                String.format("%s %s (%s)", getString(R.string.bluetooth),
                                        getString(R.string.bluetooth_scan), getString(R.string.bluetooth_scanning)));
                        hideRow(R.id.bluetooth_scan_devices);
                    }
                    // else report no discovered devices ...
                    else {
                        showCrossIconWithText(R.id.bluetooth_scan, R.id.bluetooth_scan_image, R.id.bluetooth_scan_text,
                                String.format("%s %s", getString(R.string.bluetooth), getString(R.string.bluetooth_scan)));
                        // Reasons are chosen in order of precedence: a missing location permission
                        // on M and above, then location turned off on Q and above, otherwise the
                        // hint to make nearby devices visible.
                        int locationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                        String reason = getString(R.string.check_nearby_bluetooth_devices_are_visible);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && locationPermission != PackageManager.PERMISSION_GRANTED) {
                            reason = getString(R.string.location_permission_not_granted);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !DeviceUtils.isLocationEnabled(appContext)) {
                            // location turned off for Android 10 +
                            reason = ScrollingActivityStart.isEnglish ? "Location is turned off" : getString(R.string.android_setting_enable_location);
                        }
                        showTextRow(R.id.bluetooth_scan_devices, R.id.bluetooth_scan_devices_text, reason);
                        // The only place the scan check is marked failed; a zero count while still
                        // searching leaves the flag unchanged.
                        bluetoothScanOk = false;
                    }
                }
            } catch (Exception e) { /* ignore */ }
        }
        // else hide the Bluetooth scan lines so that it is collapsed ...
        else {
            hideRow(R.id.bluetooth_scan);
            hideRow(R.id.bluetooth_scan_devices);
        }
    }

    private String updateNfcStatus() {
        // On a device without NFC, all three rows are collapsed and nfcOk and nfcDiscoveryOk keep
        // their values.
        if (!DeviceUtils.nfcSupported) {
            hideRow(R.id.nfc_enabled);
            hideRow(R.id.nfc_discovery);
            hideRow(R.id.nfc_discovery_results);
            return "";
        }

        try {
            String nfcText = "";
            // The discovery result is shown only with ads removed and dispatch enabled. Otherwise
            // the discovery row is hidden, but the tag instruction is still shown, and no summary
            // is written.
            if (DeviceUtils.nfcEnabled) {
                showTickIconWithText(R.id.nfc_enabled, R.id.nfc_enabled_image, R.id.nfc_enabled_text,
                        String.format("%s %s", getString(R.string.nfc), getString(R.string.enabled)));
                nfcOk = true;
                // paid version includes NFC discovery ...
                if (ScrollingActivityStart.removeAdsPurchased && nfcDispatchEnabled) {
                    // nfcTagSeen is set by onNewIntent and cleared in onCreate and on refresh, so
                    // only a tag seen since then gives a tick.
                    if (ScrollingActivityStart.nfcTagSeen) {
                        showTickIcon(R.id.nfc_discovery, R.id.nfc_discovery_image);
                        hideRow(R.id.nfc_discovery_results);
                        nfcDiscoveryOk = true;
                        // nfcText is also the summary stored for the email: ok when a tag was
                        // seen, nok otherwise.
                        nfcText = String.format("%s %s", getString(R.string.NFC_tag_discovery), getString(R.string.ok));
                    } else {
                        showCrossIcon(R.id.nfc_discovery, R.id.nfc_discovery_image);
                        // The same variable first holds the on-screen instruction and is then
                        // replaced by the nok summary.
                        nfcText = getString(R.string.put_an_NFC_tag_behind_the_device) + "\n" + getString(R.string.listen_for_beep);
                        showTextRow(R.id.nfc_discovery_results, R.id.nfc_discovery_results_text, nfcText);
                        nfcDiscoveryOk = false;
                        nfcText = String.format("%s %s", getString(R.string.NFC_tag_discovery), getString(R.string.nok));
                    }
                    ScrollingActivityStart.nfcDiscoverySummary = nfcText;
                } else {
                    hideRow(R.id.nfc_discovery);
                    nfcText = getString(R.string.put_an_NFC_tag_behind_the_device) + "\n" + getString(R.string.listen_for_beep);
                    showTextRow(R.id.nfc_discovery_results, R.id.nfc_discovery_results_text, nfcText);
                }
            } else {
                showCrossIconWithText(R.id.nfc_enabled, R.id.nfc_enabled_image, R.id.nfc_enabled_text,
                        String.format("%s %s", getString(R.string.nfc), getString(R.string.enabled)));
                hideRow(R.id.nfc_discovery);
                hideRow(R.id.nfc_discovery_results);
                nfcOk = false;
            }
        } catch (Exception e) { /* ignore */ }

        // Every path returns an empty string.
        return "";
    }

    private void setupNfc() {

        try {
            // Only set up with ads removed. getDefaultAdapter returns null on a device without
            // NFC, which leaves dispatch disabled.
            if (ScrollingActivityStart.removeAdsPurchased) {
                // Check for NFC dispatch
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);

                // Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
                nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

                // Declare intent filters to handle the intents that the user wants to intercept.
                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                try {
                    ndef.addCategory(Intent.CATEGORY_DEFAULT);
                } catch (Exception e) { /* ignore */ }
                nfcFilters = new IntentFilter[]{
                        ndef,
                };

                // no tag technology filter ...
                nfcTechLists = null;
            }
        } catch (Exception e) { /* ignore */ }
    }

    private void enableNfcDispatch() {
        try {
            // Called from onResume, because foreground dispatch can only be enabled while the
            // activity is in the foreground. nfcScanStarted records that this resume got as far as
            // enabling it.
            if (ScrollingActivityStart.removeAdsPurchased && nfcAdapter != null) {
                nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcFilters, nfcTechLists);
                nfcDispatchEnabled = true;
                nfcScanStarted = true;
            }
        } catch (Exception e) { /* ignore */ }
    }

    private void disableNfcDispatch() {
        try {
            // Any exception from the adapter is ignored, and nfcDispatchEnabled then keeps its
            // previous value.
            if (ScrollingActivityStart.removeAdsPurchased && nfcAdapter != null) {
                nfcAdapter.disableForegroundDispatch(this);
                nfcDispatchEnabled = false;
            }
        } catch (Exception e) { /* ignore */ }
    }

    public void sendMessageNOK(View view) {
        // The three result handlers share the same shutdown: stop the polls, stop the scan and
        // release NFC dispatch before leaving.
        activityVisible = false;
        stopBluetoothScan();
        disableNfcDispatch();

        // Stores 2 as the result in slot 2, with the failure summary as its note, built from the
        // flags as they were last drawn.
        ScrollingActivityStart.testResults[2] = 2;
        ScrollingActivityStart.testNotes[2] = buildFailureSummary();

        // Standalone runs just close; a full run opens the test intent that createTestIntent
        // builds for 3.
        if (standaloneMode) {
            finish();
        } else {
            startActivity(ScrollingActivityStart.createTestIntent(this, 3));
        }
    }

    public void sendMessageOK(View view) {
        activityVisible = false;
        stopBluetoothScan();
        disableNfcDispatch();

        // Stores 1 in slot 2 and writes no note.
        ScrollingActivityStart.testResults[2] = 1;

        if (standaloneMode) {
            finish();
        } else {
            startActivity(ScrollingActivityStart.createTestIntent(this, 3));
        }
    }

    public void sendMessageSkip(View view) {
        activityVisible = false;
        stopBluetoothScan();
        disableNfcDispatch();

        // Stores 3 in slot 2 and writes no note.
        ScrollingActivityStart.testResults[2] = 3;

        if (standaloneMode) {
            finish();
        } else {
            startActivity(ScrollingActivityStart.createTestIntent(this, 3));
        }
    }

    public String buildFailureSummary() {
        // Builds an HTML fragment with one "label ... nok<br>" entry per failed check; it is empty
        // when every flag is true. For example, WiFi and ping failures give two entries.
        String results = "";

        if (!telephonyOk) {
            results += getString(R.string.network_telephone_network_not_connected) + " ... " + getString(R.string.nok) + "<br>";
        }
        if (!wifiOk) {
            results += (getString(R.string.network_wifi_not_connected) + " ... " + getString(R.string.nok) + "<br>");
        }
        if (!pingOk) {
            results += (getString(R.string.network_ping_gateway) + " ... " + getString(R.string.nok) + "<br>");
        }

        // A disabled adapter is reported instead of the scan, because a scan cannot run without
        // it.
        if (!bluetoothEnabledOk) {
            results += String.format("%s %s ... %s<br>", getString(R.string.bluetooth), getString(R.string.enabled), getString(R.string.nok));
        } else if (!bluetoothScanOk) {
            results += String.format("%s %s ... %s<br>", getString(R.string.bluetooth), getString(R.string.bluetooth_scan), getString(R.string.nok));
        }

        // Disabled NFC is reported instead of discovery. A discovery failure is listed only with
        // ads removed and dispatch enabled since the last resume.
        if (!nfcOk) {
            results += String.format("%s %s ... %s<br>", getString(R.string.nfc), getString(R.string.enabled), getString(R.string.nok));
        } else if (ScrollingActivityStart.removeAdsPurchased && nfcScanStarted && !nfcDiscoveryOk) {
            results += String.format("%s ... %s<br>", getString(R.string.NFC_tag_discovery), getString(R.string.nok));
        }

        return results;
    }

    public void sendMessageRefresh(View view) {
        // Clears the ping state and resets every flag to true, so the redraw that follows starts
        // from no failures.
        gatewayIp = "";
        pingResult = "";

        telephonyOk = true;
        wifiOk = true;
        pingOk = true;
        bluetoothEnabledOk = true;
        bluetoothScanOk = true;
        nfcOk = true;
        nfcDiscoveryOk = true;

        // Placeholder icons and collapsed rows stand in until loadInfoPage and
        // updateConnectionStatus redraw; the scan and NFC rows come back on the next poll tick.
        showRefreshIcon(R.id.telephony, R.id.telephony_image);
        hideRow(R.id.telephony2);
        showRefreshIcon(R.id.wifi, R.id.wifi_image);
        hideRow(R.id.wifi_state);
        hideRow(R.id.wifi2);
        hideRow(R.id.wifi_signal);
        hideRow(R.id.wifi_signal2);
        hideRow(R.id.device_ip);
        hideRow(R.id.gateway_ip);
        hideRow(R.id.gateway_ip2);
        showRefreshIcon(R.id.bluetooth_enabled, R.id.bluetooth_enabled_image);
        hideRow(R.id.bluetooth_paired);
        hideRow(R.id.bluetooth_connected);
        hideRow(R.id.bluetooth_scan);
        hideRow(R.id.bluetooth_scan_devices);
        showRefreshIcon(R.id.nfc_enabled, R.id.nfc_enabled_image);
        hideRow(R.id.nfc_discovery);
        hideRow(R.id.nfc_discovery_results);

        // reload info and refresh display ...
        loadInfoPage();
        // May start a new ping thread, since gatewayIp was just cleared and is set again here.
        updateConnectionStatus(telephonyAvailable);

        // On P and above, a running scan is stopped first (which also unregisters the receiver) so
        // that startBluetoothScan can pass its guard. Below P, the guard returns while discovery
        // is running, so the existing scan continues.
        if (discoveryRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                stopBluetoothScan();
            }
        }
        // Restarts discovery and resets the device count, the timeout and the start time.
        startBluetoothScan();

        // reset the finished control ...
        ScrollingActivityStart.nfcTagSeen = false;
    }

    /**
     * Opens a store listing through a market: URI. If no app can handle the URI, startActivity
     * throws, and the catch ignores it.
     */
    public void phoneSignalAdClick(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.phonesignal")));
        } catch (Exception e) { /* ignore */ }
    }

}
