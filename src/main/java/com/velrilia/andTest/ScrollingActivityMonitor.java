/*
 * Runs a live device-status screen that shows CPU load and per-core clock, memory, internal and
 * external storage, battery, Wi-Fi, SIM and network text, and up to two registered cellular
 * signals as colored bars and headings. Three background runnables (CPU load, CPU frequency,
 * storage) each publish into fields and raise a ready flag, then wait until a main-thread task has
 * drawn the data and lowered the flag. A one-second update task polls memory, battery, SIM,
 * network and Wi-Fi directly. A signal-strength listener feeds collectCellInfo, which fills the
 * static primaryCell and secondaryCell that updateCellularDisplay draws. onResume builds the
 * tasks, sets running and starts the threads; clearing running in onPause or on back ends every
 * loop.
 */
package com.velrilia.andTest;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Most state is per instance, but the cellular results and several cellular flags are static, so
 * they survive this instance and are shared by any other instance of the screen.
 */
public class ScrollingActivityMonitor extends AppCompatActivity {

    Context appContext;
    Activity activity;

    TelephonyManager telephonyManager;
    CellStateListener cellListener;

    WifiInfo wifiInfo;
    /**
     * Rebuilt on every tenth tick and refreshed on the other even ticks; onResume assigns both
     * before the first tick, so the refresh path normally finds them set.
     */
    NetworkInfo networkInfo = null;
    ReportData simInfo = null;
    MemoryInfo memoryInfo;
    StorageInfo storageInfo;
    StorageInfo externalStorageInfo;
    BatteryInfo batteryInfo;
    /**
     * Static and initially true; only onResume sets it to false, and only when the location
     * permission is already granted at that moment.
     */
    private static boolean awaitingLocationPermission = true;
    /**
     * Written by each checkLocationPermission call; updateCellularDisplay reads it to choose
     * between the permission prompt text and the "no registered cell" text.
     */
    private static boolean locationGranted;
    boolean externalStorageVisible = true;
    /**
     * Handshake flag: CpuUsageUpdater sets it after publishing cpuLoads and cpuLoadTotal, then
     * waits in 100 ms steps until cpuTask clears it. cpuFreqDataReady pairs CpuFreqUpdater with
     * cpuTask, and storageDataReady pairs StorageUpdater with updateTask, in the same way.
     */
    boolean cpuDataReady = false;
    boolean cpuFreqDataReady = false;
    boolean storageDataReady = false;
    /**
     * Incremented each time collectCellInfo replaces primaryCell with a new registered cell.
     */
    static int cellUpdateCount;
    /**
     * Once set, on API 29 and later refreshCellInfo stops asking for fresh cell lists and only
     * handles calls that carry a SignalStrength. Every assignment in this class sets it to true,
     * so it stays set for the life of the process.
     */
    static boolean cellUpdateSkipped;
    /**
     * Re-entry guard for collectCellInfo: incremented on entry and decremented on every exit after
     * that point, so a nested call returns at once instead of overwriting the shared cell results.
     */
    int cellUpdateDepth = 0;

    boolean running = false;
    /**
     * Advanced once per completed updateTask pass; the modulo tests on it decide which readings
     * are polled or redrawn on a given tick.
     */
    int tickCount = 0;
    private static boolean rateDialogShown;
    boolean cpuDetailsDisabled = false;
    public static Dialog rateDialog;

    boolean cpuFreqDisabled = false;
    /**
     * Sizes the per-core frequency arrays; the view arrays hold only 10 entries, and the drawing
     * code touches cores 0 to 9 only.
     */
    final int maxCpuCores = 16;
    int cpuLoadTotal = 0;
    int lastCpuLoad = 0;
    /**
     * Index 0 holds the total load and indexes 1 upward hold one core each, which is why cpuTask
     * starts its per-core loop at 1.
     */
    int[] cpuLoads;

    /**
     * Per-core clock in MHz written by CpuFreqUpdater; cpuTask shows positive values as a
     * frequency, 0 as stopped and anything else as unknown.
     */
    int cpuCurrentFreqs[] = new int[maxCpuCores];
    /**
     * Last value drawn for each core; cpuTask redraws a core only when the current value differs,
     * and CpuFreqUpdater resets it to DeviceUtils.UNKNOWN when it starts.
     */
    int cpuLastFreqs[] = new int[maxCpuCores];
    int cpuMaxFreqs[] = new int[maxCpuCores];
    int cpuMinFreqs[] = new int[maxCpuCores];
    String cpuModelName = "";

    /**
     * cpuFreqStarted tells cpuTask the frequency worker has finished setup, cpuFreqUnsupported
     * that setup failed, and cpuFreqScanned that cpuTask has already bound the per-core views for
     * this run.
     */
    boolean cpuFreqStarted = false;
    boolean cpuFreqUnsupported = false;
    boolean cpuFreqScanned = false;
    double lastMemoryUsed = 0;
    double lastStorageUsed = 0;
    int lastWifiRssi = 0;
    float lastBatteryLevel = 0;
    int lastCpuColor = 0;
    int cpuColor = 0;
    int lastMemoryColor = 0;
    int memoryColor = 0;
    int lastStorageColor = 0;
    int storageColor = 0;
    int lastBatteryColor = 0;
    int batteryColor = 0;
    int lastWifiColor = 0;
    int wifiColor = 0;
    String lastSimSummary = "";
    /**
     * cleanupVisible tracks whether the storage cleanup hint is on screen so it is hidden only
     * once; externalStorageHidePending lets the external storage group be hidden once when an
     * invalid reading arrives.
     */
    boolean cleanupVisible = true;
    boolean externalStorageHidePending = true;
    /**
     * Set by the listener after its first refresh and cleared in resetState; updateCellularDisplay
     * draws cell results only after it is set.
     */
    static boolean signalStrengthReceived;
    /**
     * Set once any path resolves a usable dBm; after that collectCellInfo ignores calls that bring
     * neither a SignalStrength nor a cell list.
     */
    static boolean cellSignalFound;
    /**
     * Cleared while collectCellInfo works and set at its end; updateCellularDisplay draws only
     * when it is true and then clears it, so each result is drawn once.
     */
    static boolean cellRefreshPending;

    CpuStatReader cpuStatReader = new CpuStatReader();

    /**
     * Up to ten per-core rows; they are looked up in cpuTask on its first frequency pass, so they
     * stay null until then.
     */
    LinearLayout[] cpuGroups = new LinearLayout[10];
    TextView[] cpuLabels = new TextView[10];
    ProgressBar[] cpuBars = new ProgressBar[10];

    /**
     * Consecutive /proc-style CPU time snapshots; the load for each interval comes from the
     * difference between cpuTimes and previousCpuTimes.
     */
    CpuTimes[] cpuTimes;
    CpuTimes[] previousCpuTimes;

    /**
     * False only for the layout chosen when ads are not removed and lite mode is off; the action
     * icons are looked up only when true, so those fields can be null.
     */
    boolean useNewLayout = true;
    int[] cpuGroupIds = new int[]{R.id.cpu_freq_group0, R.id.cpu_freq_group1, R.id.cpu_freq_group2, R.id.cpu_freq_group3, R.id.cpu_freq_group4, R.id.cpu_freq_group5, R.id.cpu_freq_group6, R.id.cpu_freq_group7, R.id.cpu_freq_group8, R.id.cpu_freq_group9};
    int[] cpuBarIds = new int[]{R.id.cpu_freq0, R.id.cpu_freq1, R.id.cpu_freq2, R.id.cpu_freq3, R.id.cpu_freq4, R.id.cpu_freq5, R.id.cpu_freq6, R.id.cpu_freq7, R.id.cpu_freq8, R.id.cpu_freq9};
    int[] cpuLabelIds = new int[]{R.id.cpu_freq_text0, R.id.cpu_freq_text1, R.id.cpu_freq_text2, R.id.cpu_freq_text3, R.id.cpu_freq_text4, R.id.cpu_freq_text5, R.id.cpu_freq_text6, R.id.cpu_freq_text7, R.id.cpu_freq_text8, R.id.cpu_freq_text9};

    boolean largeScreen = false;
    boolean mediumScreen = false;
    boolean smallScreen = false;
    /**
     * Set by collectCellInfo from the size of the cell list; a null or empty list means no towers.
     */
    static int cellTowerCount;
    static boolean hasCellTowers;
    boolean hasTelephony = true;

    /**
     * Static results of the last collectCellInfo pass that found a registered cell; onResume nulls
     * both, and a pass that finds no registered cell leaves the previous values in place.
     */
    static CellData primaryCell;
    static CellData secondaryCell;

    /**
     * Static counter that throttles the permission check in updateCellularDisplay to every fifth
     * call.
     */
    static int locationCheckCount;
    /**
     * Toggled by cpu_actions_click; CpuUsageUpdater refreshes the process list only while it is
     * true, and cpuTask draws the details text only while it is true.
     */
    boolean cpuDetailsVisible = false;
    boolean cpuFreqExpanded = false;

    Handler updateHandler;
    Runnable updateTask;

    Handler cpuHandler;
    Runnable cpuTask;

    /**
     * Created in onCreate only for the build where isAndInfoBuild() is true; showRateDialog reads
     * it only after that same check.
     */
    AppRater appRater = null;
    /**
     * Resource strings cached in onCreate so the per-second CPU frequency labels do not look them
     * up on every pass.
     */
    private String cpuLabel = "";
    private String mhzUnit = "";
    private String stoppedLabel = "";

    TextView cellTowersText;
    TextView cellularText;
    TextView cellularSignalText;
    TextView cellular2Text;
    TextView cellular2SignalText;
    TextView batteryHeading;
    TextView wifiHeading;
    TextView wifiSignalHeading;

    TextView cpuFreqText;
    TextView simsHeading;
    TextView cpuHeading;
    TextView memoryHeading;
    TextView storageHeading;
    TextView storageExtHeading;
    TextView cacheHeadingText;
    ProgressBar cpuProgress;
    ProgressBar memoryProgress;
    ProgressBar storageProgress;
    ProgressBar storageExtProgress;
    ProgressBar batteryProgress;
    ProgressBar cellularProgress;
    ProgressBar cellular2Progress;
    ProgressBar wifiProgress;
    ImageView cpuOverviewIcon;
    ImageView memoryOverviewIcon;
    ImageView storageOverviewIcon;
    ImageView storageExtOverviewIcon;
    LinearLayout storageExtGroup;
    LinearLayout cellular2Group;
    Button onlineInstructionsButton;
    Button backButton;
    ImageView cpuActionsIcon;
    ImageView memoryActionsIcon;
    ImageView storageActionsIcon;
    ImageView storageExtActionsIcon;
    ImageView batteryActionsIcon;
    ImageView cellularActionsIcon0;
    ImageView cellularActionsIcon;
    ImageView cellularActionsIcon2;
    ImageView wifiActionsIcon;
    /**
     * Five process slots created in onCreate only for the isAndTestBuild() and isAppTestProBuild()
     * variants; refreshed by CpuUsageUpdater and read by cpuTask.
     */
    ProcessInfo[] processInfos;
    /**
     * Remembers that the cellular heading holds the permission warning, so the text is cleared
     * only if this class put it there.
     */
    private boolean locationWarningShown = false;

    // The color depends only on the level; the first value is not used.
    private int signalColor(int percent, int level) {
        int color = Color.LTGRAY;
        // Levels 2, 3 and 4 are all green here, unlike levelColor, where 2 is orange; any value
        // outside 0 to 4 leaves the default light grey.
        if ((level == 4) || (level == 3) || (level == 2)) {
            color = Color.GREEN;
        } else if (level == 1) {
            color = 0xFFFF5C14;
        } else if (level == 0) {
            color = Color.RED;
        }
        return color;
    }

    /**
     * Returns a 0 to 4 bar level: GSM-style readings go through gsmLevel, and everything else
     * through combinedCdmaLevel.
     */
    public int cellSignalLevel(TelephonyManager tm, SignalStrength ss) {
        if (ss.isGsm()) {
            return gsmLevel(tm, ss);
        } else {
            return combinedCdmaLevel(ss);
        }
    }

    /**
     * Combines the voice (CDMA) and data (EVDO) levels: if one is 0 the other is used, else the
     * lower one. For example, CDMA 3 and EVDO 2 give 2, and CDMA 0 with EVDO 3 gives 3. Any
     * exception leaves 0.
     */
    private int combinedCdmaLevel(SignalStrength ss) {
        int combined = 0;
        try {
            int cdma = cdmaLevel(ss);
            int evdo = evdoLevel(ss);
            if (evdo == 0) {
                combined = cdmaLevel(ss);
            } else if (cdma == 0) {
                combined = evdoLevel(ss);
            } else {
                int lower = cdma;
                if (lower > evdo) {
                    lower = evdo;
                }
                combined = lower;
            }
        } catch (Exception e) {
        }
        return combined;
    }

    /**
     * Returns a dBm value to replace existingDbm for a registered GSM or WCDMA cell, or
     * Integer.MAX_VALUE to keep the list value. The list value is kept when the
     * SignalStrength-derived value is within 10 dB of it and above -113, or when the input is
     * null, not GSM, or invalid.
     */
    private int resolveGsmDbm(SignalStrength sgs, int existingDbm) {
        int derived = Integer.MAX_VALUE;
        if (sgs != null) {
            try {
                if (sgs.isGsm()) {
                    int gsmStrength = sgs.getGsmSignalStrength();
                    int ssSignal;
                    // An ASU of 0 gives -113 dBm, which the code treats as doubtful, so it first
                    // looks for a dBm value in the text form of the SignalStrength.
                    if (gsmStrength == 0) {
                        String[] ssArray = sgs.toString().split(" ");
                        try {
                            String signalText = null;
                            // From API 29 the first space-separated token containing "rsrp=-"
                            // supplies the number after "="; on older versions the tenth token is
                            // parsed. A missing or unparsable token becomes Integer.MAX_VALUE.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                for (int i = 0; i < ssArray.length; i++) {
                                    if (ssArray[i].toLowerCase().contains("rsrp=-")) {
                                        signalText = ssArray[i].split("=")[1];
                                        break;
                                    }
                                }
                            } else {
                                signalText = ssArray[9];
                            }
                            if (signalText != null) {
                                ssSignal = Integer.parseInt(signalText);
                            } else {
                                ssSignal = Integer.MAX_VALUE;
                            }
                        } catch (Exception e) {
                            ssSignal = Integer.MAX_VALUE;
                        }
                        // A parsed value outside -112 to -51 falls back to the ASU formula, which
                        // for ASU 0 is always -113. That -113 is also rejected (MAX_VALUE
                        // returned) when the list already holds a value in range.
                        if ((ssSignal <= -113) || (ssSignal > -51)) {
                            int fromGsm = (gsmStrength * 2) - 113;
                            if (((Math.abs(fromGsm - existingDbm) <= 10) && (Math.abs(existingDbm - fromGsm) <= 10) && (existingDbm > -113))
                                    || ((fromGsm == -113) && (existingDbm > -113) && (existingDbm <= -51))) {
                                return derived;
                            }
                            return fromGsm;
                        }
                        if ((Math.abs(ssSignal - existingDbm) <= 10) && (Math.abs(existingDbm - ssSignal) <= 10) && (existingDbm > -113)) {
                            return derived;
                        }
                    } else {
                        // 99 and values outside 0 to 31 are not valid ASU readings, so the list
                        // dBm is kept.
                        if ((gsmStrength == 99) || (gsmStrength < 0) || (gsmStrength > 31)) {
                            return derived;
                        }
                        // ASU to dBm: 2 × ASU − 113. For example, ASU 20 gives -73; with a list
                        // value of -70 the 3 dB gap keeps -70, while a list value of -95 (22 dB
                        // off) is replaced by -73.
                        ssSignal = (gsmStrength * 2) - 113;
                        if ((Math.abs(ssSignal - existingDbm) <= 10) && (Math.abs(existingDbm - ssSignal) <= 10) && (existingDbm > -113)) {
                            return derived;
                        }
                    }
                    derived = ssSignal;
                }
            } catch (Exception e) {
            }
        }
        return derived;
    }

    /**
     * Maps the GSM ASU reading to 0 to 4. The values 99 and 0 or below ask the platform level
     * getter chosen by the current network type, through reflection. Otherwise 1 and 2 give 0, 3
     * and 4 give 1, 5 to 7 give 2, 8 to 11 give 3, and 12 or more give 4.
     */
    private int gsmLevel(TelephonyManager tm, SignalStrength ss) {
        int level = 0;
        try {
            level = ss.getGsmSignalStrength();
            if (level > 0) {
                // Reflection is used so the NR and LTE level getters can be reached on versions
                // where they are not public; any failure, including a missing method, yields level
                // 0.
                if (level == 99) {
                    try {
                        Method getLevel;
                        int networkType = tm.getNetworkType();
                        if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
                            getLevel = SignalStrength.class.getMethod("getNrLevel");
                            level = (Integer) getLevel.invoke(ss);
                        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                            getLevel = SignalStrength.class.getMethod("getLteLevel");
                            level = (Integer) getLevel.invoke(ss);
                        } else {
                            getLevel = SignalStrength.class.getMethod("getGsmLevel");
                            level = (Integer) getLevel.invoke(ss);
                        }
                    } catch (Throwable t) {
                        level = 0;
                    }
                } else if (level <= 2) {
                    level = 0;
                } else if (level >= 12) {
                    level = 4;
                } else if (level >= 8) {
                    level = 3;
                } else if (level >= 5) {
                    level = 2;
                } else {
                    level = 1;
                }
            } else {
                // Before API 14 there is nothing to fall back to, so a non-positive ASU simply
                // gives 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        Method getLevel;
                        int networkType = tm.getNetworkType();
                        if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
                            getLevel = SignalStrength.class.getMethod("getNrLevel");
                            level = (Integer) getLevel.invoke(ss);
                        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                            getLevel = SignalStrength.class.getMethod("getLteLevel");
                            level = (Integer) getLevel.invoke(ss);
                        } else {
                            getLevel = SignalStrength.class.getMethod("getGsmLevel");
                            level = (Integer) getLevel.invoke(ss);
                        }
                    } catch (Throwable t) {
                        level = 0;
                    }
                } else {
                    level = 0;
                }
            }
        } catch (Exception e) {
            level = 0;
        }
        return level;
    }

    /**
     * Opens the store details page for this app's own package name. startActivityForResult
     * delivers to the empty onActivityResult, and a missing handler only ends in the swallowed
     * exception.
     */
    public static void openMarketPage(Activity activity, Context context) {
        try {
            String packageName = context.getPackageName();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            activity.startActivityForResult(i, 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the bar value and color on every call. API 21 and later use a tint; older versions swap
     * in one of three drawables and leave any other color, such as light grey, with whatever
     * drawable was set before.
     */
    private void setBarColor(ProgressBar pb, int value, int barColor) {
        pb.setProgress(Math.round(value));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pb.setProgressTintList(ColorStateList.valueOf(barColor));
        } else {
            Resources res = getResources();
            if (barColor == Color.RED) {
                pb.setProgressDrawable(res.getDrawable(R.drawable.pb_red));
            } else if (barColor == 0xFFFF5C14) {
                pb.setProgressDrawable(res.getDrawable(R.drawable.pb_orange));
            } else if (barColor == Color.GREEN) {
                pb.setProgressDrawable(res.getDrawable(R.drawable.pb_green));
            }
        }
    }

    /**
     * Like setBarColor, but the tint or drawable is applied only when the color differs from the
     * caller's last color. Callers store the new color after the call, and resetState zeroes the
     * last colors so the first redraw after resume always applies one.
     */
    private void setBarColorIfChanged(ProgressBar pb, int value, int barColor, int lastBarColor) {
        pb.setProgress(Math.round(value));
        if (barColor != lastBarColor) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pb.setProgressTintList(ColorStateList.valueOf(barColor));
            } else {
                Resources res = getResources();
                if (barColor == Color.RED) {
                    pb.setProgressDrawable(res.getDrawable(R.drawable.pb_red));
                } else if (barColor == 0xFFFF5C14) {
                    pb.setProgressDrawable(res.getDrawable(R.drawable.pb_orange));
                } else if (barColor == Color.GREEN) {
                    pb.setProgressDrawable(res.getDrawable(R.drawable.pb_green));
                }
            }
        }
    }

    /**
     * Draws the cellular headings and bars from primaryCell and secondaryCell. It runs on every
     * updateTask tick but draws cell data only once per completed collectCellInfo pass.
     */
    private void updateCellularDisplay(boolean dualSim) {
        // All three must hold: the device has telephony, the listener has delivered at least one
        // SignalStrength, and a fresh collectCellInfo result is waiting.
        if (hasTelephony && signalStrengthReceived && cellRefreshPending) {
            try {
                if ((primaryCell != null) && (primaryCell.valid)) {
                    String text = "";
                    // A tower count of -1 comes from the path without a cell list, where only the
                    // registered count is known. On a large screen both counts share a line;
                    // otherwise the registered count goes on a second line.
                    if (primaryCell.towerCount != -1) {
                        text += String.format("%s: %d", getString(R.string.cellular_cell_towers_detected), primaryCell.towerCount);
                        if (largeScreen) {
                            text += String.format(" (%s: %d)", getString(R.string.cellular_cell_towers_registered), primaryCell.registeredCount);
                        } else {
                            text += String.format("\n%s: %d", getString(R.string.cellular_cell_towers_registered_with), primaryCell.registeredCount);
                        }
                    } else {
                        text += String.format("%s: %d", getString(R.string.cellular_cell_towers_registered_with), primaryCell.registeredCount);
                    }
                    cellTowersText.setText(text);
                }
            } catch (Exception ex) {
            }
            String cellModeName = "";
            int cellStatus = 0;
            try {
                cellStatus = DeviceUtils.cellStatus(activity, telephonyManager);
                if ((primaryCell != null) && (primaryCell.valid)) {
                    cellModeName = primaryCell.modeName;
                    // For the two special status codes -777 and -778 from DeviceUtils.cellStatus
                    // the network mode text is left out of the heading.
                    if ((cellStatus == -777) || (cellStatus == -778)) {
                        cellModeName = "";
                    }
                }
            } catch (Exception e) {
            }
            try {
                cellularSignalText.setVisibility(View.VISIBLE);
                if ((primaryCell != null) && (primaryCell.valid)) {
                    cellularText.setTextColor(Color.LTGRAY);
                    // With a cell list, the operator name leads the heading when known; without
                    // one, only the mode name is shown.
                    if (hasCellTowers) {
                        if (primaryCell.operatorName.length() > 0) {
                            if (cellModeName.length() > 0) {
                                cellularText.setText(String.format("%s: %s, %s", getString(R.string.hardware_cellular_cell), primaryCell.operatorName, cellModeName));
                            } else {
                                cellularText.setText(String.format("%s: %s", getString(R.string.hardware_cellular_cell), primaryCell.operatorName));
                            }
                        } else {
                            if (cellModeName.length() > 0) {
                                cellularText.setText(String.format("%s: %s", getString(R.string.hardware_cellular_cell), cellModeName));
                            } else {
                                cellularText.setText("");
                            }
                        }
                    } else {
                        if (cellModeName.length() > 0) {
                            cellularText.setText(String.format("%s: %s", getString(R.string.hardware_cellular_cell), cellModeName));
                        } else {
                            cellularText.setText("");
                        }
                    }
                    // The bar is shown only when a dBm value fell in the network's range;
                    // otherwise the signal line says unknown and the bar is hidden.
                    if (primaryCell.hasDbm) {
                        cellularSignalText.setText(String.format("%s: %s", getString(R.string.signal), primaryCell.signalText));
                        setBarColor(cellularProgress, primaryCell.percent, signalColor(primaryCell.percent, primaryCell.level));
                        cellularProgress.setVisibility(View.VISIBLE);
                    } else {
                        cellularSignalText.setText(getString(R.string.signal) + ": " + getString(R.string.unknown));
                        cellularProgress.setVisibility(View.GONE);
                    }
                } else {
                    // No valid primary cell and no location permission: the heading explains the
                    // missing permission, naming the app by whichever build is running.
                    if (!locationGranted) {
                        String name = getString(R.string.app_name_new);
                        if (ScrollingActivityStart.isAndInfoBuild()) {
                            name = getString(R.string.app_name_andinfo_new);
                        } else if (ScrollingActivityStart.isAppTestProBuild()) {
                            name = getString(R.string.app_name_atestpro);
                        }
                        cellularText.setTextColor(Color.LTGRAY);
                        cellularText.setText(name + " " + getString(R.string.permission_cell_info1));
                        cellularSignalText.setText(R.string.permission_cell_info2);
                    } else {
                        if (!hasCellTowers) {
                            cellularText.setTextColor(Color.LTGRAY);
                            cellularText.setText(getString(R.string.signal) + ": " + getString(R.string.unknown));
                            cellularSignalText.setText("");
                        } else {
                            cellularText.setTextColor(Color.RED);
                            if (dualSim) {
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    cellularText.setText(getString(R.string.signal) + " 1: " + getString(R.string.unknown));
                                } else {
                                    cellularText.setText(getString(R.string.signal) + " 1: " + getString(R.string.not_registered_with_cell));
                                }
                            } else {
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    cellularText.setText(getString(R.string.signal) + ": " + getString(R.string.unknown));
                                } else {
                                    cellularText.setText(getString(R.string.signal) + ": " + getString(R.string.not_registered_with_cell));
                                }
                            }
                            cellularSignalText.setVisibility(View.GONE);
                            cellularSignalText.setText("");
                            setBarColor(cellularProgress, 0, Color.LTGRAY);
                        }
                    }
                }
            } catch (Exception e) {
            }
            String cellModeName2 = "";
            try {
                if ((secondaryCell != null) && (secondaryCell.valid)) {
                    cellModeName2 = secondaryCell.modeName;
                    if ((cellStatus == -777) || (cellStatus == -778)) {
                        cellModeName2 = "";
                    }
                }
            } catch (Exception e) {
            }
            try {
                cellular2SignalText.setVisibility(View.VISIBLE);
                // The second SIM row is shown only for a valid registered second cell. Its text
                // follows the same operator and mode rules as the first row.
                if ((secondaryCell != null) && (secondaryCell.valid)) {
                    cellular2Group.setVisibility(View.VISIBLE);
                    cellular2Text.setTextColor(Color.LTGRAY);
                    if (secondaryCell.operatorName.length() > 0) {
                        if (cellModeName2.length() > 0) {
                            cellular2Text.setText(String.format("%s: %s, %s", getString(R.string.hardware_cellular_cell), secondaryCell.operatorName, cellModeName2));
                        } else {
                            cellular2Text.setText(String.format("%s: %s", getString(R.string.hardware_cellular_cell), secondaryCell.operatorName));
                        }
                    } else {
                        if (cellModeName2.length() > 0) {
                            cellular2Text.setText(String.format("%s: %s", getString(R.string.hardware_cellular_cell), cellModeName2));
                        } else {
                            cellular2Text.setText("");
                        }
                    }
                    if (secondaryCell.hasDbm) {
                        cellular2SignalText.setText(String.format("%s: %s", getString(R.string.signal), secondaryCell.signalText));
                        setBarColor(cellular2Progress, secondaryCell.percent, signalColor(secondaryCell.percent, secondaryCell.level));
                        cellular2Progress.setVisibility(View.VISIBLE);
                    } else {
                        cellular2SignalText.setText(getString(R.string.signal) + ": " + getString(R.string.unknown));
                        cellular2Progress.setVisibility(View.GONE);
                    }
                } else if ((hasCellTowers) && (cellTowerCount >= 2)) {
                    if (dualSim) {
                        cellular2Group.setVisibility(View.VISIBLE);
                        cellular2Text.setTextColor(Color.RED);
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            cellular2Text.setText(getString(R.string.signal) + " 2: " + getString(R.string.unknown));
                        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (Build.MANUFACTURER.toLowerCase().contains("sony"))) {
                            cellular2Text.setText(getString(R.string.signal) + " 2: " + getString(R.string.unknown));
                        } else {
                            cellular2Text.setText(getString(R.string.signal) + " 2: " + getString(R.string.not_registered_with_cell));
                        }
                        cellular2SignalText.setVisibility(View.GONE);
                        cellular2SignalText.setText("");
                        setBarColor(cellular2Progress, 0, Color.LTGRAY);
                    } else {
                        cellular2Group.setVisibility(View.GONE);
                    }
                } else {
                    cellular2Text.setTextColor(Color.LTGRAY);
                    cellular2Text.setText(getString(R.string.signal) + ": " + getString(R.string.unknown));
                    cellular2SignalText.setText("");
                }
            } catch (Exception e) {
            }
        } else if (hasTelephony && !signalStrengthReceived && !cellRefreshPending) {
            try {
                // The static counter starts at 0, so the check runs on calls 0, 5, 10 and so on,
                // about every five seconds at the one-second tick.
                if (locationCheckCount % 5 == 0) {
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        cellularText.setText(getString(R.string.location_permission_not_granted));
                        locationWarningShown = true;
                    } else {
                        if ((locationWarningShown) && (cellularText.getText().toString().contains(getString(R.string.location_permission_not_granted)))) {
                            cellularText.setText("");
                            locationWarningShown = false;
                        }
                    }
                }
                locationCheckCount++;
            } catch (Exception e) {
            }
        }
        // Cleared on every call, so a result that arrives while one of the gating conditions is
        // false is dropped rather than drawn later.
        cellRefreshPending = false;
    }

    /**
     * Records the fine location permission in the static locationGranted and returns it; before
     * API 23 permissions are granted at install, so it reports true.
     */
    private boolean checkLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true;
                return true;
            }
            locationGranted = false;
            return false;
        }
        locationGranted = true;
        return true;
    }

    /**
     * Removes every literal "<br>" tag; a null argument makes replaceAll throw, which is caught,
     * so null comes back unchanged.
     */
    public static String stripLineBreaks(String text) {
        try {
            text = text.replaceAll("<br>", "");
        } catch (Exception ex) {
        }
        return text;
    }

    // The color depends only on the level; the first value is not used.
    private int wifiLevelColor(int percent, int level) {
        int color = Color.LTGRAY;
        // Same mapping as signalColor: levels 2 to 4 are green, 1 is orange, 0 is red and anything
        // else light grey.
        if ((level == 4) || (level == 3) || (level == 2)) {
            color = Color.GREEN;
        } else if (level == 1) {
            color = 0xFFFF5C14;
        } else if (level == 0) {
            color = Color.RED;
        }
        return color;
    }

    /**
     * Health codes 1 and 2 color by level: 25 and up green, 10..24 orange, below 10 red. Codes
     * 3..7 stay red, and any other code is grey.
     */
    private int chargeLevelColor(int level, int health) {
        int color = Color.RED;
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
            case BatteryManager.BATTERY_HEALTH_GOOD:
                if (level >= 25) {
                    color = Color.GREEN;
                } else if (level >= 10) {
                    color = 0xFFFF5C14;
                }
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
            case BatteryManager.BATTERY_HEALTH_DEAD:
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
            case BatteryManager.BATTERY_HEALTH_COLD:
                break;
            default:
                color = Color.LTGRAY;
                break;
        }
        return color;
    }

    /**
     * A level from 0 to 4 decides the color directly: 3 and 4 green, 2 orange, 0 and 1 red. Any
     * other level, such as the Integer.MAX_VALUE used for an out-of-range cell, falls back to the
     * dBm thresholds of signalQualityColor. For example, LTE at -110 dBm with no level gives
     * orange.
     */
    private int levelColor(int network, int signalDbm, int level) {
        int lcolor = Color.LTGRAY;
        if ((level >= 0) && (level <= 4)) {
            if (level >= 3) {
                lcolor = Color.GREEN;
            } else if (level >= 2) {
                lcolor = 0xFFFF5C14;
            } else {
                lcolor = Color.RED;
            }
        } else {
            lcolor = signalQualityColor(network, signalDbm);
        }
        return lcolor;
    }

    /**
     * Grades the CDMA dBm and the Ec/Io value separately and keeps the weaker grade. For example,
     * -80 dBm gives 3 and an Ec/Io of -120 gives 2, so the level is 2. Values below the lowest
     * threshold grade as 0.
     */
    private int cdmaLevel(SignalStrength ss) {
        int level = 0;
        try {
            int dbm = ss.getCdmaDbm();
            int ecio = ss.getCdmaEcio();
            int levelDbm = 0;
            int levelEcio = 0;
            if (dbm >= -75) {
                levelDbm = 4;
            } else if (dbm >= -85) {
                levelDbm = 3;
            } else if (dbm >= -95) {
                levelDbm = 2;
            } else if (dbm >= -100) {
                levelDbm = 1;
            }
            if (ecio >= -90) {
                levelEcio = 4;
            } else if (ecio >= -110) {
                levelEcio = 3;
            } else if (ecio >= -130) {
                levelEcio = 2;
            } else if (ecio >= -150) {
                levelEcio = 1;
            }
            level = (levelDbm < levelEcio) ? levelDbm : levelEcio;
        } catch (Exception e) {
        }
        return level;
    }

    /**
     * Same scheme for EVDO using dBm and signal-to-noise ratio. For example, -70 dBm gives 3 and
     * an SNR of 6 gives 3, so the level is 3; with an SNR of 2 the level drops to 1.
     */
    private int evdoLevel(SignalStrength ss) {
        int level = 0;
        try {
            int dbm = ss.getEvdoDbm();
            int snr = ss.getEvdoSnr();
            int levelEvdoDbm = 0;
            int levelSnr = 0;
            if (dbm >= -65) {
                levelEvdoDbm = 4;
            } else if (dbm >= -75) {
                levelEvdoDbm = 3;
            } else if (dbm >= -90) {
                levelEvdoDbm = 2;
            } else if (dbm >= -105) {
                levelEvdoDbm = 1;
            }
            if (snr >= 7) {
                levelSnr = 4;
            } else if (snr >= 5) {
                levelSnr = 3;
            } else if (snr >= 3) {
                levelSnr = 2;
            } else if (snr >= 1) {
                levelSnr = 1;
            }
            level = (levelEvdoDbm < levelSnr) ? levelEvdoDbm : levelSnr;
        } catch (Exception e) {
        }
        return level;
    }

    /**
     * Derives a 0 to 4 level from dBm for the internal network codes 1 to 6 (noted inline).
     * Integer.MAX_VALUE means no reading and gives 0 for NR, TD-SCDMA and LTE. An unlisted code
     * also gives 0.
     */
    private int signalLevel(int network, int signalDbm) {
        int level = 0;
        if (network == 6) {  // NR
            if (signalDbm == Integer.MAX_VALUE) {
                level = 0;
            } else if (signalDbm >= -95) {
                level = 4;
            } else if (signalDbm >= -105) {
                level = 3;
            } else if (signalDbm >= -115) {
                level = 2;
            } else {
                level = 1;
            }
        } else if (network == 5) { // TDSCDMA
            if (signalDbm == Integer.MAX_VALUE) {
                level = 0;
            } else if (signalDbm >= -49) {
                level = 4;
            } else if (signalDbm >= -73) {
                level = 3;
            } else if (signalDbm >= -97) {
                level = 2;
            } else {
                level = 1;
            }
        } else if (network == 1) { // LTE
            if (signalDbm == Integer.MAX_VALUE) {
                level = 0;
            } else if (signalDbm >= -95) {
                level = 4;
            } else if (signalDbm >= -105) {
                level = 3;
            } else if (signalDbm >= -115) {
                level = 2;
            } else {
                level = 1;
            }
        } else if (network == 2) { // GSM
            // GSM converts back to ASU with (dBm + 113) / 2, truncated. For example, -89 gives 12
            // (level 4), -97 gives 8 (level 3) and -105 gives 4 (level 1).
            int asu = (int) ((signalDbm + 113) / 2f);
            if ((asu <= 2) || (asu == 99)) {
                level = 0;
            } else if (asu >= 12) {
                level = 4;
            } else if (asu >= 8) {
                level = 3;
            } else if (asu >= 5) {
                level = 2;
            } else {
                level = 1;
            }
        } else if (network == 3) { // CDMA
            // CDMA and UMTS have no level-1 floor clause, so readings below -100 and -107 dBm
            // respectively give 0.
            if (signalDbm >= -75) {
                level = 4;
            } else if (signalDbm >= -85) {
                level = 3;
            } else if (signalDbm >= -95) {
                level = 2;
            } else if (signalDbm >= -100) {
                level = 1;
            }
        } else if (network == 4) { // UMTS
            if (signalDbm >= -77) {
                level = 4;
            } else if (signalDbm >= -87) {
                level = 3;
            } else if (signalDbm >= -97) {
                level = 2;
            } else if (signalDbm >= -107) {
                level = 1;
            }
        }
        return level;
    }

    /**
     * Colors a dBm value when no usable level exists: green by default, then orange and red bands
     * per network code. For example, GSM (code 2) is green at -97 or above, orange from -98 to
     * -103 and red below. Any unknown code is orange.
     */
    private int signalQualityColor(int network, int signalDbm) {
        int color = Color.GREEN;
        if (network == 6) { // NR
            if (signalDbm < -105) {
                if (signalDbm >= -115) {
                    color = 0xFFFF5C14;
                } else {
                    color = Color.RED;
                }
            }
        } else if (network == 5) { // TDSCDMA
            if (signalDbm < -73) {
                if (signalDbm >= -97) {
                    color = 0xFFFF5C14;
                } else {
                    color = Color.RED;
                }
            }
        } else if (network == 1) { // LTE
            if (signalDbm < -105) {
                if (signalDbm >= -115) {
                    color = 0xFFFF5C14;
                } else {
                    color = Color.RED;
                }
            }
        } else if (network == 2) {
            if (signalDbm < -97) {
                if (signalDbm >= -103) {
                    color = 0xFFFF5C14;
                } else {
                    color = Color.RED;
                }
            }
        } else if (network == 3) {
            if (signalDbm < -85) {
                if (signalDbm >= -95) {
                    color = 0xFFFF5C14;
                } else {
                    color = Color.RED;
                }
            }
        } else if (network == 4) {
            if (signalDbm < -87) {
                if (signalDbm >= -97) {
                    color = 0xFFFF5C14;
                } else {
                    color = Color.RED;
                }
            }
        } else {
            color = 0xFFFF5C14;
        }
        return color;
    }

    /**
     * The thresholds depend on removeAdsPurchased: above 50 is orange and above 75 red when owned,
     * otherwise 60 and 80. A load of 70 is orange when owned and green otherwise.
     */
    private int loadPercentColor(int value) {
        int pcolor = Color.GREEN;
        boolean orange = true;
        if (ScrollingActivityStart.removeAdsPurchased) {
            if (value > 50) {
                if (value > 75) {
                    pcolor = Color.RED;
                    orange = false;
                }
            } else {
                orange = false;
            }
        } else {
            if (value > 60) {
                if (value > 80) {
                    pcolor = Color.RED;
                    orange = false;
                }
            } else {
                orange = false;
            }
        }
        if (orange) {
            pcolor = 0xFFFF5C14;
        }
        return pcolor;
    }

    /**
     * Memory: above 90 % is red, 76 to 90 % orange, 75 % or less green. For example, 80 is orange
     * and 95 is red.
     */
    private int memoryPercentColor(int value) {
        int pcolor = Color.GREEN;
        boolean orange = true;
        if (value > 75) {
            if (value > 90) {
                pcolor = Color.RED;
                orange = false;
            }
        } else {
            orange = false;
        }
        if (orange) {
            pcolor = 0xFFFF5C14;
        }
        return pcolor;
    }

    /**
     * Storage: above 90 % is red, 81 to 90 % orange, 80 % or less green. For example, 85 is orange
     * and 80 is green.
     */
    private int storagePercentColor(int value) {
        int pcolor = Color.GREEN;
        boolean orange = true;
        if (value > 80) {
            if (value > 90) {
                pcolor = Color.RED;
                orange = false;
            }
        } else {
            orange = false;
        }
        if (orange) {
            pcolor = 0xFFFF5C14;
        }
        return pcolor;
    }

    /**
     * Background loop that measures CPU load from successive CPU time snapshots and hands each
     * result to cpuTask through cpuDataReady.
     */
    public class CpuUsageUpdater implements Runnable {
        @Override
        public void run() {
            // If the core count cannot be found, the thread ends at once and the load bar never
            // changes.
            if (DeviceUtils.cpuCount == DeviceUtils.UNKNOWN) {
                DeviceUtils.initCpuCount();
                if (DeviceUtils.cpuCount == DeviceUtils.UNKNOWN) {
                    return;
                }
            }
            // One sample per second, or every three seconds before API 19.
            int pace = 1000;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                pace = 3000;
            }
            // The first snapshot is only a baseline; the half-second sleep gives the first
            // difference an interval to measure.
            previousCpuTimes = DeviceUtils.readCpuTimes();
            sleepWhileRunning(500);
            int pollCounter = 0;
            while (running) {
                try {
                    // Waits while cpuTask has not yet drawn the previous result, so cpuLoads is
                    // not replaced while it is being read; the inner break still lets the outer
                    // check end the thread.
                    while (cpuDataReady) {
                        if (!running) {
                            break;
                        }
                        sleepWhileRunning(100);
                    }
                    if (!running) {
                        return;
                    }
                    cpuDataReady = false;
                    if (cpuDetailsVisible) {
                        // While the details panel is open the process list is refreshed on every
                        // second pass only, about every two seconds at the default pace.
                        boolean refresh = (pollCounter % 2 == 0);
                        pollCounter++;
                        if (refresh) {
                            processInfos = DeviceUtils.refreshProcesses(processInfos);
                        }
                    }
                    cpuTimes = DeviceUtils.readCpuTimes();
                    cpuLoads = DeviceUtils.computeCpuLoads(DeviceUtils.cpuCount, cpuTimes, previousCpuTimes);
                    // The baseline moves forward only after a successful computation, so a failed
                    // pass makes the next difference span the longer interval.
                    if (cpuLoads != null) {
                        cpuLoadTotal = cpuLoads[0];
                        cpuDataReady = true;
                        previousCpuTimes = cpuTimes;
                    }
                } catch (Exception ex) {
                }
                sleepWhileRunning(pace);
            }
        }
    }

    /**
     * Background loop that samples per-core frequency statistics about once a second, converts
     * them to MHz in cpuCurrentFreqs and hands them to cpuTask through cpuFreqDataReady.
     */
    public class CpuFreqUpdater implements Runnable {
        @Override
        public void run() {
            // Reset on each start so cpuTask binds the per-core views again after a resume.
            cpuFreqScanned = false;
            // Setup runs once per instance. On failure the unsupported flag is set together with
            // started, so cpuTask shows the unknown-frequency text instead of waiting forever.
            if (!cpuFreqStarted) {
                if (!loadCpuInfo()) {
                    cpuFreqUnsupported = true;
                    cpuFreqStarted = true;
                    return;
                }
                cpuFreqStarted = true;
            }
            List<List<CpuStatReader.Sample>> previousFrames =
                    new ArrayList<>();
            List<List<CpuStatReader.Sample>> freshFrames =
                    new ArrayList<>();
            // One baseline sample list per core; cpuLastFreqs is reset so cpuTask redraws every
            // core whose first reading is not UNKNOWN.
            for (int i = 0; i < DeviceUtils.cpuCount; i++) {
                previousFrames.add(cpuStatReader.readSamples(i));
                cpuLastFreqs[i] = DeviceUtils.UNKNOWN;
            }
            // The pace is local to this run and only grows, to 2 seconds, when two samples show no
            // elapsed time.
            int pace = 1000;
            while (true) {
                // Sleeping first gives the baseline samples an interval before the first
                // comparison, and the running check right after lets onPause end the loop.
                sleepWhileRunning(pace);
                if (!running) {
                    return;
                }
                try {
                    while (cpuFreqDataReady) {
                        if (!running) {
                            break;
                        }
                        sleepWhileRunning(100);
                    }
                    if (!running) {
                        return;
                    }
                    cpuFreqDataReady = false;
                    freshFrames.clear();
                    for (int i = 0; i < DeviceUtils.cpuCount; i++) {
                        freshFrames.add(cpuStatReader.readSamples(i));
                    }
                    // Sums every core's raw reading so a pass where all cores read 0 can be redone
                    // from the direct per-core frequency.
                    int summed = 0;
                    for (int i = 0; i < DeviceUtils.cpuCount; i++) {
                        List<CpuStatReader.Sample> latest = freshFrames.get(i);
                        List<CpuStatReader.Sample> earlier = previousFrames.get(i);
                        List<CpuStatReader.Sample> deltas =
                                cpuStatReader.computeDeltas(latest, earlier);
                        CpuStatReader.Result aggregated =
                                cpuStatReader.summarize(deltas);
                        int reading;
                        // summarize returns null when it cannot aggregate the deltas, and the core
                        // is then marked UNKNOWN.
                        if (aggregated != null) {
                            reading = aggregated.averageKhz;
                            // An average of 0 from a multi-sample frame is doubtful: with a
                            // single-sample baseline, or a zero elapsed time between frames, the
                            // current frequency is read directly instead.
                            if ((reading == 0) && (latest.size() > 1)) {
                                if (earlier.size() == 1) {
                                    reading = cpuStatReader.coreFrequency(i);
                                } else if (aggregated.elapsedMs == 0L) {
                                    pace = 2000;
                                    reading = cpuStatReader.coreFrequency(i);
                                }
                            }
                        } else {
                            reading = DeviceUtils.UNKNOWN;
                        }
                        if (reading == DeviceUtils.UNKNOWN) {
                            cpuCurrentFreqs[i] = DeviceUtils.UNKNOWN;
                        } else {
                            // kHz to MHz by integer truncation; for example, 1804800 becomes 1804.
                            cpuCurrentFreqs[i] = (int) (reading / 1000d);
                        }
                        summed += reading;
                    }
                    // If no core produced a non-zero value, all cores fall back to their direct
                    // frequency reading.
                    if ((summed == 0) && running) {
                        for (int i = 0; i < DeviceUtils.cpuCount; i++) {
                            cpuCurrentFreqs[i] = (int) (cpuStatReader.coreFrequency(i) / 1000d);
                        }
                    }
                    // This pass's frames become the next baseline. They are copied into the list
                    // because freshFrames is cleared and refilled on the next pass.
                    previousFrames.clear();
                    for (int i = 0; i < DeviceUtils.cpuCount; i++) {
                        previousFrames.add(freshFrames.get(i));
                    }
                    cpuFreqDataReady = true;
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Prepares frequency display data: ensures the core count, loads the CPU info text, takes the
     * model name from the fifth info line, and copies min and max frequencies for cores 0 to 9. It
     * returns false when the count is unknown, something throws, or no core has both a positive
     * minimum and maximum.
     */
    private boolean loadCpuInfo() {
        try {
            if (DeviceUtils.cpuCount == DeviceUtils.UNKNOWN) {
                DeviceUtils.initCpuCount();
                if (DeviceUtils.cpuCount == DeviceUtils.UNKNOWN) {
                    cpuFreqDisabled = true;
                    return false;
                }
            }
            if (!cpuFreqDisabled) {
                DeviceUtils.loadCpuInfo(appContext);
                cpuModelName = stripLineBreaks(DeviceUtils.cpuInfoLines[4]);
                int coresWithFreqRange = 0;
                for (int loop = 0; loop < DeviceUtils.cpuCount; loop++) {
                    if ((loop >= 0) && (loop <= 9)) {
                        try {
                            cpuMinFreqs[loop] = CpuStatReader.minFreqs[loop];
                            cpuMaxFreqs[loop] = CpuStatReader.maxFreqs[loop];
                            if ((cpuMaxFreqs[loop] > 0) && (cpuMinFreqs[loop] > 0)) {
                                coresWithFreqRange++;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                if (coresWithFreqRange == 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Runs each callback synchronously on whichever thread calls execute, so requestCellInfoUpdate
     * results are handled on the platform's delivery thread without a hop.
     */
    class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * Telephony callbacks that feed cell data into collectCellInfo and refreshCellInfo; onResume
     * registers it and the pause, back and destroy paths unregister it.
     */
    private class CellStateListener extends PhoneStateListener {
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            try {
                // A pushed cell list goes straight to collectCellInfo with no SignalStrength.
                collectCellInfo(appContext, telephonyManager, null, false, cellInfo);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Callbacks that arrive after running is cleared are ignored.
            if (!running) {
                return;
            }
            try {
                refreshCellInfo(appContext, telephonyManager, signalStrength, false, null);
            } catch (Exception ex) {
            }
            // Set after the refresh, so updateCellularDisplay starts drawing only once a collect
            // triggered by this callback has had its chance to finish.
            signalStrengthReceived = true;
        }
    }

    /**
     * On API 29 and later this usually asks the platform for a fresh cell list and lets the
     * asynchronous callback collect it; otherwise it collects synchronously from the
     * SignalStrength. cellUpdateSkipped switches to handling signal callbacks only.
     */
    public void refreshCellInfo(Context context, TelephonyManager telephonyManager, SignalStrength signalStrength, boolean testRun, List<CellInfo> cil) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!cellUpdateSkipped) {
                    boolean locationEnabled = DeviceUtils.isLocationEnabled(context);
                    boolean finePermission = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                    // With no SignalStrength a fresh list is always requested. With one, a request
                    // needs a previous collect time plus location services on and fine permission
                    // granted. The first signal callback, or one without permission, falls through
                    // to the synchronous path.
                    if (((signalStrength == null) || (lastCellInfoTime != 0)) && ((signalStrength == null) || (locationEnabled && finePermission))) {
                        telephonyManager.requestCellInfoUpdate(new DirectExecutor(), new TelephonyManager.CellInfoCallback() {
                            @Override
                            public void onCellInfo(List<CellInfo> cil1) {
                                if (cil1 != null) {
                                    collectCellInfo(appContext, null, null, false, cil1);
                                }
                            }
                        });
                        // Returning here means the SignalStrength is not used for this callback;
                        // only the list delivered to the callback is collected, with a null
                        // TelephonyManager so collectCellInfo fetches one itself.
                        return;
                    }
                } else {
                    // After the cell list path is switched off, calls without a SignalStrength
                    // have nothing to collect.
                    if (signalStrength == null) {
                        return;
                    }
                }
            }
            collectCellInfo(context, telephonyManager, signalStrength, testRun, null);
        } catch (Exception e) {
        }
    }

    /**
     * Shows a one-time rating dialog in the build where isAndInfoBuild() is true. The static
     * rateDialogShown limits it to once per process, and appRater.shouldPrompt must allow it.
     */
    public void showRateDialog(Activity activity, Context context) {
        try {
            // The build check comes first, so appRater, created only for that build, is not read
            // otherwise.
            if ((ScrollingActivityStart.isAndInfoBuild()) && (!rateDialogShown) && (appRater.shouldPrompt)) {
                rateDialogShown = true;
                String appName = context.getString(R.string.app_name_andinfo_new);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View dv = inflater.inflate(R.layout.rate_app, null);
                TextView t = (TextView) dv.findViewById(R.id.title);
                t.setText(String.format("%s %s", getString(R.string.recommend), appName.toUpperCase()));
                t = (TextView) dv.findViewById(R.id.text_body);
                t.setText(String.format(getString(R.string.rating_text), appName));
                Button ok = (Button) dv.findViewById(R.id.ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // rateDialog is static so both button handlers can reach the dialog
                            // built below; each closes it before doing anything else.
                            rateDialog.cancel();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.deviceinfo")));
                        } catch (Exception ex) {
                        }
                    }
                });
                Button cancel = (Button) dv.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            rateDialog.cancel();
                        } catch (Exception ex) {
                        }
                    }
                });
                builder.setView(dv);
                rateDialog = builder.create();
                if (rateDialog != null) {
                    rateDialog.show();
                }
                // Recorded even if the dialog could not be created, so the prompt is not offered
                // again by appRater.
                appRater.markShown(context);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Wall-clock time of the last completed collect, moved back by the cell list's age on API 29
     * and later. Zero means none yet, which refreshCellInfo and collectCellInfo use to decide
     * whether to fetch a list.
     */
    public static long lastCellInfoTime;

    /**
     * Builds CellData for up to two registered cells. It uses the cell list when one is available
     * and otherwise derives one entry from the SignalStrength alone. Results go to the static
     * primaryCell and secondaryCell, then cellRefreshPending tells updateCellularDisplay to draw
     * them.
     */
    public void collectCellInfo(Context context, TelephonyManager telephonyManager, SignalStrength signalStrength, boolean testRun, List<CellInfo> cil) {
        String cellModeName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Once a usable signal was found, calls without new input are skipped. On API 29 and
            // later a pushed list alone still counts as input.
            if (cellSignalFound && (signalStrength == null) && (cil == null)) {
                return;
            }
        } else {
            if (cellSignalFound && (signalStrength == null)) {
                return;
            }
        }
        // Guards against re-entry from the listener and the asynchronous callback overlapping;
        // every return after the increment below decrements it again.
        if (cellUpdateDepth > 0) {
            return;
        }
        cellUpdateDepth++;
        long thisCellInfoTime = 0;
        int towerCount = 0;
        int registeredCount = 0;
        CellData firstCell = null;
        CellData secondCell = null;
        try {
            CellData cellData = new CellData();
            // The asynchronous callback passes null, so the service is fetched from the
            // application context.
            TelephonyManager tm = telephonyManager;
            if (telephonyManager == null) {
                tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            }
            List<CellInfo> cellInfoList;
            List<CellInfo> reportedList;
            try {
                thisCellInfoTime = System.currentTimeMillis();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (cil != null) {
                        for (CellInfo cell : cil) {
                            // CellInfo timestamps count nanoseconds since boot, so the first
                            // cell's age in milliseconds is subtracted from wall-clock time. For
                            // example, a cell stamped 2.5 s ago moves the time back by 2500 ms.
                            long offset = (SystemClock.elapsedRealtimeNanos() - cell.getTimeStamp()) / (1000 * 1000);
                            thisCellInfoTime -= offset;
                            break;
                        }
                        cellInfoList = cil;
                        reportedList = cil;
                    } else if ((lastCellInfoTime == 0) && (signalStrength == null) && (cil == null)) {
                        reportedList = tm.getAllCellInfo();
                        cellInfoList = reportedList;
                    } else {
                        // A SignalStrength call on API 29 and later gets no list here, which sends
                        // it to the SignalStrength-only branch below.
                        reportedList = cil;
                        cellInfoList = null;
                    }
                } else if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) || (signalStrength == null)) {
                    cellInfoList = tm.getAllCellInfo();
                    reportedList = cil;
                } else {
                    reportedList = cil;
                    cellInfoList = null;
                }
            } catch (Exception ex) {
                reportedList = cil;
                cellInfoList = null;
            }
            // A null list is treated like an empty one: no towers.
            if (cellInfoList == null) {
                hasCellTowers = false;
                cellTowerCount = 0;
            } else if (cellInfoList.size() != 0) {
                hasCellTowers = true;
                cellTowerCount = cellInfoList.size();
            } else {
                hasCellTowers = false;
                cellTowerCount = 0;
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (reportedList == null)) {
                hasCellTowers = false;
            }

            if (hasCellTowers) {
                // Samsung devices may report every cell with a fixed -51 dBm placeholder.
                boolean allPlaceholders = false;
                try {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (Build.MANUFACTURER.toLowerCase().contains("samsung"))) {
                        int placeholderCount = 0;
                        // Counts leading GSM and WCDMA cells that report exactly -51 dBm and stops
                        // at the first cell of another type or strength, so placeholderCount
                        // equals the list size only when every cell qualifies.
                        for (CellInfo cell : cellInfoList) {
                            int sigLvl;
                            if (cell instanceof CellInfoGsm) {
                                sigLvl = ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
                            } else if (cell instanceof CellInfoWcdma) {
                                sigLvl = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
                            } else {
                                break;
                            }
                            if (sigLvl != -51) {
                                break;
                            }
                            placeholderCount++;
                        }
                        // If every cell is a placeholder and there is no SignalStrength, the pass
                        // gives up and cellUpdateSkipped stops later API 29+ list requests. If
                        // there is a SignalStrength, allPlaceholders makes the loop below drop or blank
                        // unregistered -51 cells.
                        if (cellInfoList.size() == placeholderCount) {
                            if (signalStrength == null) {
                                cellUpdateSkipped = true;
                                cellUpdateDepth--;
                                return;
                            }
                            allPlaceholders = true;
                        }
                    }
                } catch (Exception e) {
                    allPlaceholders = false;
                }
                // Only the first registered GSM, WCDMA or out-of-range cell is checked against the
                // SignalStrength, so a second registered SIM keeps its own list values.
                boolean registeredCellReconciled = false;
                try {
                    for (CellInfo cell : cellInfoList) {
                        // Counts every listed cell, registered or not; cells dropped below
                        // decrement it again.
                        towerCount++;
                        int cellDbm = Integer.MAX_VALUE;
                        int cellLevel = 0;
                        int cid = Integer.MAX_VALUE;
                        long longCid = Long.MAX_VALUE;
                        int mcc = Integer.MAX_VALUE;
                        int mnc = Integer.MAX_VALUE;
                        int lac = Integer.MAX_VALUE;
                        int tac = Integer.MAX_VALUE;
                        int arfcn = Integer.MAX_VALUE;
                        int networkClass = 0;
                        int signalColor = Integer.MAX_VALUE;
                        String cellTypeName = "";
                        String spName = "";
                        boolean isRegistered = false;
                        int dbmMin = Integer.MAX_VALUE;
                        int dbmMax = Integer.MAX_VALUE;
                        if (cell instanceof CellInfoLte) {
                            cellDbm = ((CellInfoLte) cell).getCellSignalStrength().getDbm();
                            cellLevel = ((CellInfoLte) cell).getCellSignalStrength().getLevel();
                            cellTypeName = context.getString(R.string.lte_4g);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // On API 29 and later LTE takes the higher of the platform level
                                // and the dBm-derived level, so a reading of -95 dBm or better
                                // always shows 4 bars.
                                int altLevel = signalLevel(1, cellDbm);
                                if (altLevel > cellLevel) {
                                    cellLevel = altLevel;
                                }
                            }
                            cid = ((CellInfoLte) cell).getCellIdentity().getCi();
                            mcc = ((CellInfoLte) cell).getCellIdentity().getMcc();
                            mnc = ((CellInfoLte) cell).getCellIdentity().getMnc();
                            isRegistered = cell.isRegistered();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                spName = ((CellInfoLte) cell).getCellIdentity().getOperatorAlphaShort().toString();
                            }
                            tac = ((CellInfoLte) cell).getCellIdentity().getTac();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                arfcn = ((CellInfoLte) cell).getCellIdentity().getEarfcn();
                            } else {
                                arfcn = Integer.MAX_VALUE;
                            }
                            signalColor = levelColor(1, cellDbm, cellLevel);
                            dbmMin = -140;
                            networkClass = 1;
                            dbmMax = -44;
                        } else if (cell instanceof CellInfoGsm) {
                            cellDbm = ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
                            cellLevel = ((CellInfoGsm) cell).getCellSignalStrength().getLevel();
                            cid = ((CellInfoGsm) cell).getCellIdentity().getCid();
                            mcc = ((CellInfoGsm) cell).getCellIdentity().getMcc();
                            mnc = ((CellInfoGsm) cell).getCellIdentity().getMnc();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                spName = ((CellInfoGsm) cell).getCellIdentity().getOperatorAlphaShort().toString();
                            }
                            lac = ((CellInfoGsm) cell).getCellIdentity().getLac();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                arfcn = ((CellInfoGsm) cell).getCellIdentity().getArfcn();
                            } else {
                                arfcn = Integer.MAX_VALUE;
                            }
                            isRegistered = cell.isRegistered();
                            cellTypeName = context.getString(R.string.gsm);
                            signalColor = levelColor(2, cellDbm, cellLevel);
                            // The registered cell's list dBm may be replaced by resolveGsmDbm. The
                            // level then comes from SignalStrength.getLevel on API 23 and later,
                            // or from the dBm thresholds before.
                            if ((isRegistered) && (!registeredCellReconciled)) {
                                int newDbm = resolveGsmDbm(signalStrength, cellDbm);
                                if (newDbm != Integer.MAX_VALUE) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        cellLevel = signalStrength.getLevel();
                                    } else {
                                        cellLevel = signalLevel(2, newDbm);
                                    }
                                    signalColor = levelColor(2, newDbm, cellLevel);
                                    cellSignalFound = true;
                                    cellDbm = newDbm;
                                }
                                registeredCellReconciled = true;
                            }
                            // On a manufacturer-name match, an unregistered cell at exactly -51
                            // dBm with an ID below 9999, an ID of 65535, or an all--51 list is not
                            // counted and is skipped.
                            if ((!isRegistered) && (cellDbm == -51) && ((cid < 9999) || (cid == 65535) || allPlaceholders) && (Build.MANUFACTURER.toLowerCase().contains("samsung"))) {
                                towerCount--;
                                continue;
                            }
                            // When every listed cell read -51, unregistered cells keep their place
                            // in the count but lose the dBm value, so they show as unknown.
                            if ((!isRegistered) && allPlaceholders && (cellDbm == -51)) {
                                cellDbm = Integer.MAX_VALUE;
                            }
                            networkClass = 2;
                            dbmMin = -113;
                            dbmMax = -51;
                        } else if (cell instanceof CellInfoCdma) {
                            cellDbm = ((CellInfoCdma) cell).getCellSignalStrength().getDbm();
                            cellLevel = ((CellInfoCdma) cell).getCellSignalStrength().getLevel();
                            cid = ((CellInfoCdma) cell).getCellIdentity().getSystemId();
                            isRegistered = cell.isRegistered();
                            cellTypeName = context.getString(R.string.cdma);
                            networkClass = 3;
                            dbmMax = -40;
                            signalColor = levelColor(3, cellDbm, cellLevel);
                            dbmMin = -120;
                        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (cell instanceof CellInfoWcdma)) {
                            cellDbm = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
                            int asu = ((CellInfoWcdma) cell).getCellSignalStrength().getAsuLevel();
                            cellLevel = ((CellInfoWcdma) cell).getCellSignalStrength().getLevel();
                            cid = ((CellInfoWcdma) cell).getCellIdentity().getCid();
                            mcc = ((CellInfoWcdma) cell).getCellIdentity().getMcc();
                            mnc = ((CellInfoWcdma) cell).getCellIdentity().getMnc();
                            isRegistered = cell.isRegistered();
                            lac = ((CellInfoWcdma) cell).getCellIdentity().getLac();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                arfcn = ((CellInfoWcdma) cell).getCellIdentity().getUarfcn();
                            } else {
                                arfcn = Integer.MAX_VALUE;
                            }
                            cellTypeName = context.getString(R.string.wcdma_3g);
                            signalColor = levelColor(4, cellDbm, cellLevel);
                            if ((isRegistered) && (!registeredCellReconciled)) {
                                int newDbm = resolveGsmDbm(signalStrength, cellDbm);
                                if (newDbm != Integer.MAX_VALUE) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        cellLevel = signalStrength.getLevel();
                                    } else {
                                        cellLevel = signalLevel(4, newDbm);
                                    }
                                    signalColor = levelColor(4, newDbm, cellLevel);
                                    cellSignalFound = true;
                                    cellDbm = newDbm;
                                } else if ((isRegistered) && (signalStrength == null) && (cellDbm == -113)) {
                                    cellUpdateSkipped = true;
                                    cellUpdateDepth--;
                                    return;
                                } else if ((isRegistered) && (signalStrength == null) && (cellDbm == -120) && (asu == 0)) {
                                    cellUpdateSkipped = true;
                                    cellUpdateDepth--;
                                    return;
                                }
                                registeredCellReconciled = true;
                            }
                            if ((!isRegistered) && (cellDbm == -51) && ((cid < 9999) || (cid == 65535) || allPlaceholders) && (Build.MANUFACTURER.toLowerCase().contains("samsung"))) {
                                towerCount--;
                                continue;
                            }
                            if ((!isRegistered) && allPlaceholders && (cellDbm == -51)) {
                                cellDbm = Integer.MAX_VALUE;
                            }
                            dbmMax = -51;
                            dbmMin = -113;
                            networkClass = 4;
                        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (cell instanceof CellInfoNr)) {
                            cellDbm = ((CellInfoNr) cell).getCellSignalStrength().getDbm();
                            cellLevel = ((CellInfoNr) cell).getCellSignalStrength().getLevel();
                            isRegistered = cell.isRegistered();
                            try {
                                spName = ((CellInfoNr) cell).getCellIdentity().getOperatorAlphaShort().toString();
                                CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
                                longCid = id.getNci();
                                // Both maximum values mean no NR cell ID. Otherwise the low 31
                                // bits become the int ID; for example, an NCI of 0x100000005 gives
                                // 5, while longCid keeps the full value.
                                if ((longCid != Long.MAX_VALUE) && (longCid != Integer.MAX_VALUE)) {
                                    cid = (int) (longCid & 0x7fffffffL);
                                } else {
                                    longCid = Long.MAX_VALUE;
                                    cid = Integer.MAX_VALUE;
                                }
                                tac = id.getTac();
                                arfcn = id.getNrarfcn();
                                try {
                                    mcc = Integer.parseInt(id.getMccString());
                                    mnc = Integer.parseInt(id.getMncString());
                                } catch (Exception e) {
                                    mnc = Integer.MAX_VALUE;
                                }
                            } catch (Exception e) {
                                mnc = Integer.MAX_VALUE;
                                arfcn = Integer.MAX_VALUE;
                                mcc = Integer.MAX_VALUE;
                            }
                            cellTypeName = context.getString(R.string.nr_5g);
                            signalColor = levelColor(6, cellDbm, cellLevel);
                            dbmMin = -140;
                            networkClass = 6;
                            dbmMax = -44;
                        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (cell instanceof CellInfoTdscdma)) {
                            cellDbm = ((CellInfoTdscdma) cell).getCellSignalStrength().getDbm();
                            cellLevel = ((CellInfoTdscdma) cell).getCellSignalStrength().getLevel();
                            isRegistered = cell.isRegistered();
                            try {
                                spName = ((CellInfoTdscdma) cell).getCellIdentity().getOperatorAlphaShort().toString();
                                cid = ((CellInfoTdscdma) cell).getCellIdentity().getCid();
                                lac = ((CellInfoTdscdma) cell).getCellIdentity().getLac();
                                arfcn = ((CellInfoTdscdma) cell).getCellIdentity().getUarfcn();
                                mcc = Integer.parseInt(((CellInfoTdscdma) cell).getCellIdentity().getMccString());
                                mnc = Integer.parseInt(((CellInfoTdscdma) cell).getCellIdentity().getMncString());
                            } catch (Exception e) {
                            }
                            signalColor = levelColor(5, cellDbm, cellLevel);
                            cellTypeName = "TDSCDMA";
                            dbmMax = -24;
                            networkClass = 5;
                            dbmMin = -120;
                        }
                        // A registered non-NR cell without a usable ID asks the legacy cell
                        // location API. GSM locations supply cell ID and area code; CDMA locations
                        // supply base station and system IDs.
                        if ((isRegistered) && ((cid == 0) || (cid == Integer.MAX_VALUE) || (cid == -1)) && (networkClass != 6)) {
                            try {
                                CellLocation cellLocation = tm.getCellLocation();
                                if (cellLocation != null) {
                                    if (cellLocation instanceof GsmCellLocation) {
                                        cid = ((GsmCellLocation) cellLocation).getCid();
                                        lac = ((GsmCellLocation) cellLocation).getLac();
                                    } else if (cellLocation instanceof CdmaCellLocation) {
                                        cid = ((CdmaCellLocation) cellLocation).getBaseStationId();
                                        lac = ((CdmaCellLocation) cellLocation).getSystemId();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        // 0 and -1 are treated as no ID, the same as the maximum value, and the
                        // long form is cleared with it.
                        if ((cid == -1) || (cid == 0)) {
                            cid = Integer.MAX_VALUE;
                            longCid = Long.MAX_VALUE;
                        }
                        boolean hasDbm;
                        // The dBm counts only inside the range set for the cell type (for example
                        // -140 to -44 for LTE, -113 to -51 for GSM). A cell type not matched above
                        // keeps the maximum values and never qualifies.
                        if ((cellDbm >= dbmMin) && (cellDbm <= dbmMax) && (dbmMin != Integer.MAX_VALUE)) {
                            hasDbm = true;
                        } else if ((isRegistered) && (signalStrength != null) && (!registeredCellReconciled)) {
                            int listedDbm = cellDbm;
                            try {
                                cellDbm = (Integer) SignalStrength.class.getDeclaredMethod("getDbm").invoke(signalStrength);
                            } catch (Exception e) {
                                cellDbm = Integer.MAX_VALUE;
                            }
                            if ((cellDbm >= dbmMin) && (cellDbm <= dbmMax)) {
                                cellLevel = cellSignalLevel(tm, signalStrength);
                                signalColor = levelColor(networkClass, cellDbm, cellLevel);
                                cellSignalFound = true;
                                hasDbm = true;
                            } else {
                                cellDbm = listedDbm;
                                hasDbm = false;
                            }
                            registeredCellReconciled = true;
                        } else {
                            hasDbm = false;
                        }
                        // Any value still out of range clears dBm, level and color together, so
                        // later code sees one consistent "no reading" state.
                        if ((cellDbm < dbmMin) || (cellDbm > dbmMax)) {
                            cellLevel = Integer.MAX_VALUE;
                            cellDbm = Integer.MAX_VALUE;
                            signalColor = Integer.MAX_VALUE;
                            hasDbm = false;
                        }
                        // Only registered cells are stored; unregistered ones contribute to the
                        // tower count alone.
                        if (isRegistered) {
                            // An MCC and MNC both 0 are treated as unknown before the operator
                            // lookup.
                            if ((mcc == 0) && (mnc == 0)) {
                                mnc = Integer.MAX_VALUE;
                                mcc = Integer.MAX_VALUE;
                            }
                            OperatorInfo info = OperatorLookup.lookup(context, mcc, mnc, isRegistered, spName);
                            String operatorName = info.resolve(info);
                            if (operatorName.length() > 0) {
                                cellData.operatorName = operatorName;
                            }
                            cellData.modeName = cellTypeName;
                            cellData.level = cellLevel;
                            cellData.dbm = cellDbm;
                            cellData.hasDbm = hasDbm;
                            if (!hasDbm) {
                                // Without dBm the bar shows a quarter per level; for example,
                                // level 3 gives 75 %.
                                cellData.percent = (int) (cellLevel * 100.0f / 4.0f);
                            } else {
                                // With dBm the bar is the position within the type's range. For
                                // example, LTE at -90 dBm gives (−90 + 140) / 96 × 100 = 52, and
                                // GSM at -73 dBm gives 40 / 62 × 100 = 64.
                                float offset = cellDbm - dbmMin;
                                cellData.percent = (int) (offset / Math.abs(dbmMin - dbmMax) * 100.0f);
                            }
                            cellData.color = signalColor;
                            cellData.dbmMin = dbmMin;
                            cellData.dbmMax = dbmMax;
                            cellData.networkClass = networkClass;
                            cellData.cid = cid;
                            cellData.longCid = longCid;
                            cellData.lac = lac;
                            cellData.tac = tac;
                            cellData.mcc = mcc;
                            cellData.mnc = mnc;
                            cellData.arfcn = arfcn;
                            cellData.registered = isRegistered;
                            cellData.signalText = DeviceUtils.signalDescription(context, hasDbm, cellDbm, cellLevel);
                            cellData.valid = true;
                            // A second registered cell with the same ID as the first has its ID
                            // cleared so two rows do not show the same cell.
                            if ((firstCell != null) && (firstCell.registered) && (cellData.cid == firstCell.cid)) {
                                cellData.cid = Integer.MAX_VALUE;
                                cellData.longCid = Long.MAX_VALUE;
                            }
                            // Only registered cells reach this point. The first becomes
                            // firstCell, the second secondCell, and the scan stops after two.
                            if (isRegistered) {
                                registeredCount++;
                                if (registeredCount == 1) {
                                    firstCell = new CellData(cellData);
                                } else if (registeredCount == 2) {
                                    secondCell = new CellData(cellData);
                                }
                            }
                            // After two registered cells the rest of the list is not read, so
                            // towerCount then counts only the cells scanned so far.
                            if (registeredCount >= 2) {
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            } else {
                // No usable cell list: one entry is built from the network type, the legacy cell
                // location and the SignalStrength. Without a SignalStrength, dbm stays at the
                // maximum value and nothing is stored.
                int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                try {
                    networkType = tm.getNetworkType();
                } catch (Exception e) {
                }
                int cellStatus = DeviceUtils.cellStatus(activity, tm);
                // Unless DeviceUtils.cellStatus returns one of its two special codes, the network
                // type stands in for the status.
                if ((cellStatus != -777) && (cellStatus != -778)) {
                    cellStatus = networkType;
                }
                int networkClass = 0;
                try {
                    cellModeName = DeviceUtils.networkTypeName(appContext, networkType, true);
                    // LTE combined with either special status is shown as "LTE + " or "LTE / "
                    // followed by the name for that status code.
                    if ((networkType == TelephonyManager.NETWORK_TYPE_LTE) && (cellStatus == -777)) {
                        cellModeName = "LTE + " + DeviceUtils.networkTypeName(context, cellStatus, true);
                    } else if ((networkType == TelephonyManager.NETWORK_TYPE_LTE) && (cellStatus == -778)) {
                        cellModeName = "LTE / " + DeviceUtils.networkTypeName(context, cellStatus, true);
                    }
                    networkClass = DeviceUtils.networkClass(networkType);
                } catch (Exception e) {
                }
                int lac = Integer.MAX_VALUE;
                int cid = Integer.MAX_VALUE;
                int psc = -1;
                try {
                    CellLocation cellLocation = null;
                    // On API 29 and later the legacy cell location is not asked for while on NR.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || (networkType != TelephonyManager.NETWORK_TYPE_NR)) {
                        cellLocation = tm.getCellLocation();
                    }
                    if (cellLocation instanceof GsmCellLocation) {
                        GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                        cid = gsmLocation.getCid();
                        lac = gsmLocation.getLac();
                        // A primary scrambling code other than -1 marks a UMTS cell; it is used
                        // below to pick class 4 instead of 2 when the network class is unknown.
                        psc = gsmLocation.getPsc();
                    } else if (cellLocation instanceof CdmaCellLocation) {
                        cid = ((CdmaCellLocation) cellLocation).getSystemId();
                        cellModeName = context.getString(R.string.cdma);
                        networkClass = 3;
                    }
                } catch (Exception e) {
                }
                int color = Color.LTGRAY;
                int level = 0;
                int dbm = Integer.MAX_VALUE;
                int dbmMin = Integer.MAX_VALUE;
                int dbmMax = Integer.MAX_VALUE;
                if (signalStrength != null) {
                    // Older devices may report LTE values while the network class is still unknown.
                    try {
                        // Before API 29, an unknown class with plausible LTE values in the
                        // SignalStrength (RSRP, RSSNR and LTE signal all in range, read from fixed
                        // tokens and reflection) is treated as LTE.
                        if ((networkClass == 0) && signalStrength.isGsm() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                            int lteSignal = 99;
                            try {
                                lteSignal = (Integer) SignalStrength.class.getMethod("getLteSignalStrength").invoke(signalStrength);
                            } catch (Exception e) {
                            }
                            try {
                                String[] parts = signalStrength.toString().split(" ");
                                int rsrp = Integer.parseInt(parts[9]);
                                int rssnr = Integer.parseInt(parts[11]);
                                if ((rsrp >= -140) && (rsrp <= -44) && (rssnr >= -30) && (rssnr < 300) && (lteSignal >= 0) && (lteSignal <= 63)) {
                                    networkClass = 1;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int count = 0;
                        for (CellSignalStrength css : signalStrength.getCellSignalStrengths()) {
                            dbm = css.getDbm();
                            // Only the first reported signal entry sets level, class, mode name
                            // and range. An out-of-range level is recomputed from dBm, and an
                            // out-of-range dBm becomes unknown.
                            if (++count <= 1) {
                                level = css.getLevel();
                                if (css instanceof CellSignalStrengthLte) {
                                    int altLevel = signalLevel(1, dbm);
                                    if (altLevel > level) {
                                        level = altLevel;
                                    }
                                    cellModeName = "LTE (4G)";
                                    dbmMax = -44;
                                    networkClass = 1;
                                    dbmMin = -140;
                                } else if (css instanceof CellSignalStrengthWcdma) {
                                    cellModeName = "3G";
                                    dbmMax = -51;
                                    networkClass = 4;
                                    dbmMin = -113;
                                } else if (css instanceof CellSignalStrengthGsm) {
                                    cellModeName = "GSM";
                                    dbmMax = -51;
                                    networkClass = 2;
                                    dbmMin = -113;
                                } else if (css instanceof CellSignalStrengthCdma) {
                                    networkClass = 3;
                                    cellModeName = "CDMA";
                                    dbmMax = -40;
                                    dbmMin = -120;
                                } else if (css instanceof CellSignalStrengthNr) {
                                    networkClass = 6;
                                    cellModeName = "NR (5G)";
                                    dbmMax = -44;
                                    dbmMin = -140;
                                } else if (css instanceof CellSignalStrengthTdscdma) {
                                    networkClass = 5;
                                    cellModeName = "TDSCDMA";
                                    dbmMax = -24;
                                    dbmMin = -120;
                                }
                                if ((level < 0) || (level > 4)) {
                                    level = signalLevel(networkClass, dbm);
                                }
                                color = levelColor(networkClass, dbm, level);
                                if ((dbm < dbmMin) || (dbm > dbmMax)) {
                                    dbm = Integer.MAX_VALUE;
                                }
                            }
                        }
                    } else if (signalStrength.isGsm() && ((networkType == TelephonyManager.NETWORK_TYPE_LTE) || (networkClass == 1))) {
                        // Before API 29 the LTE dBm is first read from the tenth token of the
                        // SignalStrength text; an out-of-range value falls back to getLteDbm, then
                        // getDbm, both through reflection.
                        dbm = Integer.parseInt(signalStrength.toString().split(" ")[9]);
                        cellModeName = context.getString(R.string.lte_4g);
                        if ((dbm < -140) || (dbm > -44)) {
                            int lteDbm = Integer.MAX_VALUE;
                            try {
                                lteDbm = (Integer) SignalStrength.class.getMethod("getLteDbm").invoke(signalStrength);
                            } catch (Exception e) {
                            }
                            if ((lteDbm < -140) || (lteDbm > -44)) {
                                try {
                                    lteDbm = (Integer) SignalStrength.class.getDeclaredMethod("getDbm").invoke(signalStrength);
                                    if ((lteDbm >= -140) && (lteDbm <= -44)) {
                                        dbm = lteDbm;
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                dbm = lteDbm;
                            }
                        }
                        // In range, the level comes from getLteLevel when available, else from the
                        // LTE dBm thresholds, and the signal counts as found; out of range leaves
                        // level 0 and no dBm.
                        if ((dbm >= -140) && (dbm <= -44)) {
                            try {
                                level = (Integer) SignalStrength.class.getMethod("getLteLevel").invoke(signalStrength);
                            } catch (Throwable t) {
                                level = signalLevel(1, dbm);
                            }
                            if ((level < 0) || (level > 4)) {
                                level = signalLevel(1, dbm);
                            }
                            color = levelColor(1, dbm, level);
                            cellSignalFound = true;
                        } else {
                            dbm = Integer.MAX_VALUE;
                            level = 0;
                        }
                        networkClass = 1;
                        dbmMin = -140;
                        dbmMax = -44;
                    } else if (signalStrength.isGsm()) {
                        int gsmClass;
                        if (networkClass == 0) {
                            // An unknown class becomes UMTS when a scrambling code was found and
                            // GSM otherwise, so the right dBm thresholds apply.
                            gsmClass = (psc != -1) ? 4 : 2;
                        } else {
                            gsmClass = networkClass;
                        }
                        int gsmStrength = signalStrength.getGsmSignalStrength();
                        if ((gsmStrength != 99) && (gsmStrength >= 0) && (gsmStrength <= 31)) {
                            // For example, ASU 15 gives -83 dBm. ASU 0 gives -113, which the next
                            // steps try to improve.
                            int gsmDbm = (gsmStrength * 2) - 113;
                            if (gsmStrength == 0) {
                                try {
                                    level = (Integer) SignalStrength.class.getMethod("getGsmLevel").invoke(signalStrength);
                                    if ((level < 0) || (level > 4)) {
                                        level = signalLevel(gsmClass, gsmDbm);
                                    }
                                } catch (Throwable t) {
                                    level = signalLevel(gsmClass, gsmDbm);
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                level = signalStrength.getLevel();
                                if ((level < 0) || (level > 4)) {
                                    try {
                                        level = (Integer) SignalStrength.class.getMethod("getGsmLevel").invoke(signalStrength);
                                    } catch (Throwable t) {
                                    }
                                    if ((level < 0) || (level > 4)) {
                                        level = signalLevel(gsmClass, gsmDbm);
                                    }
                                }
                            } else {
                                level = signalLevel(gsmClass, gsmDbm);
                            }
                            dbm = gsmDbm;
                            // -113 dBm is often a placeholder; look for a better reading.
                            if (gsmDbm == -113) {
                                boolean parsed = false;
                                try {
                                    dbm = Integer.parseInt(signalStrength.toString().split(" ")[9]);
                                    parsed = true;
                                } catch (Exception e) {
                                }
                                if (parsed) {
                                    // The text token is accepted only strictly above -113 and no
                                    // higher than -51; otherwise getGsmDbm and then getDbm are
                                    // tried, and if both fail the ASU-derived -113 stays.
                                    if ((dbm != -113) && (dbm > -113) && (dbm <= -51)) {
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                level = signalStrength.getLevel();
                                            }
                                            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (level < 0) || (level > 4)) {
                                                level = signalLevel(gsmClass, dbm);
                                            }
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        dbm = Integer.MAX_VALUE;
                                        try {
                                            dbm = (Integer) SignalStrength.class.getMethod("getGsmDbm").invoke(signalStrength);
                                        } catch (Exception e) {
                                        }
                                        if ((dbm == -113) || (dbm < -113) || (dbm > -51)) {
                                            try {
                                                dbm = (Integer) SignalStrength.class.getDeclaredMethod("getDbm").invoke(signalStrength);
                                            } catch (Exception e) {
                                                dbm = gsmDbm;
                                            }
                                            if ((dbm == -113) || (dbm < -113) || (dbm > -51)) {
                                                dbm = gsmDbm;
                                            } else {
                                                level = signalLevel(gsmClass, dbm);
                                            }
                                        } else {
                                            level = signalLevel(gsmClass, dbm);
                                        }
                                    }
                                }
                            }
                        } else {
                            // An invalid ASU (99 or outside 0 to 31) leaves dBm to getGsmDbm, then
                            // getDbm; if neither is within -113 to -51 there is no reading and
                            // level 0.
                            dbm = Integer.MAX_VALUE;
                            try {
                                dbm = (Integer) SignalStrength.class.getMethod("getGsmDbm").invoke(signalStrength);
                            } catch (Exception e) {
                            }
                            if ((dbm >= -113) && (dbm <= -51)) {
                                level = signalLevel(gsmClass, dbm);
                            } else {
                                dbm = Integer.MAX_VALUE;
                                try {
                                    dbm = (Integer) SignalStrength.class.getDeclaredMethod("getDbm").invoke(signalStrength);
                                    if ((dbm >= -113) && (dbm <= -51)) {
                                        level = signalLevel(gsmClass, dbm);
                                    } else {
                                        dbm = Integer.MAX_VALUE;
                                        level = 0;
                                    }
                                } catch (Exception e) {
                                    level = 0;
                                }
                            }
                        }
                        dbmMax = -51;
                        // The signal counts as found only with a dBm in the GSM range; the range
                        // bounds are set either way for the percentage below.
                        if ((dbm >= -113) && (dbm <= -51)) {
                            color = levelColor(gsmClass, dbm, level);
                            cellSignalFound = true;
                        }
                        dbmMin = -113;
                    } else {
                        dbm = signalStrength.getCdmaDbm();
                        int evdoDbm = signalStrength.getEvdoDbm();
                        // The EVDO value replaces the CDMA one when EVDO is not -120 and CDMA is
                        // -120 or not weaker. For example, CDMA -90 with EVDO -95 gives -95, CDMA
                        // -120 with EVDO -80 gives -80, and CDMA -100 with EVDO -85 keeps -100.
                        if ((evdoDbm != -120) && ((dbm == -120) || (dbm >= evdoDbm))) {
                            dbm = evdoDbm;
                        }
                        if ((dbm >= -120) && (dbm <= -40)) {
                            level = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? signalStrength.getLevel() : combinedCdmaLevel(signalStrength);
                        } else {
                            dbm = Integer.MAX_VALUE;
                            try {
                                dbm = (Integer) SignalStrength.class.getDeclaredMethod("getDbm").invoke(signalStrength);
                                if ((dbm >= -120) && (dbm <= -40)) {
                                    level = signalLevel(networkClass, dbm);
                                } else {
                                    dbm = Integer.MAX_VALUE;
                                    level = 0;
                                }
                            } catch (Exception e) {
                                level = 0;
                            }
                        }
                        dbmMin = -120;
                        if ((dbm >= -120) && (dbm <= -40)) {
                            cellModeName = context.getString(R.string.cdma);
                            networkClass = 3;
                            color = levelColor(3, dbm, level);
                            cellSignalFound = true;
                        }
                        dbmMax = -40;
                    }
                }
                // The operator lookup gets no MCC or MNC here, so the name depends only on what
                // OperatorLookup resolves by itself.
                if (dbm != Integer.MAX_VALUE) {
                    OperatorInfo info = OperatorLookup.lookup(context, Integer.MAX_VALUE, Integer.MAX_VALUE, true, "");
                    String operatorName = info.resolve(info);
                    if (operatorName.length() > 0) {
                        cellData.operatorName = operatorName;
                    }
                    cellData.modeName = cellModeName;
                    cellData.level = level;
                    cellData.dbm = dbm;
                    cellData.hasDbm = true;
                    // Same range formula as the list path; for example, CDMA at -80 dBm gives 40 /
                    // 80 × 100 = 50 %.
                    cellData.percent = (int) ((float) (dbm - dbmMin) / Math.abs(dbmMin - dbmMax) * 100.0f);
                    cellData.color = color;
                    cellData.dbmMin = dbmMin;
                    cellData.dbmMax = dbmMax;
                    cellData.networkClass = networkClass;
                    cellData.cid = cid;
                    cellData.longCid = Long.MAX_VALUE;
                    cellData.lac = lac;
                    cellData.tac = Integer.MAX_VALUE;
                    cellData.mcc = Integer.MAX_VALUE;
                    cellData.mnc = Integer.MAX_VALUE;
                    cellData.arfcn = Integer.MAX_VALUE;
                    cellData.registered = true;
                    cellData.signalText = DeviceUtils.signalDescription(context, true, dbm, level);
                    cellData.valid = true;
                    // Without a cell list the number of towers is unknown.
                    towerCount = -1;
                    try {
                        firstCell = new CellData(cellData);
                    } catch (Exception e) {
                        firstCell = null;
                    }
                    registeredCount = 1;
                }
            }
        } catch (Exception ex) {
            firstCell = null;
            registeredCount = 0;
            secondCell = null;
            towerCount = 0;
        }
        cellRefreshPending = false;
        // primaryCell is replaced only when this pass found a registered cell, so an empty pass
        // keeps the previous value on screen.
        if (firstCell != null) {
            try {
                primaryCell = new CellData(firstCell);
                primaryCell.timestamp = thisCellInfoTime;
                primaryCell.towerCount = towerCount;
                primaryCell.registeredCount = registeredCount;
                cellUpdateCount++;
            } catch (Exception ex) {
                // If copying fails the pending flag is set at once, so the old primaryCell is
                // still drawn.
                cellRefreshPending = true;
                cellUpdateDepth--;
                return;
            }
        }
        try {
            // secondaryCell is likewise replaced only when a second registered cell was found,
            // otherwise the older value remains.
            if (secondCell != null) {
                secondaryCell = new CellData(secondCell);
                secondaryCell.timestamp = thisCellInfoTime;
                secondaryCell.towerCount = towerCount;
                secondaryCell.registeredCount = registeredCount;
                if (secondCell.cid == firstCell.cid) {
                    secondCell.cid = Integer.MAX_VALUE;
                    secondCell.longCid = Long.MAX_VALUE;
                }
            }
            // Only a test run records a "no cell registered" primary entry when towers were seen
            // but none was registered.
            if (testRun && (firstCell == null) && (secondCell == null) && (towerCount > 0)) {
                primaryCell = new CellData();
                primaryCell.noCellRegistered = true;
                primaryCell.timestamp = thisCellInfoTime;
                primaryCell.towerCount = towerCount;
                primaryCell.registeredCount = registeredCount;
            }
            // Updated only when the pass got this far, which turns on the fresh-list requests in
            // refreshCellInfo for later signal callbacks.
            lastCellInfoTime = thisCellInfoTime;
        } catch (Exception ex) {
        }
        // Raised last, after both static cells are in place, so updateCellularDisplay never sees a
        // half-updated pair.
        cellRefreshPending = true;
        cellUpdateDepth--;
    }

    /**
     * Opens the system wireless settings; if no activity handles the intent, the exception is
     * swallowed.
     */
    public void cellular_actions_click(View view) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (Exception ex) {
        }
    }

    /**
     * Toggles the CPU details panel and its expand icon. The new cpuDetailsVisible value also
     * controls the process refresh in CpuUsageUpdater and the details drawing in cpuTask; in lite
     * mode the toggle is disabled.
     */
    public void cpu_actions_click(View view) {
        try {
            if (!cpuDetailsDisabled) {
                TextView cpuDetailsText = (TextView) findViewById(R.id.CPUdetails);
                if (cpuDetailsVisible) {
                    cpuDetailsVisible = false;
                    if (cpuActionsIcon != null) {
                        cpuActionsIcon.setImageResource(R.drawable.ic_expand_more);
                    }
                    cpuDetailsText.setVisibility(View.GONE);
                } else {
                    cpuDetailsVisible = true;
                    if (cpuActionsIcon != null) {
                        cpuActionsIcon.setImageResource(R.drawable.ic_expand_less);
                    }
                    cpuDetailsText.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
        }
    }

    public void battery_actions_click(View view) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
        } catch (Exception ex) {
        }
    }

    /**
     * API 25 and later open the storage manager screen; older versions open the internal storage
     * settings.
     */
    public void storage_actions_click(View view) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                activity.startActivity(new Intent(StorageManager.ACTION_MANAGE_STORAGE));
            } else {
                activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
            }
        } catch (Exception ex) {
        }
    }

    public void storage_ext_actions_click(View view) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS));
        } catch (Exception ex) {
        }
    }

    public void memory_actions_click(View view) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        } catch (Exception ex) {
        }
    }

    public void wifi_actions_click(View view) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (Exception ex) {
        }
    }

    /**
     * Shows or hides the per-core frequency rows and the model text together. This is done only in
     * the isAndInfoBuild() variant outside lite mode with frequency reading enabled; rows not yet
     * bound in cpuTask just throw and are skipped.
     */
    public void cpu_actions_click_icon(View view) {
        try {
            if (ScrollingActivityStart.isAndInfoBuild()) {
                if (!DeviceUtils.isLiteMode()) {
                    if (!cpuFreqDisabled) {
                        for (int loop = 0; loop < DeviceUtils.cpuCount; loop++) {
                            if ((loop >= 0) && (loop <= 9)) {
                                try {
                                    if (cpuFreqExpanded) {
                                        cpuGroups[loop].setVisibility(View.GONE);
                                    } else {
                                        cpuGroups[loop].setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (cpuFreqExpanded) {
                            cpuFreqText.setVisibility(View.GONE);
                            cpuFreqExpanded = false;
                        } else {
                            cpuFreqText.setVisibility(View.VISIBLE);
                            cpuFreqExpanded = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears running so every task and worker loop ends, then either opens the results screen
     * (setting its static flag) or closes this one, depending on the build.
     */
    public void sendMessageBack(View view) {
        running = false;
        if (ScrollingActivityStart.isAndInfoBuild()) {
            ScrollingActivityStart.resultsShown = true;
            Intent intent = new Intent(this, ScrollingActivityResults.class);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * English users go straight to the help page; others get the About screen.
     */
    public void onlineInstructions(View view) {
        if (ScrollingActivityStart.isEnglish) {
            About.openHelpPage(activity);
        } else {
            startActivity(new Intent(this, About.class));
        }
    }

    /**
     * Sleeps in 100 ms steps so a cleared running flag is noticed within about 100 ms. The total
     * rounds up to the next step; for example, 150 sleeps 200 ms, and 5000 sleeps 50 steps.
     */
    void sleepWhileRunning(int sleepTime) {
        while ((running) && (sleepTime > 0)) {
            SystemClock.sleep(100);
            sleepTime -= 100;
        }
    }

    /**
     * Receives the result of the store page opened by openMarketPage; nothing is done with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * One-time setup: picks the layout by build, keeps the screen on, binds views, sizes the CPU
     * arrays and decides whether frequency monitoring is enabled. The tasks and threads are
     * started later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout choice sets useNewLayout, which bindViews reads, so it must come first.
        if (ScrollingActivityStart.isAndInfoBuild()) {
            setContentView(R.layout.activity_scrolling_activity_monitor_andinfo);
            useNewLayout = true;
        } else if (!ScrollingActivityStart.removeAdsPurchased && !DeviceUtils.isLiteMode()) {
            setContentView(R.layout.activity_scrolling_activity_monitor_free_pre_oreo);
            useNewLayout = false;
        } else {
            setContentView(R.layout.activity_scrolling_activity_monitor_andtest_oreo_later);
            useNewLayout = true;
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appContext = getApplicationContext();
        activity = this;
        if (ScrollingActivityStart.isAndInfoBuild()) {
            NoticeHelper.register(this);
        }
        if (ScrollingActivityStart.isAndInfoBuild()) {
            initAppRater();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // bindViews sets hasTelephony and the screen-size flags that the frequency and permission
        // checks below depend on.
        bindViews();
        cpuTimes = new CpuTimes[maxCpuCores];
        previousCpuTimes = new CpuTimes[maxCpuCores];
        // Process slots exist only in these two builds; cpuTask's details code reads them when
        // details are shown outside the isAndInfoBuild() variant.
        if (ScrollingActivityStart.isAndTestBuild() || ScrollingActivityStart.isAppTestProBuild()) {
            try {
                processInfos = new ProcessInfo[5];
                for (int loop = 0; loop < 5; loop++) {
                    processInfos[loop] = new ProcessInfo();
                }
            } catch (Exception ex) {
            }
        }
        cpuLabel = getString(R.string.cpu);
        mhzUnit = getString(R.string.units_megahertz);
        stoppedLabel = getString(R.string.stopped);
        locationWarningShown = false;
        // Frequency monitoring is enabled for that build on API 23 and later on a screen not
        // marked medium, or in lite mode; every other case disables it, and startWorkerThreads
        // then skips that thread.
        if ((ScrollingActivityStart.isAndInfoBuild() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !mediumScreen) || DeviceUtils.isLiteMode()) {
            cpuStatReader.init(appContext);
            cpuFreqStarted = false;
            cpuFreqUnsupported = false;
            cpuFreqScanned = false;
        } else {
            cpuFreqDisabled = true;
        }
        // Without location permission, AudioSupportCheck runs its own check; its request code is
        // handled in onRequestPermissionsResult.
        if (!checkLocationPermission(activity)) {
            try {
                new AudioSupportCheck().check(activity, appContext, hasTelephony);
            } catch (Exception ex) {
            }
        }
        if (ScrollingActivityStart.isAndInfoBuild()) {
            // The running check skips the rating dialog if the screen has already paused before
            // the half-second delay ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        showRateDialog(activity, appContext);
                    }
                }
            }, 500);
        }
        if (ScrollingActivityStart.isAndInfoBuild()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (NoticeHelper.pendingMessage.length() > 0) {
                            NoticeHelper.showPending();
                        }
                    } catch (Exception ex) {
                    }
                }
            }, 1000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scrolling_activity_start, menu);
        return true;
    }

    /**
     * Only the About item is handled, and only in the three builds listed; everything else goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        if (ScrollingActivityStart.isAndInfoBuild()) {
            if (item.getItemId() != R.id.action_about) {
                return super.onOptionsItemSelected(item);
            }
            intent = new Intent(this, About.class);
        } else {
            if ((!ScrollingActivityStart.isAndTestBuild() && !ScrollingActivityStart.isAppTestProBuild())
                    || (item.getItemId() != R.id.action_about)) {
                return super.onOptionsItemSelected(item);
            }
            intent = new Intent(this, About.class);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Denied permissions from AudioSupportCheck's request are recorded one by one, skipping empty
     * names; other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AudioSupportCheck.REQUEST_CODE) {
            try {
                for (int j = 0; j < grantResults.length; j++) {
                    if (permissions[j].length() > 0) {
                        if (grantResults[j] == PackageManager.PERMISSION_DENIED) {
                            AudioSupportCheck.notePermissionDenied(this, permissions[j]);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Stops the loops and unregisters the signal listener before the default back handling.
     */
    @Override
    public void onBackPressed() {
        running = false;
        try {
            if (cellListener != null) {
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Stops the tick tasks and the worker threads (within about 100 ms) and unregisters signal
        // updates. The pending ticks are dropped so they cannot run on after a quick resume.
        running = false;
        updateHandler.removeCallbacksAndMessages(null);
        cpuHandler.removeCallbacksAndMessages(null);
        try {
            if (cellListener != null) {
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * Unregisters the listener again in case a pause did not reach that step.
     */
    @Override
    public void onDestroy() {
        try {
            if (cellListener != null) {
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Restarts monitoring: resets the caches, registers the signal listener if permission allows,
     * builds and posts the update and CPU tasks, then sets running and starts the worker threads.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clears the ready flags and the last-drawn values so the first pass after resume redraws
        // everything.
        resetState();
        // With permission already granted the per-tick recheck is switched off and the cached SIM,
        // network and cell data are dropped so stale values are not shown.
        if (checkLocationPermission(activity)) {
            try {
                awaitingLocationPermission = false;
                networkInfo = null;
                simInfo = null;
                primaryCell = null;
                secondaryCell = null;
                if (hasTelephony) {
                    cellListener = new CellStateListener();
                    telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                }
            } catch (Exception ex) {
            }
        }
        updateHandler = new Handler();
        updateTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // A cleared running flag ends the task without reposting it.
                    if (!running) {
                        return;
                    }
                    try {
                        memoryInfo = DeviceUtils.readMemoryInfo(activity, appContext);
                    } catch (Exception e) {
                    }
                    // Battery is read on even ticks only, about every two seconds.
                    if (tickCount % 2 == 0) {
                        try {
                            batteryInfo = DeviceUtils.readBatteryInfo(activity, appContext);
                        } catch (Exception e) {
                        }
                    }
                    // dualSim starts from the previous SIM data and is updated after any re-read,
                    // so the cellular display always gets a value.
                    boolean dualSim = (simInfo != null ? simInfo.dualSim : false);
                    if (tickCount % 2 == 0) {
                        try {
                            // SIM and network objects are rebuilt on every tenth tick and
                            // refreshed in place on the other even ticks.
                            if ((tickCount % 10) == 0) {
                                simInfo = new ReportData(activity, appContext);
                                if (simInfo != null) {
                                    dualSim = simInfo.dualSim;
                                }
                                networkInfo = new NetworkInfo(activity, appContext, dualSim);
                            } else {
                                if (simInfo != null) {
                                    simInfo.refresh(activity, appContext);
                                    if (simInfo != null) {
                                        dualSim = simInfo.dualSim;
                                    }
                                    networkInfo.update(activity, appContext, dualSim);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    try {
                        if ((tickCount % 2) == 0) {
                            wifiInfo = DeviceUtils.readWifi(activity, appContext);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // An invalid external storage reading hides its group once; clearing
                        // externalStorageVisible also stops StorageUpdater from reading it again.
                        if ((externalStorageInfo != null) && (!externalStorageInfo.valid) && (externalStorageHidePending)) {
                            externalStorageVisible = false;
                            storageExtGroup.setVisibility(View.GONE);
                            externalStorageHidePending = false;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if ((memoryInfo != null) && (memoryInfo.valid)) {
                            // The memory heading is redrawn on a change of more than 5 MB, or on
                            // every tenth tick even without one.
                            if ((Math.abs(memoryInfo.usedMb - lastMemoryUsed) > 5) || ((tickCount % 10) == 0)) {
                                lastMemoryUsed = memoryInfo.usedMb;
                                if (ScrollingActivityStart.isEnglish && !largeScreen && !ScrollingActivityStart.removeAdsPurchased) {
                                    memoryHeading.setText(String.format("%s used %.1f %s / %.1f %s", getString(R.string.hardware_memory), memoryInfo.usedMb, getString(R.string.unit_megabytes), memoryInfo.totalMb, getString(R.string.unit_megabytes)));
                                } else {
                                    memoryHeading.setText(String.format("%s %.1f %s / %.1f %s", getString(R.string.hardware_memory), memoryInfo.usedMb, getString(R.string.unit_megabytes), memoryInfo.totalMb, getString(R.string.unit_megabytes)));
                                }
                                memoryColor = memoryPercentColor(memoryInfo.percent);
                                setBarColorIfChanged(memoryProgress, memoryInfo.percent, memoryColor, lastMemoryColor);
                                lastMemoryColor = memoryColor;
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if ((storageDataReady) && (storageInfo != null)) {
                            if (storageInfo.valid) {
                                // Storage is redrawn on a change of more than 0.1 GB, or on ticks
                                // 8, 18, 28 and so on.
                                if ((Math.abs(storageInfo.usedGb - lastStorageUsed) > 0.1f) || ((tickCount + 2) % 10) == 0) {
                                    lastStorageUsed = storageInfo.usedGb;
                                    if ("de".equals(getString(R.string.lang))) {
                                        storageHeading.setText(String.format("%s %.1f %s / %.1f %s", getString(R.string.hardware_storage) + " belegt", storageInfo.usedGb, getString(R.string.unit_gigabytes), storageInfo.totalGb, getString(R.string.unit_gigabytes)));
                                    } else {
                                        storageHeading.setText(String.format("%s %.1f %s / %.1f %s", getString(R.string.hardware_storage), storageInfo.usedGb, getString(R.string.unit_gigabytes), storageInfo.totalGb, getString(R.string.unit_gigabytes)));
                                    }
                                    storageColor = storagePercentColor(storageInfo.percent);
                                    setBarColorIfChanged(storageProgress, storageInfo.percent, storageColor, lastStorageColor);
                                    lastStorageColor = storageColor;
                                    // On English builds storage above 80 % shows a cleanup hint;
                                    // on API 25 and later the storage action icon also turns into
                                    // a cleanup icon.
                                    if ((ScrollingActivityStart.isEnglish) && (storageInfo.percent > 80)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                            cacheHeadingText.setText(R.string.storage_cleanup_new);
                                            if (storageActionsIcon != null) {
                                                storageActionsIcon.setImageResource(R.drawable.ic_cleanup);
                                                storageActionsIcon.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            cacheHeadingText.setText(R.string.storage_cleanup_old);
                                        }
                                        cacheHeadingText.setVisibility(View.VISIBLE);
                                        cleanupVisible = true;
                                    } else {
                                        if (cleanupVisible) {
                                            cleanupVisible = false;
                                            cacheHeadingText.setVisibility(View.GONE);
                                        }
                                    }
                                    // The ready flag is cleared only when the heading is redrawn,
                                    // so StorageUpdater stays blocked until a change or a
                                    // scheduled redraw tick arrives.
                                    storageDataReady = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (externalStorageInfo != null) {
                            // A valid external reading is drawn on every tick; otherwise, while
                            // hiding is still pending, the heading shows none with a grey empty
                            // bar.
                            if ((externalStorageVisible) && (externalStorageInfo.valid)) {
                                storageExtHeading.setText(String.format("%s %.1f %s / %.1f %s", getString(R.string.hardware_storage_external), externalStorageInfo.usedGb, getString(R.string.unit_gigabytes), externalStorageInfo.totalGb, getString(R.string.unit_gigabytes)));
                                setBarColor(storageExtProgress, externalStorageInfo.percent, storagePercentColor(externalStorageInfo.percent));
                            } else if (externalStorageHidePending) {
                                storageExtHeading.setText(getString(R.string.hardware_storage_external_storage) + ": " + getString(R.string.none));
                                storageExtProgress.setProgress(0);
                                setBarColor(storageExtProgress, 0, Color.LTGRAY);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (batteryInfo != null) {
                            if (batteryInfo.valid) {
                                // The battery heading is redrawn on a change of more than one
                                // percentage point, for example 50.0 to 51.5, or on every fourth
                                // tick.
                                if (Math.abs(batteryInfo.level - lastBatteryLevel) > 1f || (tickCount % 4) == 0) {
                                    lastBatteryLevel = batteryInfo.level;
                                    batteryHeading.setTextColor(Color.LTGRAY);
                                    if ("ja".equals(getString(R.string.lang))) {
                                        batteryHeading.setText(String.format("%.1f%% [%s] [%s]", batteryInfo.level, batteryInfo.status, batteryInfo.health));
                                    } else if (ScrollingActivityStart.isEnglish) {
                                        batteryHeading.setText(String.format("%.1f%% [%s] [%s: %s]", batteryInfo.level, batteryInfo.status, "Health", batteryInfo.health));
                                    } else {
                                        batteryHeading.setText(String.format("%.1f%% [%s] [%s: %s]", batteryInfo.level, batteryInfo.status, getString(R.string.battery_health), batteryInfo.health));
                                    }
                                    // Bar value and color use the rounded level together with the
                                    // health code; a level of 1 % or less also turns the heading
                                    // red.
                                    batteryColor = chargeLevelColor(Math.round(batteryInfo.level), batteryInfo.healthCode);
                                    setBarColorIfChanged(batteryProgress, Math.round(batteryInfo.level), batteryColor, lastBatteryColor);
                                    lastBatteryColor = batteryColor;
                                    if (batteryInfo.level <= 1.0f) {
                                        batteryHeading.setTextColor(Color.RED);
                                    }
                                }
                            } else {
                                batteryHeading.setTextColor(Color.RED);
                                batteryHeading.setText(getString(R.string.hardware_battery) + ": " + getString(R.string.unknown));
                                setBarColor(batteryProgress, 0, Color.LTGRAY);
                                lastBatteryColor = Color.LTGRAY;
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // The SIM summary is rebuilt on even ticks; updateSimSummary itself skips
                        // setting the text when it has not changed.
                        if ((tickCount % 2) == 0) {
                            updateSimSummary();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // Called on every tick, but it draws cell data only when collectCellInfo
                        // has produced a fresh result.
                        updateCellularDisplay(dualSim);
                    } catch (Exception e) {
                    }
                    try {
                        if (wifiInfo != null) {
                            if (wifiInfo.connected) {
                                // Wi-Fi is redrawn when the RSSI moves by more than 2 or on every
                                // sixth tick; an empty title hides the name line.
                                if (Math.abs(wifiInfo.rssi - lastWifiRssi) > 2 || (tickCount % 6) == 0) {
                                    lastWifiRssi = wifiInfo.rssi;
                                    wifiHeading.setTextColor(Color.LTGRAY);
                                    if (wifiInfo.title.length() == 0) {
                                        wifiHeading.setVisibility(View.GONE);
                                    } else {
                                        wifiHeading.setVisibility(View.VISIBLE);
                                        wifiHeading.setText(String.format("%s", wifiInfo.title));
                                    }
                                    wifiSignalHeading.setText(String.format("%s: %s", getString(R.string.signal), wifiInfo.signalText));
                                    wifiColor = wifiLevelColor(wifiInfo.percent, wifiInfo.signalLevel);
                                    setBarColorIfChanged(wifiProgress, wifiInfo.percent, wifiColor, lastWifiColor);
                                    lastWifiColor = wifiColor;
                                }
                            } else {
                                wifiHeading.setTextColor(Color.RED);
                                if (wifiInfo.networkName.length() > 0) {
                                    wifiHeading.setText(wifiInfo.networkName + " [" + getString(R.string.not_connected) + "]");
                                } else {
                                    wifiHeading.setText(getString(R.string.wifi_signal) + ": " + getString(R.string.unknown));
                                }
                                wifiSignalHeading.setText("");
                                setBarColor(wifiProgress, 0, Color.LTGRAY);
                                lastWifiColor = Color.LTGRAY;
                            }
                        }
                    } catch (Exception e) {
                    }
                    // While awaitingLocationPermission is still true, each tick rechecks the location
                    // permission and, once it is granted, registers a new listener.
                    if (awaitingLocationPermission) {
                        if (checkLocationPermission(activity)) {
                            try {
                                networkInfo = null;
                                simInfo = null;
                                primaryCell = null;
                                secondaryCell = null;
                                if (hasTelephony) {
                                    cellListener = new CellStateListener();
                                    telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                                    telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                    // Skipped when something above throws past its own handler, so the tick
                    // schedule pauses for that pass while the task still reposts itself.
                    tickCount++;
                } catch (Exception ex) {
                }
                // Repeats every second, or every two seconds before API 19.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    updateHandler.postDelayed(this, 1000);
                } else {
                    updateHandler.postDelayed(this, 2000);
                }
            }
        };
        // SIM and network data are built here so the first tick can refresh them instead of
        // needing tick 0's rebuild.
        simInfo = new ReportData(activity, appContext);
        networkInfo = new NetworkInfo(activity, appContext, simInfo.dualSim);
        // A zero delay still runs after onResume returns, by which time running is already true.
        updateHandler.postDelayed(updateTask, 0);
        cpuHandler = new Handler();
        cpuTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!running) {
                        return;
                    }
                    // Draws CPU load only when CpuUsageUpdater has a new result, then clears the
                    // flag so the worker can take the next sample.
                    if (cpuDataReady) {
                        // The heading and bar change only when the load moves by more than 4
                        // points and is within 0 to 100. For example, 40 to 44 is not redrawn,
                        // while 40 to 45 is.
                        if ((Math.abs(lastCpuLoad - cpuLoadTotal) > 4) && (cpuLoadTotal >= 0) && (cpuLoadTotal <= 100)) {
                            lastCpuLoad = cpuLoadTotal;
                            cpuHeading.setText(String.format("%s %d %%", cpuLabel, cpuLoadTotal));

                            cpuColor = loadPercentColor(cpuLoadTotal);
                            setBarColorIfChanged(cpuProgress, cpuLoadTotal, cpuColor, lastCpuColor);
                            lastCpuColor = cpuColor;
                        }
                        cpuDataReady = false;
                        if (!ScrollingActivityStart.isAndInfoBuild()) {
                            TextView cpuDetailsText = (TextView) findViewById(R.id.CPUdetails);

                            if (cpuDetailsVisible) {
                                String detail = getString(R.string.hardware_cpu_cores) + ": ";
                                // Per-core loads start at index 1 because index 0 is the total.
                                for (int loop = 1; loop < cpuLoads.length; loop++) {
                                    detail += cpuLoads[loop] + "%";
                                    if (loop != cpuLoads.length - 1) {
                                        detail += ", ";
                                    }
                                }
                                detail += "\n";
                                cpuDetailsText.setVisibility(View.VISIBLE);
                                String highCpuProcesses = "";
                                int namedProcessCount = 0;
                                // Lists processes from the five slots; with named processes but
                                // none at 10 % or more, a "none above threshold" line is added
                                // instead.
                                for (int loop = 0; loop < 5; loop++) {
                                    if (processInfos[loop] != null) {
                                        if (processInfos[loop].name.length() > 0) {
                                            if (processInfos[loop].label.length() > 0) {
                                                namedProcessCount++;
                                                // Only processes at 10 % or more are listed.
                                                // namedProcessCount counts every named process.
                                                if (processInfos[loop].cpuUsage >= 10) {
                                                    highCpuProcesses += "- " + processInfos[loop].label + "\n";
                                                }
                                            }
                                        }
                                    }
                                }
                                if (highCpuProcesses.length() > 0) {
                                    cpuDetailsText.setText(String.format("%s%s%s", detail, getString(R.string.processes_with_high_cpu_usage) + ":\n", highCpuProcesses));
                                } else {
                                    if (namedProcessCount > 0) {
                                        detail += getString(R.string.no_process_greater_5_percent);
                                        cpuDetailsText.setText(detail);
                                    } else {
                                        if (detail.length() > 0) {
                                            cpuDetailsText.setText(detail);
                                        }
                                    }
                                }
                            } else {
                                cpuDetailsText.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                try {
                    if (cpuFreqStarted) {
                        // First pass after the frequency worker is ready: either show the
                        // unknown-frequency text or bind up to ten per-core rows and show the
                        // model name.
                        if (!cpuFreqScanned) {
                            cpuFreqScanned = true;
                            if (DeviceUtils.isLiteMode()) {
                                cpuFreqText.setVisibility(View.VISIBLE);
                            }
                            if (cpuFreqUnsupported) {
                                cpuModelName = String.format("%s %s: %s", getString(R.string.cpu), getString(R.string.clock_frequency), getString(R.string.unknown));
                                cpuFreqText.setText(cpuModelName);
                            } else {
                                for (int loop = 0; loop < DeviceUtils.cpuCount; loop++) {
                                    if ((loop >= 0) && (loop <= 9)) {
                                        try {
                                            cpuGroups[loop] = (LinearLayout) findViewById(cpuGroupIds[loop]);
                                            if (DeviceUtils.isLiteMode()) {
                                                cpuGroups[loop].setVisibility(View.VISIBLE);
                                            }
                                            // Each bar's maximum is that core's maximum frequency,
                                            // or core 0's if unknown, or 2000 if neither is known
                                            // (see findLevelBar).
                                            cpuBars[loop] = (ProgressBar) findLevelBar(cpuBarIds[loop], cpuMaxFreqs[loop], cpuMaxFreqs[0]);
                                            cpuLabels[loop] = (TextView) findViewById(cpuLabelIds[loop]);
                                            cpuLabels[loop].setText("CPU " + loop);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                cpuFreqText.setText(cpuModelName);
                            }
                        }
                        // Only cores whose value changed since the last draw are updated; the flag
                        // is then cleared so CpuFreqUpdater can publish again.
                        if (cpuFreqDataReady) {
                            String freqText;
                            for (int loop = 0; loop < DeviceUtils.cpuCount; loop++) {
                                if ((loop >= 0) && (loop <= 9)) {
                                    if (cpuLastFreqs[loop] != cpuCurrentFreqs[loop]) {
                                        cpuLastFreqs[loop] = cpuCurrentFreqs[loop];
                                        // Positive values show the clock in MHz, 0 shows stopped,
                                        // and other values show unknown.
                                        if (cpuCurrentFreqs[loop] > 0) {
                                            freqText = String.format("%s %d: %d %s", cpuLabel, loop, cpuCurrentFreqs[loop], mhzUnit);
                                        } else if (cpuCurrentFreqs[loop] == 0) {
                                            freqText = String.format("%s %d: %s", cpuLabel, loop, stoppedLabel);
                                        } else {
                                            freqText = String.format("%s %d: %s", cpuLabel, loop, getString(R.string.unknown));
                                        }
                                        cpuLabels[loop].setText(freqText);
                                        cpuBars[loop].setProgress(cpuCurrentFreqs[loop]);
                                    }
                                }
                            }
                            cpuFreqDataReady = false;
                        }
                    }
                } catch (Exception ex) {
                }
                // Reposted through updateHandler every second, or every three seconds before API
                // 19; onPause clears both handlers, so neither handler keeps running this task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    updateHandler.postDelayed(this, 1000);
                } else {
                    updateHandler.postDelayed(this, 3000);
                }
            }
        };
        // The CPU task starts two seconds after resume, giving the workers time to take their
        // first samples.
        cpuHandler.postDelayed(cpuTask, 2000);
        // Set before the threads start because every worker loop checks running first and would
        // exit at once otherwise.
        running = true;
        startWorkerThreads();
    }

    /**
     * Clears the ready handshakes and the last-drawn values and colors. After a resume, workers
     * start fresh and every heading, bar color, SIM summary and cleanup hint is redrawn on first
     * use.
     */
    private void resetState() {
        cpuDataReady = false;
        cpuFreqDataReady = false;
        cellRefreshPending = false;
        storageDataReady = false;
        signalStrengthReceived = false;
        lastMemoryUsed = 0;
        lastStorageUsed = 0;
        lastWifiRssi = 0;
        lastBatteryLevel = 0f;
        lastCpuColor = 0;
        cpuColor = 0;
        lastMemoryColor = 0;
        memoryColor = 0;
        lastStorageColor = 0;
        storageColor = 0;
        lastBatteryColor = 0;
        batteryColor = 0;
        lastWifiColor = 0;
        wifiColor = 0;
        lastSimSummary = "";
        cleanupVisible = true;
        externalStorageHidePending = true;
    }

    private void initAppRater() {
        try {
            appRater = new AppRater();
            appRater.init(appContext);
        } catch (Exception ex) {
        }
    }

    /**
     * Looks up views and adapts them to the build, screen width and language. It also sets
     * hasTelephony and the screen-size flags that onCreate uses afterwards.
     */
    private void bindViews() {
        onlineInstructionsButton = (Button) findViewById(R.id.online_instructions);
        backButton = (Button) findViewById(R.id.system_overview_back);
        cpuOverviewIcon = (ImageView) findViewById(R.id.overview_cpu);
        memoryOverviewIcon = (ImageView) findViewById(R.id.overview_memory);
        storageOverviewIcon = (ImageView) findViewById(R.id.overview_storage);
        storageExtOverviewIcon = (ImageView) findViewById(R.id.overview_storage_ext);
        batteryHeading = (TextView) findViewById(R.id.overview_battery);
        wifiHeading = (TextView) findViewById(R.id.overview_wifi);
        cellTowersText = (TextView) findViewById(R.id.overview_cellular0);
        cellularText = (TextView) findViewById(R.id.overview_cellular);
        cellular2Text = (TextView) findViewById(R.id.overview_cellular2);
        storageExtGroup = (LinearLayout) findViewById(R.id.group_storage_ext);
        cellular2Group = (LinearLayout) findViewById(R.id.cellular_group2);

        // Action icons exist only in the newer layouts, so they stay null otherwise and every
        // later use checks for null.
        if (useNewLayout) {
            cpuActionsIcon = (ImageView) findViewById(R.id.cpu_actions);
            memoryActionsIcon = (ImageView) findViewById(R.id.memory_actions);
            storageActionsIcon = (ImageView) findViewById(R.id.storage_actions);
            storageExtActionsIcon = (ImageView) findViewById(R.id.storage_ext_actions);
            batteryActionsIcon = (ImageView) findViewById(R.id.battery_actions);
            cellularActionsIcon0 = (ImageView) findViewById(R.id.cellular_actions0);
            cellularActionsIcon = (ImageView) findViewById(R.id.cellular_actions);
            cellularActionsIcon2 = (ImageView) findViewById(R.id.cellular_actions2);
            wifiActionsIcon = (ImageView) findViewById(R.id.wifi_actions);
        }
        try {
            // Two builds hide all action icons; the paid and pro builds show them; any other build
            // leaves the layout's default.
            if ((ScrollingActivityStart.isAndInfoBuild()) || (ScrollingActivityStart.isStressBuild())) {
                if (cpuActionsIcon != null) {
                    cpuActionsIcon.setVisibility(View.GONE);
                }

                if (memoryActionsIcon != null) {
                    memoryActionsIcon.setVisibility(View.GONE);
                }

                if (storageActionsIcon != null) {
                    storageActionsIcon.setVisibility(View.GONE);
                }

                if (storageExtActionsIcon != null) {
                    storageExtActionsIcon.setVisibility(View.GONE);
                }

                if (batteryActionsIcon != null) {
                    batteryActionsIcon.setVisibility(View.GONE);
                }

                if (cellularActionsIcon0 != null) {
                    cellularActionsIcon0.setVisibility(View.GONE);
                }

                if (cellularActionsIcon != null) {
                    cellularActionsIcon.setVisibility(View.GONE);
                }

                if (cellularActionsIcon2 != null) {
                    cellularActionsIcon2.setVisibility(View.GONE);
                }

                if (wifiActionsIcon != null) {
                    wifiActionsIcon.setVisibility(View.GONE);
                }
            } else if (((ScrollingActivityStart.isAndTestBuild()) && (ScrollingActivityStart.removeAdsPurchased)) ||
                    ((ScrollingActivityStart.isAppTestProBuild()))) {
                if (cpuActionsIcon != null) {
                    cpuActionsIcon.setVisibility(View.VISIBLE);
                }

                if (memoryActionsIcon != null) {
                    memoryActionsIcon.setVisibility(View.VISIBLE);
                }

                if (storageActionsIcon != null) {
                    storageActionsIcon.setVisibility(View.VISIBLE);
                }

                if (storageExtActionsIcon != null) {
                    storageExtActionsIcon.setVisibility(View.VISIBLE);
                }

                if (batteryActionsIcon != null) {
                    batteryActionsIcon.setVisibility(View.VISIBLE);
                }

                if (cellularActionsIcon0 != null) {
                    cellularActionsIcon0.setVisibility(View.VISIBLE);
                }

                if (cellularActionsIcon != null) {
                    cellularActionsIcon.setVisibility(View.VISIBLE);
                }

                if (cellularActionsIcon2 != null) {
                    cellularActionsIcon2.setVisibility(View.VISIBLE);
                }

                if (wifiActionsIcon != null) {
                    wifiActionsIcon.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
        }
        try {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            if (size.y <= 1280) {
                largeScreen = true;
            } else if (size.y <= 1100) {
                mediumScreen = true;
            }
            if (size.y <= 800) {
                smallScreen = true;
            }
            // Widths of 720 px or less get fixed pixel sizes for the overview icons and headings:
            // 48 by 24 under 400 px (72 by 36 for the Japanese resources outside that build),
            // otherwise 96 by 48, or 144 by 54 for Japanese.
            if (size.x <= 720) {
                LinearLayout.LayoutParams layoutParamsIcon;
                if (size.x < 400) {
                    if (ScrollingActivityStart.isAndInfoBuild()) {
                        layoutParamsIcon = new LinearLayout.LayoutParams(48, 24);
                        onlineInstructionsButton.setTextSize(13);
                        backButton.setTextSize(13);
                    } else {
                        if ("ja".equals(getString(R.string.lang))) {
                            layoutParamsIcon = new LinearLayout.LayoutParams(72, 36);
                        } else {
                            layoutParamsIcon = new LinearLayout.LayoutParams(48, 24);
                        }
                    }
                } else {
                    if ("ja".equals(getString(R.string.lang))) {
                        layoutParamsIcon = new LinearLayout.LayoutParams(144, 54);
                    } else {
                        layoutParamsIcon = new LinearLayout.LayoutParams(96, 48);
                    }
                }
                cpuOverviewIcon.setLayoutParams(layoutParamsIcon);
                memoryOverviewIcon.setLayoutParams(layoutParamsIcon);
                storageOverviewIcon.setLayoutParams(layoutParamsIcon);
                storageExtOverviewIcon.setLayoutParams(layoutParamsIcon);
                batteryHeading.setLayoutParams(layoutParamsIcon);
                wifiHeading.setLayoutParams(layoutParamsIcon);
                cellTowersText.setLayoutParams(layoutParamsIcon);
                cellularText.setLayoutParams(layoutParamsIcon);
                cellular2Text.setLayoutParams(layoutParamsIcon);
                if (((ScrollingActivityStart.isAndTestBuild()) && (ScrollingActivityStart.removeAdsPurchased)) ||
                        (ScrollingActivityStart.isAppTestProBuild())) {
                    if (cpuActionsIcon != null) {
                        cpuActionsIcon.setLayoutParams(layoutParamsIcon);
                    }

                    if (memoryActionsIcon != null) {
                        memoryActionsIcon.setLayoutParams(layoutParamsIcon);
                    }

                    if (storageActionsIcon != null) {
                        storageActionsIcon.setLayoutParams(layoutParamsIcon);
                    }

                    if (storageExtActionsIcon != null) {
                        storageExtActionsIcon.setLayoutParams(layoutParamsIcon);
                    }

                    if (batteryActionsIcon != null) {
                        batteryActionsIcon.setLayoutParams(layoutParamsIcon);
                    }

                    if (cellularActionsIcon0 != null) {
                        cellularActionsIcon0.setLayoutParams(layoutParamsIcon);
                    }

                    if (cellularActionsIcon != null) {
                        cellularActionsIcon.setLayoutParams(layoutParamsIcon);
                    }

                    if (cellularActionsIcon2 != null) {
                        cellularActionsIcon2.setLayoutParams(layoutParamsIcon);
                    }

                    if (wifiActionsIcon != null) {
                        wifiActionsIcon.setLayoutParams(layoutParamsIcon);
                    }
                }

            } else {
                if ("ja".equals(getString(R.string.lang))) {
                    LinearLayout.LayoutParams layoutParamsIcon = new LinearLayout.LayoutParams(256, 96);
                    batteryHeading.setLayoutParams(layoutParamsIcon);
                    wifiHeading.setLayoutParams(layoutParamsIcon);
                    cellTowersText.setLayoutParams(layoutParamsIcon);
                    cellularText.setLayoutParams(layoutParamsIcon);
                    cellular2Text.setLayoutParams(layoutParamsIcon);
                }
            }
        } catch (Exception ex) {
        }
        // batteryHeading, wifiHeading and the three cellular text fields are looked up again here
        // under the heading ids, so later code uses these views rather than the ones sized above.
        cpuHeading = (TextView) findViewById(R.id.overview_heading1);
        cpuFreqText = (TextView) findViewById(R.id.overview_cpu_freq);
        memoryHeading = (TextView) findViewById(R.id.overview_heading2);
        storageHeading = (TextView) findViewById(R.id.overview_heading3);
        storageExtHeading = (TextView) findViewById(R.id.overview_heading4);
        batteryHeading = (TextView) findViewById(R.id.overview_heading5);
        cacheHeadingText = (TextView) findViewById(R.id.overview_heading3_cache);
        simsHeading = (TextView) findViewById(R.id.overview_heading60_sims);
        cellTowersText = (TextView) findViewById(R.id.overview_heading60);
        cellularText = (TextView) findViewById(R.id.overview_heading6);
        cellularSignalText = (TextView) findViewById(R.id.overview_heading6_2);
        cellular2Text = (TextView) findViewById(R.id.overview_heading62);
        cellular2SignalText = (TextView) findViewById(R.id.overview_heading6_22);
        wifiHeading = (TextView) findViewById(R.id.overview_heading7);
        wifiSignalHeading = (TextView) findViewById(R.id.overview_heading7_2);
        // All percentage bars start at 0 of 100 in light grey until their first reading.
        cpuProgress = (ProgressBar) findPercentBar(R.id.progressBar1);
        memoryProgress = (ProgressBar) findPercentBar(R.id.progressBar2);
        storageProgress = (ProgressBar) findPercentBar(R.id.progressBar3);
        storageExtProgress = (ProgressBar) findPercentBar(R.id.progressBar4);
        batteryProgress = (ProgressBar) findPercentBar(R.id.progressBar5);
        cellularProgress = (ProgressBar) findPercentBar(R.id.progressBar6);
        cellular2Progress = (ProgressBar) findPercentBar(R.id.progressBar62);
        wifiProgress = (ProgressBar) findPercentBar(R.id.progressBar7);
        if ((ScrollingActivityStart.isAndInfoBuild())) {
            ScrollingActivityStart.testState.setupActionBar(this, R.string.title_system_overview, false);
            TextView toolbarText2 = (TextView) findViewById(R.id.toolbar_title2);
            toolbarText2.setText(R.string.phone_information);
            onlineInstructionsButton.setVisibility(View.VISIBLE);
            if (!ScrollingActivityStart.isEnglish) {
                onlineInstructionsButton.setText(R.string.overview);
            }
            if (DeviceUtils.isPhone(this, activity)) {
                backButton.setText(R.string.phone_information);
            } else {
                backButton.setText(R.string.device_information);
            }
        } else {
            ScrollingActivityStart.testState.setupActionBar(this, R.string.title_system_overview, false);
        }
        // Lite mode hides the load heading and bar and disables the details toggle, so
        // CpuUsageUpdater is never started.
        if (DeviceUtils.isLiteMode()) {
            try {
                cpuHeading.setVisibility(View.GONE);
                cpuProgress.setVisibility(View.GONE);
                if (cpuActionsIcon != null) {
                    cpuActionsIcon.setImageResource(R.drawable.ic_blank);
                }
            } catch (Exception ex) {
            }
            cpuDetailsDisabled = true;
        }
        // Without telephony both cellular groups are hidden, and updateCellularDisplay and
        // updateSimSummary skip their work.
        hasTelephony = DeviceUtils.isPhone(activity, appContext);
        if (!hasTelephony) {
            ((LinearLayout) findViewById(R.id.cellular_system_group)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.cellular_group)).setVisibility(View.GONE);
        }
        // The second SIM row starts hidden and appears only when updateCellularDisplay finds
        // reason to show it.
        cellular2Group.setVisibility(View.GONE);
        if ((ScrollingActivityStart.isAndInfoBuild()) && (smallScreen)) {
            simsHeading.setTextSize(12);
            cellTowersText.setTextSize(12);
            cellularText.setTextSize(12);
            cellularSignalText.setTextSize(12);
            cellular2Text.setTextSize(12);
            cellular2SignalText.setTextSize(12);
            onlineInstructionsButton.setTextSize(12);
            backButton.setTextSize(12);
        } else {
            if ("ja".equals(getString(R.string.lang))) {
                simsHeading.setTextSize(13);
                cellTowersText.setTextSize(13);
                cellularText.setTextSize(13);
                cellularSignalText.setTextSize(13);
                cellular2Text.setTextSize(13);
                cellular2SignalText.setTextSize(13);
            }
        }
        // Small screens drop the two column headings to save space.
        if (smallScreen) {
            TextView t = (TextView) findViewById(R.id.usage_heading);
            t.setVisibility(View.GONE);
            t = (TextView) findViewById(R.id.levels_heading);
            t.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the SIM and network text: SIM type, carrier (single SIM only), the per-SIM texts
     * joined by " | ", then network operator, detail and airplane mode on new lines.
     */
    private void updateSimSummary() {
        if (!hasTelephony) {
            return;
        }
        String summary = "";
        if (simInfo != null) {
            if (simInfo.dualSim) {
                summary = "" + getString(R.string.dual_sim) + ": ";
            } else {
                summary = "" + getString(R.string.sim) + ": ";
            }
            if (!simInfo.dualSim) {
                if (StringUtils.hasText(simInfo.carrierName)) {
                    String carrier = simInfo.carrierName;
                    if (StringUtils.hasText(simInfo.carrierDetail)) {
                        carrier += " (" + simInfo.carrierDetail + ")";
                    }
                    summary += carrier + ", ";
                }
            }
            if (StringUtils.hasText(simInfo.firstSimText)) {
                summary += simInfo.firstSimText;
            }
            // The separator is added only when both SIM texts are present.
            if (StringUtils.hasText(simInfo.firstSimText)) {
                if (StringUtils.hasText(simInfo.secondSimText)) {
                    summary += " | ";
                }
            }
            if (StringUtils.hasText(simInfo.secondSimText)) {
                summary += simInfo.secondSimText;
            }
        }
        try {
            if (networkInfo != null) {
                String network = "";
                if (StringUtils.hasText(networkInfo.operatorName)) {
                    if (!simInfo.dualSim) {
                        network += getString(R.string.hardware_network) + ": ";
                    }
                    network += networkInfo.operatorName;
                    if (StringUtils.hasText(networkInfo.detail)) {
                        // Details longer than 15 characters go on their own line; shorter ones
                        // follow the operator after a comma.
                        if (networkInfo.detail.length() > 15) {
                            network += "\n" + networkInfo.detail;
                        } else {
                            network += ", " + networkInfo.detail;
                        }
                    }
                }
                if (networkInfo.airplaneMode) {
                    if (network.length() > 0) {
                        network += "\n";
                    }
                    network += getString(R.string.airplane_mode);
                }
                if (network.length() > 0) {
                    summary += "\n" + network;
                }
            }
        } catch (Exception ex) {
        }
        // Setting the text only on a change avoids relayout every other second; resetState empties
        // the cache so a resume always draws it.
        if (!summary.equals(lastSimSummary)) {
            lastSimSummary = summary;
            simsHeading.setText(summary);
        }
    }

    /**
     * Prepares a per-core frequency bar at 0. The maximum is the core's own when positive, else
     * the global one when positive, else 2000; for example, a core with maximum 0 and core 0 at
     * 1804800 gets 1804800.
     */
    View findLevelBar(int id, int maxLevel, int globalMaxLevel) {
        ProgressBar pb = (ProgressBar) findViewById(id);
        if (maxLevel <= 0) {
            if (globalMaxLevel > 0) {
                pb.setMax(globalMaxLevel);
            } else {
                pb.setMax(2000);
            }
        } else {
            pb.setMax(maxLevel);
        }
        pb.setProgress(0);
        return pb;
    }

    View findPercentBar(int id) {
        ProgressBar pb = (ProgressBar) findViewById(id);
        pb.setMax(100);
        pb.setProgress(0);
        pb.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pb.setProgressTintList(ColorStateList.valueOf(Color.LTGRAY));
        }
        return pb;
    }

    /**
     * Starts one thread per enabled monitor on each resume. Each thread exits on its own once
     * running is cleared.
     */
    private void startWorkerThreads() {
        if (!cpuDetailsDisabled) {
            new Thread(new CpuUsageUpdater()).start();
        }
        if (!cpuFreqDisabled) {
            new Thread(new CpuFreqUpdater()).start();
        }
        new Thread(new StorageUpdater()).start();
    }

    /**
     * Reads internal and, while it is still shown, external storage about every five seconds, and
     * hands the results to updateTask through storageDataReady.
     */
    public class StorageUpdater implements Runnable {
        @Override
        public void run() {
            StorageInfo tempStorageInfo;
            StorageInfo tempExternalStorageInfo = null;
            while (running) {
                try {
                    // Waits until updateTask has drawn the last result; since that flag is cleared
                    // only on a redraw, reads can be further apart than five seconds.
                    while (storageDataReady) {
                        if (!running) {
                            break;
                        }
                        sleepWhileRunning(100);
                    }
                    if (!running) {
                        return;
                    }
                    storageDataReady = false;
                    tempStorageInfo = DeviceUtils.readStorage(activity, appContext);
                    // Readings go into locals first and are published together, so updateTask
                    // never sees a half-read pair.
                    if ((externalStorageVisible) && (running)) {
                        tempExternalStorageInfo = DeviceUtils.readExternalStorage(activity, appContext);
                    }
                    storageInfo = tempStorageInfo;
                    if ((externalStorageVisible) && (running)) {
                        externalStorageInfo = tempExternalStorageInfo;
                    }
                    storageDataReady = true;
                } catch (Exception ex) {
                }
                // Five seconds between reads, cut short within about 100 ms when running is
                // cleared.
                sleepWhileRunning(5000);
            }
        }
    }

}
