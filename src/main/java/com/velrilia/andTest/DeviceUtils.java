package com.velrilia.andTest;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Device facts for the screens and the report: Android services, /proc and /sys.
 * -99999 marks a value not read (yet).
 */
public class DeviceUtils {

    static final int UNKNOWN = -99999;
    static final double MB = 1024.0 * 1024.0, GB = MB * 1024.0;

    public static int cachedValue = UNKNOWN, cachedBaseValue = UNKNOWN;

    // Battery state kept by batteryReport / initBatteryStatus
    public static int batteryHealth = UNKNOWN, startLevel = UNKNOWN, endLevel = UNKNOWN;
    public static float endTemp = UNKNOWN, lastTemp = UNKNOWN, rawBatteryTemp = UNKNOWN, batteryLevel = -1f;
    public static boolean batteryPowered, usageWarning, usageHigh;

    // Network flags refreshed by checkNetworkReady and the build*InfoHtml methods
    public static boolean telephonyReady, wifiConnected, wifiSignalGood, bluetoothSupported, bluetoothEnabled,
            bluetoothPaired, bluetoothConnected, nfcSupported, nfcEnabled;
    public static int simState, networkType, wifiState = WifiManager.WIFI_STATE_UNKNOWN;

    // Thermal zones
    public static class TemperatureSensor {
        String name = "";
        int temperature;
    }
    public static int temperatureSensorCount;
    public static TemperatureSensor[] temperatureSensors = new TemperatureSensor[40];
    public static String thermalFailureMessage = "";
    static String thermalDir = "/sys/class/thermal";

    // CPU
    public static int cpuCount = UNKNOWN;
    public static String[] cpuInfoLines = {"", "", "", "", ""};
    private static final String[] CPU_INFO_KEYS = {"Hardware", "Processor", "Features", "CPU architecture", "model name"};
    private static HashMap<Integer, Long> processTicks = new HashMap<>();
    private static long processTime;
    private static Boolean liteMode;
    private static int tipIndex;
    // getStoreSection has no Context parameter: it uses the last one the report sections were given.
    private static Context reportContext;

    // ---------------------------------------------------------------- helpers

    static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(path));
            String line;
            while ((line = r.readLine()) != null) lines.add(line);
        } catch (Exception e) {
        } finally {
            try {
                if (r != null) r.close();
            } catch (Exception e) {
            }
        }
        return lines;
    }

    private static String row(boolean html, String label, Object value) {
        String v = String.valueOf(value);
        return html ? "<tr><td>" + TextUtils.htmlEncode(label) + "</td><td>" + TextUtils.htmlEncode(v) + "</td></tr>"
                : label + ": " + v + "\n";
    }

    private static String section(boolean html, String title, String rows) {
        return html ? "<h2>" + TextUtils.htmlEncode(title) + "</h2><table>" + rows + "</table>" : title + "\n" + rows + "\n";
    }

    private static String yesNo(boolean b) {
        return b ? "Yes" : "No";
    }

    private static boolean hasFeature(Context c, String feature) {
        try {
            return c.getPackageManager().hasSystemFeature(feature);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean granted(Context c, String permission) {
        try {
            return ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    private static String ipText(int ip) {
        return ip == 0 ? "" : String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    private static DisplayMetrics metrics(Activity a, Context c) {
        DisplayMetrics m = new DisplayMetrics();
        try {
            a.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        } catch (Exception e) {
            m = (a != null ? a : c).getResources().getDisplayMetrics();
        }
        return m;
    }

    // ---------------------------------------------------------------- screen and app

    public static String getAppName(Context c, boolean full) {
        if (ScrollingActivityStart.isAndInfoBuild()) return c.getString(R.string.app_name_andinfo_new);
        if (ScrollingActivityStart.isAppTestProBuild()) return c.getString(R.string.app_name_atestpro);
        if (ScrollingActivityStart.isStressBuild()) return c.getString(R.string.app_name_stresstest);
        return c.getString(full ? R.string.app_name_new_full : R.string.app_name_new);
    }

    public static boolean isSmallScreen(Activity a) {
        try {
            return a.getResources().getConfiguration().smallestScreenWidthDp < 360;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLargeDisplay(Activity a) {
        try {
            return a.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLargeText(Activity a) {
        try {
            return a.getResources().getConfiguration().fontScale >= 1.15f;
        } catch (Exception e) {
            return false;
        }
    }

    public static double screenSizeInches(Activity a) {
        try {
            DisplayMetrics m = metrics(a, a);
            double w = m.widthPixels / m.xdpi, h = m.heightPixels / m.ydpi;
            return Math.sqrt(w * w + h * h);
        } catch (Exception e) {
            return 0;
        }
    }

    /** A phone-sized device with telephony: the app's own target. */
    public static boolean isDeviceSupported(Activity a, Context c) {
        return isPhone(a, c) && screenSizeInches(a) < 7.0;
    }

    /** Low-RAM (Go edition) devices get the reduced start screen. */
    public static boolean isRestrictedDevice(Activity a) {
        try {
            return ((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
        } catch (Exception e) {
            return false;
        }
    }

    /** True when /proc/stat cannot be read (Android 8+): no CPU load, only clock frequencies. */
    public static boolean isLiteMode() {
        if (liteMode == null) {
            List<String> l = readLines("/proc/stat");
            liteMode = l.isEmpty() || !l.get(0).startsWith("cpu");
        }
        return liteMode;
    }

    public static boolean isPhone(Activity a, Context c) {
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            return hasFeature(c, PackageManager.FEATURE_TELEPHONY) && tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } catch (Exception e) {
            return false;
        }
    }

    public static void updateAccessLevel(Activity a) {
        ScrollingActivityStart.accessLevel = hasFeature(a, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ? 1 : 0;
    }

    /** A tip for the automated tests; "" when lessTips (the caller shows a tip one time in 5). */
    public static String getTipMessage(Context c, boolean lessTips) {
        if (lessTips) return "";
        try {
            Intent i = battery(c);
            if (i != null && i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 && tipIndex++ % 2 == 0) {
                return c.getString(R.string.run_on_battery_to_test);
            }
        } catch (Exception e) {
        }
        String[] tips = {"Tip: keep the screen on while the tests run.",
                "Tip: close other apps for steadier results.",
                "Tip: the tests stop when the battery falls to 5%."};
        return tips[tipIndex++ % tips.length];
    }

    // ---------------------------------------------------------------- CPU

    public static void initCpuCount() {
        try {
            File[] cpus = new File("/sys/devices/system/cpu").listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File d, String n) {
                    return n.matches("cpu[0-9]+");
                }
            });
            int n = (cpus != null && cpus.length > 0) ? cpus.length : Runtime.getRuntime().availableProcessors();
            cpuCount = Math.max(1, Math.min(16, n));
        } catch (Exception e) {
        }
    }

    public static int getCpuCount() {
        if (cpuCount == UNKNOWN) initCpuCount();
        return cpuCount == UNKNOWN ? 1 : cpuCount;
    }

    /** /proc/stat: [0] all cores, [1..n] each core (null for an offline one); null when unreadable. */
    public static CpuTimes[] readCpuTimes() {
        CpuTimes[] times = new CpuTimes[getCpuCount() + 1];
        for (String line : readLines("/proc/stat")) {
            if (!line.startsWith("cpu")) continue;
            try {
                String[] f = line.trim().split("\\s+");
                int index = f[0].equals("cpu") ? 0 : Integer.parseInt(f[0].substring(3)) + 1;
                if (index >= times.length) continue;
                CpuTimes t = new CpuTimes();
                for (int i = 1; i < f.length && i <= 8; i++) t.total += Long.parseLong(f[i]);
                t.idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
                times[index] = t;
            } catch (Exception e) {
            }
        }
        return times[0] == null ? null : times;
    }

    /** [0] total load %, [1..count] per core; null when the samples cannot be compared. */
    public static int[] computeCpuLoads(int count, CpuTimes[] now, CpuTimes[] before) {
        if (now == null || before == null || now[0] == null || before[0] == null || count < 1) return null;
        int[] loads = new int[count + 1];
        for (int i = 0; i <= count && i < now.length && i < before.length; i++) {
            if (now[i] == null || before[i] == null) continue;
            long total = now[i].total - before[i].total, idle = now[i].idle - before[i].idle;
            loads[i] = total > 0 ? (int) Math.max(0, Math.min(100, (total - idle) * 100 / total)) : 0;
        }
        return loads;
    }

    /** The processes /proc shows, top 5 by CPU since the previous call (percent of one core). */
    public static ProcessInfo[] refreshProcesses(ProcessInfo[] infos) {
        if (infos == null) infos = new ProcessInfo[5];
        long now = SystemClock.elapsedRealtime(), elapsed = now - processTime;
        long hz = 100;
        try {
            hz = Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (Throwable e) {
        }
        HashMap<Integer, Long> ticks = new HashMap<>();
        HashMap<ProcessInfo, Integer> pids = new HashMap<>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) dirs = new File[0];
        for (File d : dirs) {
            try {
                int pid = Integer.parseInt(d.getName());
                String s = readLines(d.getPath() + "/stat").get(0);
                int close = s.lastIndexOf(')');
                String[] f = s.substring(close + 2).split(" ");
                long t = Long.parseLong(f[11]) + Long.parseLong(f[12]);
                ticks.put(pid, t);
                Long previous = processTicks.get(pid);
                ProcessInfo p = new ProcessInfo();
                p.name = s.substring(s.indexOf('(') + 1, close);
                p.cpuUsage = (previous != null && elapsed > 0 && hz > 0) ? (int) ((t - previous) * 100000L / (elapsed * hz)) : 0;
                pids.put(p, pid);
            } catch (Exception e) {
            }
        }
        processTicks = ticks;
        processTime = now;
        List<ProcessInfo> sorted = new ArrayList<>(pids.keySet());
        Collections.sort(sorted, new Comparator<ProcessInfo>() {
            @Override
            public int compare(ProcessInfo x, ProcessInfo y) {
                return y.cpuUsage - x.cpuUsage;
            }
        });
        for (int i = 0; i < infos.length; i++) {
            ProcessInfo p = i < sorted.size() ? sorted.get(i) : new ProcessInfo();
            if (p.name.length() > 0) {
                List<String> cmd = readLines("/proc/" + pids.get(p) + "/cmdline");
                String label = cmd.isEmpty() ? "" : cmd.get(0).split("\u0000")[0].trim();
                p.label = label.length() > 0 ? label : p.name;
            }
            infos[i] = p;
        }
        return infos;
    }

    /** cpuInfoLines from /proc/cpuinfo: Hardware, Processor, Features, CPU architecture, model name ([4]). */
    public static void loadCpuInfo(Context c) {
        String[] values = {"", "", "", "", ""};
        for (String line : readLines("/proc/cpuinfo")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
            for (int i = 0; i < CPU_INFO_KEYS.length; i++) {
                if (CPU_INFO_KEYS[i].equals(key) && values[i].length() == 0) values[i] = value;
            }
        }
        if (values[4].length() == 0) values[4] = values[0].length() > 0 ? values[0] : values[1];
        if (values[4].length() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) values[4] = Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
        if (values[4].length() == 0) values[4] = Build.HARDWARE;
        cpuInfoLines = values;
    }

    // ---------------------------------------------------------------- memory and storage

    private static ActivityManager.MemoryInfo systemMemory(Context c) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        return mi;
    }

    public static MemoryInfo readMemoryInfo(Activity a, Context c) {
        MemoryInfo m = new MemoryInfo();
        try {
            ActivityManager.MemoryInfo mi = systemMemory(c);
            m.totalMb = mi.totalMem / MB;
            m.usedMb = (mi.totalMem - mi.availMem) / MB;
            m.valid = mi.totalMem > 0;
            m.percent = m.valid ? (int) Math.round(m.usedMb * 100 / m.totalMb) : 0;
        } catch (Exception e) {
        }
        return m;
    }

    /** {total GB, available GB} of the file system holding path; {0, 0} when unreadable. */
    private static double[] stats(File path) {
        try {
            StatFs s = new StatFs(path.getPath());
            return new double[]{s.getTotalBytes() / GB, s.getAvailableBytes() / GB};
        } catch (Exception e) {
            return new double[]{0, 0};
        }
    }

    private static StorageInfo storage(File path) {
        StorageInfo s = new StorageInfo();
        double[] st = stats(path);
        s.totalGb = st[0];
        s.usedGb = st[0] - st[1];
        s.valid = st[0] > 0;
        s.percent = s.valid ? (int) Math.round(s.usedGb * 100 / s.totalGb) : 0;
        return s;
    }

    public static StorageInfo readStorage(Activity a, Context c) {
        return storage(Environment.getDataDirectory());
    }

    /** A removable volume (SD card); not valid when there is none. */
    public static StorageInfo readExternalStorage(Activity a, Context c) {
        try {
            File[] dirs = c.getExternalFilesDirs(null);
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) return storage(dirs[i]);
            }
        } catch (Exception e) {
        }
        return new StorageInfo();
    }

    /** Internal storage: {total GB, available GB}. */
    public static double[] storageStats(Context c) {
        return stats(c.getFilesDir());
    }

    /** Primary shared storage: {total GB, available GB}. */
    public static double[] sharedStorageStats() {
        return stats(Environment.getExternalStorageDirectory());
    }

    public static boolean isStorageLow(Activity a, long bytes) {
        try {
            return new StatFs(a.getFilesDir().getPath()).getAvailableBytes() < bytes;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMemoryLow(Activity a, int mb) {
        try {
            ActivityManager.MemoryInfo mi = systemMemory(a);
            return mi.lowMemory || mi.availMem < mb * (long) MB;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- battery

    private static Intent battery(Context c) {
        try {
            return c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            return null;
        }
    }

    private static float level(Intent i) {
        int level = i == null ? -1 : i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i == null ? -1 : i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (level >= 0 && scale > 0) ? level * 100f / scale : -1f;
    }

    private static float temperature(Intent i) {
        int t = i == null ? Integer.MIN_VALUE : i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        return t == Integer.MIN_VALUE ? UNKNOWN : t / 10f;
    }

    private static int health(Intent i) {
        return i == null ? UNKNOWN : i.getIntExtra(BatteryManager.EXTRA_HEALTH, UNKNOWN);
    }

    private static boolean unplugged(Intent i) {
        return i != null && i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
    }

    // Level, temperature, health and power source of the battery broadcast into the fields.
    private static void readBatteryFields(Intent i) {
        batteryLevel = level(i);
        rawBatteryTemp = temperature(i);
        if (rawBatteryTemp != UNKNOWN) lastTemp = rawBatteryTemp;
        batteryHealth = health(i);
        batteryPowered = unplugged(i);
    }

    public static BatteryInfo readBatteryInfo(Activity a, Context c) {
        BatteryInfo b = new BatteryInfo();
        Intent i = battery(c);
        b.level = level(i);
        b.valid = b.level >= 0;
        if (b.valid) {
            int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            String[] names = {"", c.getString(R.string.unknown), "Charging", "Discharging", "Not charging", "Full"};
            b.status = (status > 0 && status < names.length) ? names[status] : names[1];
            b.healthCode = health(i);
            b.health = getBatteryHealthText(c, b.healthCode);
        }
        return b;
    }

    /**
     * Reads the battery into the fields. interim false is the end-of-test reading (sets endLevel
     * and endTemp); interim true adds the start level to the text.
     */
    public static String batteryReport(Activity a, Context c, boolean html, boolean interim) {
        readBatteryFields(battery(c));
        if (!interim) {
            endLevel = batteryLevel < 0 ? UNKNOWN : Math.round(batteryLevel);
            endTemp = lastTemp;
        }
        if (batteryLevel < 0) return c.getString(R.string.hardware_battery) + ": " + c.getString(R.string.unknown);
        String text = c.getString(R.string.hardware_battery) + ": " + Math.round(batteryLevel) + "%";
        String temp = formatBatteryTemperature(c, rawBatteryTemp);
        if (temp.length() > 0) text += ", " + temp;
        if (interim && startLevel != UNKNOWN) text += " (start " + startLevel + "%)";
        return html ? TextUtils.htmlEncode(text) : text;
    }

    /** Reads the battery; reset makes this the start of a test. Returns the level % or -99999. */
    public static int initBatteryStatus(Activity a, Context c, boolean reset) {
        readBatteryFields(battery(c));
        int percent = batteryLevel < 0 ? UNKNOWN : Math.round(batteryLevel);
        if (reset) {
            startLevel = percent;
            endLevel = UNKNOWN;
            endTemp = UNKNOWN;
        }
        return percent;
    }

    public static boolean isOnBattery(Activity a) {
        batteryPowered = unplugged(battery(a));
        return batteryPowered;
    }

    public static boolean isBatteryHealthBad(int health) {
        return health >= BatteryManager.BATTERY_HEALTH_OVERHEAT && health <= BatteryManager.BATTERY_HEALTH_COLD;
    }

    public static String getBatteryHealthText(Context c, int health) {
        String[] names = {"Good", "Overheat", "Dead", "Over voltage", "Failure", "Cold"};
        return (health >= BatteryManager.BATTERY_HEALTH_GOOD && health <= BatteryManager.BATTERY_HEALTH_COLD) ? names[health - BatteryManager.BATTERY_HEALTH_GOOD] : c.getString(R.string.unknown);
    }

    public static float toFahrenheit(float celsius) {
        return celsius * 9f / 5f + 32f;
    }

    public static float getBatteryTemperature(Activity a) {
        return temperature(battery(a));
    }

    /** "" when unknown; otherwise °C or °F as ScrollingActivityStart.useCelsius says. */
    public static String formatBatteryTemperature(Context c, float celsius) {
        if (celsius == UNKNOWN) return "";
        return ScrollingActivityStart.useCelsius ? String.format(Locale.US, "%.1f°C", celsius)
                : String.format(Locale.US, "%.1f°F", toFahrenheit(celsius));
    }

    public static int getBatteryHealth(Activity a) {
        return health(battery(a));
    }

    // ---------------------------------------------------------------- temperature

    /**
     * Reads thermalDir (/sys/class/thermal)/thermal_zone0..39 (type, temp in millidegrees). keepInvalid false
     * drops zones reading at or below 0 or above 200 °C. Returns true when a zone was read.
     */
    public static boolean readTemperatureSensors(boolean keepInvalid, boolean firstPoll) {
        int count = 0;
        for (int i = 0; i < temperatureSensors.length; i++) {
            if (!firstPoll && (temperatureSensors[i] == null || temperatureSensors[i].name.length() == 0)) continue;
            String zone = thermalDir + "/thermal_zone" + i;
            List<String> type = readLines(zone + "/type"), temp = readLines(zone + "/temp");
            TemperatureSensor s = new TemperatureSensor();
            try {
                long raw = Long.parseLong(temp.get(0).trim());
                int celsius = (int) (Math.abs(raw) >= 1000 ? raw / 1000 : raw);
                if (keepInvalid || (celsius > 0 && celsius <= 200)) {
                    s.name = type.isEmpty() ? "thermal_zone" + i : type.get(0).trim();
                    s.temperature = celsius;
                    count++;
                }
            } catch (Exception e) {
                // After the first poll a failed read keeps the zone and its last value.
                if (!firstPoll) {
                    s = temperatureSensors[i];
                    count++;
                }
            }
            temperatureSensors[i] = s;
        }
        temperatureSensorCount = count;
        return count > 0;
    }

    /** False (and thermalFailureMessage set) when a sensor reads above maxC. */
    public static boolean temperaturesWithinLimits(Context c, int maxC) {
        for (TemperatureSensor s : temperatureSensors) {
            if (s != null && s.name.length() > 0 && s.temperature > maxC) {
                thermalFailureMessage = c.getString(R.string.thermal_temperature_above) + " " + sensorDegrees(maxC) + ": " + s.name + " "
                        + sensorDegrees(s.temperature) + " ... " + c.getString(R.string.nok);
                return false;
            }
        }
        return true;
    }

    // A whole °C, or °F as ScrollingActivityStart.useCelsius says.
    private static String sensorDegrees(int celsius) {
        return ScrollingActivityStart.useCelsius ? celsius + "°C" : String.format(Locale.US, "%.1f°F", toFahrenheit(celsius));
    }

    // ---------------------------------------------------------------- network

    private static TelephonyManager telephony(Context c, Object override) {
        return override instanceof TelephonyManager ? (TelephonyManager) override : (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static void refreshTelephony(TelephonyManager tm) {
        telephonyReady = false;
        try {
            simState = tm.getSimState();
            telephonyReady = simState == TelephonyManager.SIM_STATE_READY && tm.getNetworkOperator().length() > 0;
            networkType = tm.getDataNetworkType();
        } catch (Exception e) {
        }
    }

    private static WifiManager wifi(Context c) {
        return (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private static android.net.wifi.WifiInfo refreshWifi(Context c) {
        wifiConnected = false;
        wifiSignalGood = false;
        try {
            WifiManager wm = wifi(c);
            wifiState = wm.getWifiState();
            android.net.NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            wifiConnected = ni != null && ni.isConnected();
            android.net.wifi.WifiInfo info = wm.getConnectionInfo();
            wifiSignalGood = wifiConnected && info != null && WifiManager.calculateSignalLevel(info.getRssi(), 5) >= 2;
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private static BluetoothAdapter refreshBluetooth(Context c) {
        bluetoothSupported = bluetoothEnabled = bluetoothPaired = bluetoothConnected = false;
        BluetoothAdapter bt = null;
        try {
            bt = BluetoothAdapter.getDefaultAdapter();
            bluetoothSupported = bt != null;
            bluetoothEnabled = bt.isEnabled();
            bluetoothPaired = !bt.getBondedDevices().isEmpty();
            bluetoothConnected = bt.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                    || bt.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (Exception e) {
        }
        return bt;
    }

    private static void refreshNfc(Context c) {
        nfcSupported = nfcEnabled = false;
        try {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(c);
            nfcSupported = nfc != null;
            nfcEnabled = nfc.isEnabled();
        } catch (Exception e) {
        }
    }

    /** Refreshes all network flags; returns whether the device has telephony. */
    public static boolean checkNetworkReady(Activity a, Context c) {
        try {
            refreshTelephony(telephony(c, null));
        } catch (Exception e) {
        }
        refreshWifi(c);
        refreshBluetooth(c);
        refreshNfc(c);
        return isPhone(a, c);
    }

    public static String wifiStateText(Context c, int state) {
        String[] names = {"Disabling", "Disabled", "Enabling", c.getString(R.string.enabled), c.getString(R.string.unknown)};
        return (state >= 0 && state < names.length) ? names[state] : "";
    }

    public static String getWifiIpAddress(Activity a) {
        try {
            return ipText(wifi(a).getConnectionInfo().getIpAddress());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    private static DhcpInfo dhcp(Activity a) {
        try {
            return wifi(a).getDhcpInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getGatewayIp(Activity a) {
        DhcpInfo d = dhcp(a);
        return d == null ? "" : ipText(d.gateway);
    }

    /** Why there is no gateway, or "" when that is not known. The caller appends its own hint. */
    public static String getGatewayStatus(Activity a) {
        DhcpInfo d = dhcp(a);
        if (d == null) return "";
        if (d.ipAddress == 0) return "No address from DHCP. ";
        return d.gateway == 0 ? "DHCP gave no gateway address. " : "";
    }

    /** detailed adds the SIM operator, country and roaming rows. */
    public static String buildTelephonyInfoHtml(Activity a, Context c, Object telephonyManager, boolean detailed) {
        String rows = "";
        try {
            TelephonyManager tm = telephony(c, telephonyManager);
            refreshTelephony(tm);
            String[] phoneTypes = {c.getString(R.string.none), "GSM", "CDMA", "SIP"};
            String[] simStates = {c.getString(R.string.unknown), "Absent", "PIN required", "PUK required", "Network locked",
                    "Ready", "Not ready", "Disabled", "Card error", "Card restricted"};
            int phoneType = tm.getPhoneType();
            rows += row(true, "Phone type", phoneType >= 0 && phoneType < phoneTypes.length ? phoneTypes[phoneType] : phoneType);
            rows += row(true, "SIM state", simState >= 0 && simState < simStates.length ? simStates[simState] : simState);
            rows += row(true, "Network operator", tm.getNetworkOperatorName());
            rows += row(true, "Network type", networkTypeName(c, networkType, false));
            rows += row(true, "Connected", yesNo(telephonyReady));
            if (detailed) {
                rows += row(true, "SIM operator", tm.getSimOperatorName() + " (" + tm.getSimOperator() + ")");
                rows += row(true, "Country", tm.getNetworkCountryIso().toUpperCase(Locale.US));
                rows += row(true, "Roaming", yesNo(tm.isNetworkRoaming()));
            }
        } catch (Exception e) {
        }
        return section(true, "Telephony", rows);
    }

    public static String buildWifiInfoHtml(Activity a, Context c) {
        android.net.wifi.WifiInfo info = refreshWifi(c);
        String rows = row(true, c.getString(R.string.wifi_state), wifiStateText(c, wifiState));
        rows += row(true, "Connected", yesNo(wifiConnected));
        if (wifiConnected && info != null) {
            WifiInfo w = readWifi(a, c);
            if (w.title.length() > 0) rows += row(true, "SSID", w.title);
            rows += row(true, c.getString(R.string.signal), w.signalText);
            rows += row(true, "Link speed", info.getLinkSpeed() + " Mbps");
            rows += row(true, "Frequency", info.getFrequency() + " MHz");
            rows += row(true, c.getString(R.string.network_device_ip_address), getWifiIpAddress(a));
            rows += row(true, c.getString(R.string.network_wifi_gateway_address), getGatewayIp(a));
        }
        return section(true, "Wi-Fi", rows);
    }

    /** detailed lists the paired devices (needs the Bluetooth permission). */
    public static String buildBluetoothInfoHtml(Activity a, Context c, boolean detailed) {
        BluetoothAdapter bt = refreshBluetooth(c);
        String rows = row(true, "Supported", yesNo(bluetoothSupported));
        if (bluetoothSupported) {
            rows += row(true, c.getString(R.string.enabled), yesNo(bluetoothEnabled));
            rows += row(true, c.getString(R.string.paired), yesNo(bluetoothPaired));
            rows += row(true, c.getString(R.string.connected), yesNo(bluetoothConnected));
            try {
                Set<BluetoothDevice> devices = Collections.emptySet();
                if (detailed) devices = bt.getBondedDevices();
                for (BluetoothDevice d : devices) {
                    rows += row(true, c.getString(R.string.paired), d.getName());
                }
            } catch (Exception e) {
            }
        }
        return section(true, c.getString(R.string.bluetooth), rows);
    }

    /** detailed adds whether secure NFC is on (Android 10+). */
    public static String buildNfcInfoHtml(Activity a, Context c, boolean detailed) {
        refreshNfc(c);
        String rows = row(true, "Supported", yesNo(nfcSupported));
        if (nfcSupported) {
            rows += row(true, c.getString(R.string.enabled), yesNo(nfcEnabled));
            try {
                if (detailed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) rows += row(true, "Secure NFC", yesNo(NfcAdapter.getDefaultAdapter(c).isSecureNfcEnabled()));
            } catch (Exception e) {
            }
        }
        return section(true, c.getString(R.string.nfc), rows);
    }

    @SuppressWarnings("deprecation")
    public static String buildNetworkInfoHtml(Activity a, Context c) {
        String rows = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
            rows += row(true, "Active network", ni != null && ni.isConnected() ? ni.getTypeName() : c.getString(R.string.not_connected));
            rows += row(true, "Metered", yesNo(cm.isActiveNetworkMetered()));
            rows += row(true, c.getString(R.string.airplane_mode), yesNo(Settings.Global.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0));
        } catch (Exception e) {
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress ad : Collections.list(ni.getInetAddresses())) {
                    rows += row(true, ni.getName(), ad.getHostAddress().replaceAll("%.*", ""));
                }
            }
        } catch (Exception e) {
        }
        return section(true, c.getString(R.string.hardware_network), rows);
    }

    public static boolean hasLocationAccess(Activity a) {
        return granted(a, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasBluetoothAccess(Activity a) {
        return granted(a, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.BLUETOOTH);
    }

    @SuppressWarnings("deprecation")
    public static boolean isLocationEnabled(Context c) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static WifiInfo readWifi(Activity a, Context c) {
        WifiInfo w = new WifiInfo();
        android.net.wifi.WifiInfo info = refreshWifi(c);
        if (info == null) return w;
        String ssid = info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        if (ssid.equals(WifiManager.UNKNOWN_SSID)) ssid = "";
        w.networkName = ssid;
        w.connected = wifiConnected;
        if (w.connected) {
            w.title = ssid;
            w.rssi = info.getRssi();
            w.signalLevel = WifiManager.calculateSignalLevel(w.rssi, 5);
            w.percent = WifiManager.calculateSignalLevel(w.rssi, 101);
            w.signalText = signalDescription(c, true, w.rssi, w.signalLevel);
        }
        return w;
    }

    /** Signal level 0..4 as a word, with the dBm when known. */
    public static String signalDescription(Context c, boolean hasDbm, int dbm, int level) {
        String[] names = {c.getString(R.string.none), "Poor", "Moderate", "Good", "Great"};
        String text = (level >= 0 && level < names.length) ? names[level] : c.getString(R.string.unknown);
        return (hasDbm && dbm != Integer.MAX_VALUE) ? text + " (" + dbm + " dBm)" : text;
    }

    /** -777 = LTE with NR connected, -778 = LTE with NR available; else the data network type. */
    public static int cellStatus(Activity a, TelephonyManager tm) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && granted(a, Manifest.permission.READ_PHONE_STATE)) {
                String state = String.valueOf(tm.getServiceState());
                if (state.contains("nrState=CONNECTED")) return -777;
                if (state.contains("nrState=NOT_RESTRICTED")) return -778;
            }
            return tm.getDataNetworkType();
        } catch (Exception e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /** The radio technology's name; byClass gives the class name (GSM, CDMA, 3G, 4G, 5G) from the strings. */
    public static String networkTypeName(Context c, int type, boolean byClass) {
        int cls = networkClass(type);
        if (byClass) {
            int[] names = {0, R.string.lte_4g, R.string.gsm, R.string.cdma, R.string.wcdma_3g, 0, R.string.nr_5g};
            if (names[cls] != 0) return c.getString(names[cls]);
        }
        String[] types = {c.getString(R.string.unknown), "GPRS", "EDGE", "UMTS", "CDMA", "EV-DO rev. 0", "EV-DO rev. A", "1xRTT",
                "HSDPA", "HSUPA", "HSPA", "iDEN", "EV-DO rev. B", "LTE", "eHRPD", "HSPA+", "GSM", "TD-SCDMA", "IWLAN", "LTE CA", "NR"};
        if (cls == 6) return types[20];
        return (type >= 0 && type < types.length) ? types[type] : types[0];
    }

    /** 0 unknown, 1 LTE, 2 GSM, 3 CDMA, 4 UMTS, 5 TD-SCDMA, 6 NR. */
    public static int networkClass(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case 19:
                return 1;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 3;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 4;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 5;
            case TelephonyManager.NETWORK_TYPE_NR:
            case -777:
            case -778:
                return 6;
            default:
                return 0;
        }
    }

    // ---------------------------------------------------------------- report sections (html false = plain text)

    public static String getDeviceSection(boolean html) {
        return section(html, "Device", row(html, "Manufacturer", Build.MANUFACTURER) + row(html, "Model", Build.MODEL)
                + row(html, "Brand", Build.BRAND) + row(html, "Device", Build.DEVICE) + row(html, "Product", Build.PRODUCT));
    }

    public static String getOsSection(boolean html) {
        String rows = row(html, "Android", Build.VERSION.RELEASE) + row(html, "API level", Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) rows += row(html, "Security patch", Build.VERSION.SECURITY_PATCH);
        return section(html, "Operating system", rows + row(html, "Build", Build.DISPLAY) + row(html, "Kernel", System.getProperty("os.version")));
    }

    public static String getSocSection(boolean html) {
        loadCpuInfo(null);
        String rows = row(html, "CPU", cpuInfoLines[4]) + row(html, "Cores", getCpuCount())
                + row(html, "Board", Build.BOARD) + row(html, "Hardware", Build.HARDWARE) + row(html, "ABIs", TextUtils.join(", ", Build.SUPPORTED_ABIS));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) rows += row(html, "SoC", Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
        return section(html, "System on chip", rows);
    }

    /** Display, memory and storage. */
    public static String getContextSection(Activity a, Context c, boolean html) {
        reportContext = c;
        DisplayMetrics m = metrics(a, c);
        String rows = row(html, "Screen", m.widthPixels + " x " + m.heightPixels + ", " + m.densityDpi + " dpi");
        if (a != null) rows += row(html, "Screen size", String.format(Locale.US, "%.1f\"", screenSizeInches(a)));
        MemoryInfo mem = readMemoryInfo(a, c);
        if (mem.valid) rows += row(html, "Memory", String.format(Locale.US, "%.0f MB (%d%% used)", mem.totalMb, mem.percent));
        StorageInfo st = readStorage(a, c);
        if (st.valid) rows += row(html, "Storage", String.format(Locale.US, "%.1f GB (%d%% used)", st.totalGb, st.percent));
        return section(html, "Display, memory and storage", rows);
    }

    /** Hardware features; withBattery adds the battery state. */
    public static String getExtendedSection(Activity a, Context c, boolean html, boolean withBattery) {
        reportContext = c;
        String[][] features = {{"Telephony", PackageManager.FEATURE_TELEPHONY}, {"Wi-Fi", PackageManager.FEATURE_WIFI},
                {"Bluetooth", PackageManager.FEATURE_BLUETOOTH}, {"NFC", PackageManager.FEATURE_NFC},
                {"GPS", PackageManager.FEATURE_LOCATION_GPS}, {"Camera", PackageManager.FEATURE_CAMERA_ANY},
                {"Multi-touch", PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH}};
        String rows = "";
        for (String[] f : features) rows += row(html, f[0], yesNo(hasFeature(c, f[1])));
        if (withBattery) {
            BatteryInfo b = readBatteryInfo(a, c);
            rows += row(html, c.getString(R.string.hardware_battery), b.valid ? Math.round(b.level) + "%, " + b.status + ", " + b.health : c.getString(R.string.unknown));
        }
        return section(html, "Features", rows);
    }

    /** The installing store; "" when the app was not installed from one. */
    @SuppressWarnings("deprecation")
    public static String getStoreSection(boolean html) {
        try {
            String installer = reportContext.getPackageManager().getInstallerPackageName(reportContext.getPackageName());
            if (installer != null && installer.length() > 0) return section(html, "Store", row(html, "Installed by", installer));
        } catch (Exception e) {
        }
        return "";
    }

    /** For an app not installed from a store: how it was built and installed. */
    public static String getBuildSection(Context c, boolean html) {
        reportContext = c;
        String rows = "";
        try {
            ApplicationInfo ai = c.getApplicationInfo();
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            rows += row(html, "Package", c.getPackageName()) + row(html, "Target API", ai.targetSdkVersion)
                    + row(html, "Debuggable", yesNo((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0))
                    + row(html, "Installed", new java.util.Date(pi.firstInstallTime));
        } catch (Exception e) {
        }
        return section(html, "Build", rows);
    }

    public static String getVersionSection(Activity a, boolean html) {
        return section(html, "App", row(html, "Name", getAppName(a, true)) + row(html, "Version", getVersionString(a)));
    }

    @SuppressWarnings("deprecation")
    public static String getVersionString(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return "Version " + pi.versionName + " (" + pi.versionCode + ")";
        } catch (Exception e) {
            return "";
        }
    }
}
