/*
 * Runs a timed thermal stress test: one spinning thread per CPU loads the processor while a
 * polling thread reads temperature sensors, or the battery sensor as a fallback, and a one-second
 * loop on the main thread draws the readings and decides pass or fail. onResume starts the loop,
 * the poller and the load threads, and onPause stops all of them by clearing running and bumping
 * workerGeneration. The poller and the loop hand off through readingReady: the poller sets it
 * after each reading and waits until the loop clears it after drawing. The verdict is written to
 * slot 11 of ScrollingActivityStart.testResults, 1 for OK, 2 for NOK and 3 for skip, before
 * returning to the menu or finishing.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class ScrollingActivitySysInfoTemperature extends AppCompatActivity {
    /**
     * Backs the list; its getView override colours each temperature value by the range it falls
     * in.
     */
    private SimpleAdapter adapter;
    public Context appContext;
    public Activity activity;
    /**
     * Each map holds a "line1" label and a "line2" value; getView draws position 0 with the header
     * layout.
     */
    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
    Button startButton= null;
    Button stopButton= null;
    /**
     * Failure latch: once set, updateResultText only redraws the failure text, until
     * showStartState, startLoad or a complete method clears it.
     */
    boolean thresholdReached= false;
    /**
     * Tells an overheat battery-health failure apart from a temperature failure, both in the text
     * shown and in the note completeNok stores.
     */
    boolean batteryFailed= false;
    /**
     * elapsedTicks at the moment a failure was latched.
     */
    int failureTick= 0;
    /**
     * Advanced once per drawn reading while testActive: by 1 with thermal sensors, by 3 in battery
     * mode, and the test ends once it passes 60.
     */
    int elapsedTicks= 0;
    /**
     * Cleared only when the very first poll gets no reading at all; the UI loop then calls
     * showNoSensors.
     */
    boolean sensorsAvailable= true;
    /**
     * Handshake flag: set by the poll thread after a reading, cleared by the UI loop after drawing
     * it, so a reading is never overwritten before it is shown.
     */
    boolean readingReady= false;
    /**
     * Set on the first poll when thermal sensors fail and the battery gives a reading; it switches
     * the checks, the rows, the colour bands and the tick step.
     */
    boolean usesBatterySensor= false;
    /**
     * Written by the poll thread and blanked by fillSensorRows after use, so the battery row
     * appears only with a fresh reading.
     */
    String batteryTempText= "";
    /**
     * -99999 means no reading yet. The battery-mode verdict stays silent while batteryTemp is not
     * above 0.
     */
    float batteryTemp= DeviceUtils.UNKNOWN;
    /**
     * Compared with BATTERY_HEALTH_OVERHEAT; the poller updates it only on SDK 30 and later, so on
     * older devices it keeps its initial value.
     */
    int batteryHealth= DeviceUtils.UNKNOWN;
    String failureMessage= "";
    /**
     * True for an individual run: load is started and stopped with the buttons, the test end only
     * resets the buttons, and returnToMenu finishes instead of opening the menu.
     */
    boolean stressMode= false;
    /**
     * The light grey defaults stay in place if the colour lookup in onCreate throws.
     */
    int colorOk= Color.LTGRAY;
    int colorWarn= Color.LTGRAY;
    int colorBad= Color.LTGRAY;
    /**
     * stoppedSuffix is filled only for English, so non-English text gets no stopped marker.
     */
    String runningSuffix= "";
    String stoppedSuffix= "";
    int cpuCount= 1;
    // Volatile: the spinning load threads must see a stop.
    volatile boolean running= false;
    /**
     * Load threads spin only while this is true and otherwise idle in 250 ms sleeps; the UI loop
     * also counts ticks only while it is true.
     */
    volatile boolean testActive= false;
    // onPause counts up, so workers started before it end even once running is true again.
    volatile int workerGeneration= 0;
    /**
     * Recreated in each onResume; onPause removes its pending callbacks.
     */
    Handler uiHandler;
    int activeThreads= 0;
    /**
     * Set together with clearing testActive when a failure is latched, so the next drawn reading
     * takes the pendingResult branch of the UI loop and completes the test.
     */
    boolean pendingResult= false;
    /**
     * Time of the last completion; completeOk, completeNok and completeSkip ignore calls within
     * 1000 ms of it.
     */
    private long lastActionTime= 0;

    /**
     * Does nothing until onCreate has built the adapter; notifying makes the list redraw with the
     * new row.
     */
    private void addRow(String label, String value) {
        if (rows == null || adapter == null) return;
        HashMap<String, String> m= new HashMap<String, String>();
        m.put("line1", label);
        m.put("line2", value);
        rows.add(m);
        adapter.notifyDataSetChanged();
    }

    /**
     * The UI loop returns right after calling this without re-posting itself, so the one-second
     * loop ends here.
     */
    private void showNoSensors() {
        testActive= false;
        ((TextView) findViewById(R.id.test_info)).setText("");
        rows.clear();
        addRow(getString(R.string.thermal_temperature_sources), getString(R.string.thermal_none_available));
        addRow(getString(R.string.skipping_test), "");
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        // A separate Handler, so onPause's removeCallbacks on uiHandler does not cancel this;
        // completeSkip still does nothing if running has been cleared by then.
        new Handler().postDelayed(new Runnable() {
            public void run() { completeSkip(); }
        }, 3500);
    }

    /**
     * Rebuilds rows from scratch for each reading: header, then the battery row if a fresh battery
     * text exists, then every named thermal sensor; with no thermal sensors counted and no battery
     * mode, rows are left untouched.
     */
    private void fillSensorRows() {
        if (DeviceUtils.temperatureSensorCount == 0 && !usesBatterySensor) return;
        rows.clear();
        // Celsius is shown only when ScrollingActivityStart.useCelsius is set. The same flag picks
        // the units in the verdict text and the colour bands.
        boolean celsius= ScrollingActivityStart.useCelsius;
        HashMap<String, String> headerRow= new HashMap<String, String>();
        headerRow.put("line1", getString(R.string.sensors));
        headerRow.put("line2", getString(R.string.temperature));
        rows.add(headerRow);
        if (batteryTempText.length() > 0) {
            HashMap<String, String> m= new HashMap<String, String>();
            m.put("line1", getString(R.string.hardware_battery));
            m.put("line2", batteryTempText);
            batteryTempText= "";
            rows.add(m);
        }
        // Scans the 40 fixed slots of DeviceUtils.temperatureSensors, skipping null or unnamed
        // entries and skipping all of them in battery mode; Celsius uses %d, whole degrees, and
        // Fahrenheit one decimal via toFahrenheit.
        for (int i= 0; i < 40; i++) {
            HashMap<String, String> m= new HashMap<String, String>();
            if (DeviceUtils.temperatureSensors[i] != null && DeviceUtils.temperatureSensors[i].name.length() > 0 && !usesBatterySensor) {
                m.put("line1", DeviceUtils.temperatureSensors[i].name);
                m.put("line2", celsius ? String.format("%d°C", DeviceUtils.temperatureSensors[i].temperature) : String.format("%.1f°F", DeviceUtils.toFahrenheit(DeviceUtils.temperatureSensors[i].temperature)));
                rows.add(m);
            }
        }
    }

    /**
     * Outside stress mode it starts the intent built by createTestIntent with 12 rather than
     * finishing.
     */
    private void returnToMenu() {
        if (stressMode) {
            finish();
        } else {
            startActivity(ScrollingActivityStart.createTestIntent(this, 12));
        }
    }

    /**
     * The dark grey text makes the disabled state visible on the button.
     */
    public void setButtonEnabled(Button b, boolean enabled)
    {
        b.setEnabled(enabled);
        b.setTextColor(enabled ? Color.WHITE : Color.DKGRAY);
    }

    /**
     * Chooses the verdict text from the latest readings; on the first failure it sets
     * thresholdReached, failureTick and pendingResult and clears testActive, which the UI loop
     * then acts on.
     */
    public void updateResultText(int ticks) {
        TextView tv= ((TextView)findViewById(R.id.test_info));

        // Battery mode: overheat health wins, then 40° or more fails; a reading of 0 or below,
        // including no reading, falls to the last branch and returns without changing the text.
        if (usesBatterySensor) {
            String threshold= "104°F"; if (ScrollingActivityStart.useCelsius) threshold= "40°C";
            if (!thresholdReached) {
                if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    tv.setText(getString(R.string.battery_health)+": "+DeviceUtils.getBatteryHealthText(appContext, batteryHealth)+" ... "+getString(R.string.nok));
                    thresholdReached= true;
                    batteryFailed= true;
                    failureTick= ticks;
                    testActive= false;
                    pendingResult= true;
                } else if (batteryTemp > 0 && batteryTemp < 40) {
                    // Success is shown only from tick 20, so in battery mode the seventh reading
                    // (7 × 3 = 21) is the first to show it; earlier ticks keep the previous text.
                    if (ticks < 20) return;
                    tv.setText(getString(R.string.thermal_all_temperatures_below)+" "+threshold+" ... "+getString(R.string.ok));
                    if (!testActive) return;
                } else if (batteryTemp >= 40) {
                    String threshold40= "104°F"; if (ScrollingActivityStart.useCelsius) threshold40= "40°C";
                    tv.setText(getString(R.string.thermal_temperature_above)+" "+threshold40+" ... "+getString(R.string.nok));
                    thresholdReached= true;
                    failureTick= ticks;
                    testActive= false;
                    pendingResult= true;
                    failureMessage= getString(R.string.thermal_temperature_above)+" "+threshold40+" ... "+getString(R.string.nok);
                } else {
                    return;
                }
            } else {
                // After the latch, later calls redraw the same failure until the UI loop completes
                // the test.
                if (batteryFailed) {
                    tv.setText(getString(R.string.battery_health)+": "+DeviceUtils.getBatteryHealthText(appContext, batteryHealth)+" ... "+getString(R.string.nok));
                } else {
                    String threshold40= "104°F"; if (ScrollingActivityStart.useCelsius) threshold40= "40°C";
                    tv.setText(getString(R.string.thermal_temperature_above)+" "+threshold40+" ... "+getString(R.string.nok));
                }
            }
        } else {
            // The 100°C text is used only for display. The actual check is
            // temperaturesWithinLimits with 99, plus the 40° batteryTemp check above it.
            String threshold= "212°F"; if (ScrollingActivityStart.useCelsius) threshold= "100°C";
            // The order matters: overheat health, then the battery's 40° check, then the sensor
            // limit check with 99, and anything else fails with DeviceUtils.thermalFailureMessage.
            if (!thresholdReached) {
                if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    tv.setText(getString(R.string.battery_health)+": "+DeviceUtils.getBatteryHealthText(appContext, batteryHealth)+" ... "+getString(R.string.nok));
                    thresholdReached= true;
                    batteryFailed= true;
                    failureTick= ticks;
                    testActive= false;
                    pendingResult= true;
                } else if (batteryTemp >= 40) {
                    String threshold40= "104°F"; if (ScrollingActivityStart.useCelsius) threshold40= "40°C";
                    tv.setText(getString(R.string.thermal_temperature_above)+" "+threshold40+" ... "+getString(R.string.nok));
                    thresholdReached= true;
                    failureTick= ticks;
                    testActive= false;
                    pendingResult= true;
                    failureMessage= getString(R.string.thermal_temperature_above)+" "+threshold40+" ... "+getString(R.string.nok);
                } else if (DeviceUtils.temperaturesWithinLimits(appContext, 99)) {
                    // As in battery mode, no success text before tick 20, which in thermal mode is
                    // the twentieth reading.
                    if (ticks < 20) return;
                    // When a battery reading exists and the language is English, the shorter text
                    // without a threshold figure is shown; otherwise the threshold figure is
                    // included.
                    tv.setText((batteryTemp != DeviceUtils.UNKNOWN) ? (ScrollingActivityStart.isEnglish ? "Temperatures within thresholds ... " : getString(R.string.thermal_all_temperatures_below)+" "+threshold+" ... ") + getString(R.string.ok) : getString(R.string.thermal_all_temperatures_below)+" "+threshold+" ... "+getString(R.string.ok));
                    if (!testActive) return;
                } else {
                    // Kept so the redraw branch and completeNok can reuse it as the failure text
                    // and note.
                    failureMessage= DeviceUtils.thermalFailureMessage;
                    tv.setText(getString(R.string.thermal_temperature_above)+" "+threshold+" ... "+getString(R.string.nok));
                    thresholdReached= true;
                    failureTick= ticks;
                    testActive= false;
                    pendingResult= true;
                }
            } else {
                if (batteryFailed) {
                    tv.setText(getString(R.string.battery_health)+": "+DeviceUtils.getBatteryHealthText(appContext, batteryHealth)+" ... "+getString(R.string.nok));
                } else if (failureMessage.length() > 0) {
                    // A stored failure message is shown in preference to the generic threshold
                    // text.
                    tv.setText(failureMessage);
                } else {
                    tv.setText(getString(R.string.thermal_temperature_above)+" "+threshold+" ... "+getString(R.string.nok));
                }
            }
        }

        // The OK branches return before this when the test is not active, so no stopped suffix is
        // appended after a success text.
        if (testActive) {
            tv.append(runningSuffix);
        } else if (ScrollingActivityStart.isEnglish) {
            tv.append(stoppedSuffix);
        }
    }

    /**
     * The result follows the latch alone: NOK if any failure was latched, OK otherwise.
     */
    public void completeTest() {
        if (thresholdReached) {
            completeNok();
        } else {
            completeOk();
        }
    }

    /**
     * Called at the end of onResume; it clears the failure state from any earlier run.
     */
    public void showStartState() {
        elapsedTicks= 0;
        thresholdReached= false;
        batteryFailed= false;
        failureTick= 0;
        failureMessage= "";
        TextView tv= (TextView) findViewById(R.id.test_info);
        // In stress mode the load stays idle until the Start button calls startLoad; otherwise
        // setting testActive starts the spinning right away.
        if (stressMode) {
            testActive= false;
            tv.setText(getString(R.string.stress_test_message));
            setButtonEnabled(startButton, true); setButtonEnabled(stopButton, false);
        } else {
            testActive= true;
            tv.setText(String.format("%d %s ...", 1, getString(R.string.thermal_test_started)));
            if (testActive) tv.append(runningSuffix);
            setButtonEnabled(startButton, false); setButtonEnabled(stopButton, true);
        }
    }

    /**
     * Used in stress mode when the test ends, so the user can run it again.
     */
    void resetButtons() {
        testActive= false;
        setButtonEnabled(startButton, true); setButtonEnabled(stopButton, false);
    }

    /**
     * The 1000 ms debounce drops a second completion, for example a double tap racing the UI loop;
     * clearing running stops the UI loop and all worker threads.
     */
    public void completeOk() {
        if (SystemClock.elapsedRealtime() - lastActionTime < 1000) return;
        lastActionTime= SystemClock.elapsedRealtime();
        running= false;
        testActive= false;
        thresholdReached= false;
        failureMessage= "";
        batteryFailed= false;
        failureTick= 0;
        ScrollingActivityStart.testResults[11]= 1;
        returnToMenu();
    }

    @Override
    public void onBackPressed() {
        running= false;
        testActive= false;
        // The 100 ms sleep runs on the main thread, after the flags are cleared and before the
        // default back handling.
        SystemClock.sleep(100);
        super.onBackPressed();
    }

    /**
     * Builds the UI only; the threads and the update loop start in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_activity_temperature);

        appContext= this.getApplicationContext();
        activity= this;

        runningSuffix= ScrollingActivityStart.isEnglish ? "\nTests running on CPUs…" : "\n"+getString(R.string.auto_tests_running_dot_dot_dot);
        if (ScrollingActivityStart.isEnglish) stoppedSuffix= "\nTests stopped";

        // Read once here; it decides button behaviour, the end of the test and returnToMenu.
        stressMode= IndividualTests.isIndividualRun(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_temperature, !stressMode);

        startButton = ((Button)findViewById(R.id.startLoad));
        stopButton = ((Button)findViewById(R.id.stopLoad));
        setButtonEnabled(startButton, true); setButtonEnabled(stopButton, false);

        // Any failure in the lookup leaves all three colours light grey.
        try
        {
            colorOk= ContextCompat.getColor(appContext, R.color.button_green);
            colorWarn= ContextCompat.getColor(appContext, R.color.button_orange);
            colorBad= ContextCompat.getColor(appContext, R.color.button_red);
        }
        catch (Exception ex) {}
        try
        {
            // For the Japanese strings on small screens both button labels shrink to 13 so they
            // fit.
            if ("ja".equals(this.getString(R.string.lang)))
            {
                if (DeviceUtils.isSmallScreen(this))
                {
                    startButton.setTextSize(13);
                    stopButton.setTextSize(13);
                }
            }
        }
        catch (Exception ex) {}

        // Inflates a fresh view for each row and parses the number before "°" in line2 to pick a
        // colour; any exception, such as a failed parse, falls back to SimpleAdapter's default
        // view.
        adapter = new SimpleAdapter(this, rows, R.layout.main_item_two_line_row, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 } ) {
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            try {
                LayoutInflater inflater= (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View vi;
                if (position == 0) {
                    vi= inflater.inflate(R.layout.main_item_header, parent, false);
                } else {
                    vi= inflater.inflate(R.layout.main_item_two_line_row, parent, false);
                }
                TextView text1= (TextView) vi.findViewById(R.id.text1);
                TextView text2= (TextView) vi.findViewById(R.id.text2);

                HashMap<String, String> item= rows.get(position);
                text1.setText(item.get("line1"));
                text2.setText(item.get("line2"));

                // Only values that contain "°" are coloured; other rows keep the layout's colours.
                String tempStr= item.get("line2");
                if (tempStr.length() > 0 && tempStr.contains("°"))
                {
                    // When formatDoubleOk is false, a comma decimal such as "38,5" becomes "38.5"
                    // so Float.parseFloat accepts it.
                    if (!ScrollingActivityStart.formatDoubleOk)
                    {
                        tempStr = tempStr.replace(',', '.');
                    }
                    float temp= Float.parseFloat(tempStr.substring(0, tempStr.indexOf("°")));
                    // Outside battery mode the battery row can only sit directly after the header,
                    // so the label is compared just at positions 0 and 1.
                    boolean isBattery= usesBatterySensor || (position <= 1 && item.get("line1").equals(getString(R.string.hardware_battery)));
                    // Truncation decides the band, so 69.9 °C counts as 69 and stays green.
                    int degrees = (int)temp;
                    int color;
                    // Battery readings use lower limits than the other sensors
                    if (ScrollingActivityStart.useCelsius) {
                        // Celsius, other sensors: 0 to 69 green, 70 to 89 orange, 90 and above or
                        // below 0 red; battery: 0 to 30 green, 31 to 39 grey, 40 and above or
                        // below 0 red.
                        if (!usesBatterySensor && !isBattery) {
                            if (degrees >= 0 && degrees < 90) {
                                if (degrees < 70) {
                                    color = colorOk;
                                } else {
                                    color = colorWarn;
                                }
                            } else {
                                color = colorBad;
                            }
                        } else if (degrees >= 0 && degrees < 40) {
                            if (degrees <= 30) {
                                color = colorOk;
                            } else {
                                // Returns early so the colour set at the end of the block is
                                // skipped and the value stays grey.
                                text2.setTextColor(Color.LTGRAY);
                                return vi;
                            }
                        } else {
                            color = colorBad;
                        }
                    } else {
                        // Fahrenheit, other sensors: 32 to 157 green, 158 to 193 orange, else red;
                        // battery: 0 to 86 green, 87 to 103 grey, else red.
                        if (!usesBatterySensor && !isBattery) {
                            if (degrees >= 32 && degrees < 194) {
                                if (degrees < 158) {
                                    color = colorOk;
                                } else {
                                    color = colorWarn;
                                }
                            } else {
                                color = colorBad;
                            }
                        } else if (degrees >= 0 && degrees < 104) {
                            if (degrees <= 86) {
                                color = colorOk;
                            } else {
                                text2.setTextColor(Color.LTGRAY);
                                return vi;
                            }
                        } else {
                            color = colorBad;
                        }
                    }
                    text2.setTextColor(color);
                }

                return vi;
            } catch (Exception ex) {
                // Any exception while building the custom row ends up here.
                return super.getView(position, convertView, parent);
            }
        }};
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(adapter);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Stress mode hands over to IndividualTests; otherwise AudioSupportCheck runs its check.
        if (stressMode) {
            IndividualTests.startIndividualRun(this);
        } else {
            new AudioSupportCheck().check(this, appContext);
        }
    }

    /**
     * One instance per CPU index; it spins while testActive and sleeps briefly every few passes,
     * and the spacing of those sleeps sets the duty cycle. It exits when running clears or
     * workerGeneration changes.
     */
    public class CpuLoadThread implements Runnable {
        int cpuIndex= 0;
        /**
         * The lighter duty cycle applies when removeAdsPurchased is false, or on SDK 22 and below.
         */
        boolean lowPower= !ScrollingActivityStart.removeAdsPurchased;
        boolean legacySdk= Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
        /**
         * Captured when onResume constructs the thread on the main thread, so a later onPause
         * increment ends this worker.
         */
        int generation= workerGeneration;

        public CpuLoadThread(int cpu) {
            this.cpuIndex= cpu;
        }

        @Override
        public void run () {
            activeThreads++;
            try {
                // Up to about one second of start delay while the test is active, plus a stagger
                // by index, e.g. CPU 3 waits (3 + 1) × 60 = 240 ms.
                if (running && testActive) SystemClock.sleep(500);
                if (running && testActive) SystemClock.sleep(500);
                if (running)               SystemClock.sleep((cpuIndex + 1) * 60);
                int i= 0;
                while (running && generation == workerGeneration) {
                    if (!testActive) {
                        SystemClock.sleep(250);
                        continue;
                    }
                    // Busy loop to keep the CPU loaded
                    for (int c= 0; c < 100000; c++) {
                        // Breaks out mid-pass, so a stop takes effect without waiting for all
                        // 100000 iterations.
                        if (!testActive) break;
                        int spin= c/2 - c/2;
                    }
                    i++;
                    // Legacy SDK or low power: a sleep after passes where i is a multiple of 7 or
                    // 10 (7, 10, 14, 20, 21, …), 15 ms on legacy and 10 ms otherwise; full power:
                    // 8 ms every 16th pass in English, else 10 ms every 7th pass.
                    if (legacySdk) {
                        if (i % 7 != 0 && i % 10 != 0) continue;
                    } else if (lowPower) {
                        if ((lowPower && i % 7 != 0) && i % 10 != 0) continue;
                    } else {
                        if (ScrollingActivityStart.isEnglish) {
                            if (i % 16 != 0) continue;
                            SystemClock.sleep(8);
                            continue;
                        }
                        if (i % 7 != 0) continue;
                    }
                    SystemClock.sleep(legacySdk ? 15 : 10);
                }
                // Reached only when the loop ends normally.
                activeThreads--;
            } catch (Exception ex) {}
        }
    }

    /**
     * One per onResume; each cycle waits for the UI loop to take the previous reading, takes one
     * reading, then sleeps.
     */
    public class SensorPollThread implements Runnable {
        boolean firstPoll= true;
        /**
         * A pause and resume make the old poller's captured value stale, so it exits even though
         * running is true again.
         */
        int generation= workerGeneration;

        @Override
        public void run () {
            try {
                while (running && generation == workerGeneration) {
                    // Waits while the UI loop has not yet drawn the last reading.
                    while (readingReady && running) {
                        SystemClock.sleep(100);
                    }
                    if (running && generation == workerGeneration) {
                        readingReady= false;
                        boolean success= false;
                        // In battery mode a reading counts only if it formats to non-empty text.
                        if (usesBatterySensor) {
                            success= true;
                            batteryTemp= DeviceUtils.getBatteryTemperature(activity);
                            batteryTempText= DeviceUtils.formatBatteryTemperature(appContext, batteryTemp);
                            if (batteryTempText.isEmpty()) success= false;
                            // From SDK 30 on, battery temperature and health are also read, and
                            // batteryTemp feeds the 40° check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                batteryHealth= DeviceUtils.getBatteryHealth(activity);
                            }
                        } else {
                            // On SDK 30 and later the battery temperature and health are read as
                            // well, which feeds the 40° and overheat checks in updateResultText.
                            success= DeviceUtils.readTemperatureSensors(false, firstPoll);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                batteryTemp= DeviceUtils.getBatteryTemperature(activity);
                                batteryTempText= DeviceUtils.formatBatteryTemperature(appContext, batteryTemp);
                                batteryHealth= DeviceUtils.getBatteryHealth(activity);
                            }
                        }
                        // Fall back to the battery sensor when no thermal sensors are readable
                        if (!success && firstPoll) {
                            // Only the first poll can switch to battery mode; later thermal
                            // failures just skip that cycle.
                            batteryTemp= DeviceUtils.getBatteryTemperature(activity);
                            batteryTempText= DeviceUtils.formatBatteryTemperature(appContext, batteryTemp);
                            success= !batteryTempText.isEmpty();
                            if (success) usesBatterySensor= true;
                        }
                        // If the first poll fails both ways, sensorsAvailable is cleared; any
                        // later failure leaves the display unchanged for that cycle.
                        if (success) {
                            readingReady= true;
                        } else if (firstPoll) {
                            testActive= false;
                            sensorsAvailable= false;
                        }
                        firstPoll= false;
                    }
                    if (running) SystemClock.sleep(1000);
                    // Battery mode adds up to 2 s more (4 × 500 ms), about 3 s per cycle; with its
                    // tick step of 3, elapsedTicks stays roughly in seconds in both modes.
                    if (usesBatterySensor) {
                        for (int wait = 0; wait < 4 && running; wait++) {
                            SystemClock.sleep(500);
                        }
                    }
                }
            } catch (Exception ex) {}
        }
    }

    @Override
    public void onPause() {
        // Stops all worker threads and the UI timer. onResume starts fresh ones.
        running= false;
        testActive= false;
        workerGeneration++;
        // The update task keeps re-posting itself while running, so its pending callback is
        // removed here as well.
        uiHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new handler each time; the order below starts the loop, the poller and the load
        // threads, then showStartState decides whether the load begins.
        uiHandler= new Handler();
        // Runs every 1000 ms on the main thread but acts only on a new reading: it redraws the
        // rows, then advances ticks or completes a pending result.
        Runnable updateTask= new Runnable() {
            public void run() {
                if (running) {
                    if (readingReady) {
                        fillSensorRows();
                        adapter.notifyDataSetChanged();
                        readingReady= false;
                        if (testActive) {
                            // After 61 thermal readings, or 21 battery readings (21 × 3 = 63),
                            // elapsedTicks exceeds 60 and a test with no failure ends as OK.
                            elapsedTicks += (usesBatterySensor ? 3 : 1);
                            if (elapsedTicks > 60 || (thresholdReached && elapsedTicks > failureTick + 3)) {
                                if (stressMode) {
                                    testActive= false;
                                    resetButtons();
                                    updateResultText(elapsedTicks);
                                }
                                else completeTest();
                            } else updateResultText(elapsedTicks);
                        } else if (pendingResult) {
                            // A failure latched by updateResultText cleared testActive, so the
                            // next reading lands here and ends the test, or in stress mode only
                            // resets the buttons.
                            pendingResult= false;
                            if (stressMode) resetButtons();
                            else completeTest();
                        }
                    } else if (!sensorsAvailable) {
                        // The poller reported no readable sensor on its first poll.
                        showNoSensors();
                        return;
                    }
                }
                // Re-posts only while running, so completions and onPause end the loop.
                if (running) uiHandler.postDelayed(this, 1000);
            }
        };
        // Set before the threads start, since each thread checks running on entry.
        running= true;
        uiHandler.postDelayed(updateTask, 0);

        new Thread(new SensorPollThread()).start();

        cpuCount= DeviceUtils.getCpuCount();
        // Kept false until showStartState, so the new load threads sit in their start delay and
        // idle sleeps.
        testActive= false;

        // One load thread per CPU reported by DeviceUtils.getCpuCount.
        for (int i= 0; i < cpuCount; i++) {
            new Thread(new CpuLoadThread(i)).start();
        }

        showStartState();
    }

    /**
     * Debounced like completeOk; it writes 2 and stores a note: the failure message if there is
     * one, otherwise the battery health text, otherwise the note is left unchanged.
     */
    public void completeNok() {
        if (SystemClock.elapsedRealtime() - lastActionTime < 1000) return;
        lastActionTime= SystemClock.elapsedRealtime();
        running= false;
        testActive= false;
        thresholdReached= false;
        failureTick= 0;
        ScrollingActivityStart.testResults[11]= 2;
        if (failureMessage.length() > 0) ScrollingActivityStart.testNotes[11]= failureMessage;
        else if (batteryFailed)          ScrollingActivityStart.testNotes[11]= getString(R.string.battery_health)+": "+DeviceUtils.getBatteryHealthText(appContext, batteryHealth);
        batteryFailed= false;
        failureMessage= "";
        returnToMenu();
    }

    /**
     * Acts only while running, so a delayed call from showNoSensors after a pause or another
     * completion records nothing.
     */
    public void completeSkip() {
        if (SystemClock.elapsedRealtime() - lastActionTime < 1000) return;
        lastActionTime= SystemClock.elapsedRealtime();
        if (running) {
            running= false;
            testActive= false;
            thresholdReached= false;
            batteryFailed= false;
            failureMessage= "";
            failureTick= 0;
            ScrollingActivityStart.testResults[11]= 3;
            returnToMenu();
        }
    }

    /**
     * Forwards to the debounced completion, so a repeat within one second is ignored.
     */
    public void sendMessageNOK(View view) {
        completeNok();
    }

    public void sendMessageOK(View view) {
        completeOk();
    }

    public void sendMessageSkip(View view) {
        completeSkip();
    }

    /**
     * Used in stress mode: clears any earlier failure and sets testActive, which makes the load
     * threads spin and the UI loop count ticks from 0.
     */
    public void startLoad(View view) {
        testActive= true;
        elapsedTicks= 0;
        thresholdReached= false;
        batteryFailed= false;
        failureTick= 0;
        failureMessage= "";
        TextView tv= ((TextView)findViewById(R.id.test_info));
        tv.setText(String.format("%d %s ...", 1, getString(R.string.thermal_test_started)));
        if (testActive) tv.append(runningSuffix);
        setButtonEnabled(startButton, false);
        setButtonEnabled(stopButton, true);
    }

    /**
     * Clearing testActive makes the load threads idle and stops the UI loop from counting ticks;
     * the next startLoad begins again from 0.
     */
    public void stopLoad(View view) {
        testActive= false;
        ((TextView)findViewById(R.id.test_info)).setText("");
        setButtonEnabled(startButton, true);
        setButtonEnabled(stopButton, false);
    }
}
