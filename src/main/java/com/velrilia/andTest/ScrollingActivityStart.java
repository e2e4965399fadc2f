/*
 * Runs the start screen of a device-testing app and holds the process-wide test state that the
 * other test screens read and write through static fields. onCreate picks a layout by build, sets
 * up the optional navigation drawer, loads locale flags and wires the main buttons. It then starts
 * Play Billing, sends a report and schedules the rate-app dialog and the browser-alert check.
 * createTestIntent walks a fixed chain of test ids to the next enabled, available test and returns
 * the screen for it, updating the progress counters. Billing callbacks set the static
 * removeAdsPurchased and proFunctions flags, which the onResume poller and the button setup read
 * to show the individual-tests button.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements both billing listeners itself, so the client built in initBilling delivers purchase
 * updates to onPurchasesUpdated and SKU query results to onSkuDetailsResponse on this instance.
 * Most state is static, so it survives recreation of the activity and is shared with the test
 * screens.
 */
public class ScrollingActivityStart extends AppCompatActivity implements PurchasesUpdatedListener, SkuDetailsResponseListener {

    /**
     * hostActivity and appContext are assigned in onCreate on both layout branches, before the
     * drawer, the buttons and the delayed runnables use them; a handler running before that point
     * would see null.
     */
    public Activity hostActivity;
    public Context appContext;

    private DrawerLayout drawerLayout;          // Navigation drawer
    /**
     * Holds one map per drawer row, with keys "item" for the title text and "icon" for the
     * drawable id as a decimal string. The onResume poller may remove the last row, so its size is
     * 11 or 10.
     */
    List<HashMap<String, String> > navItems;
    String navTitles[];
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Static, so it keeps the adapter from the most recent setupNavigationDrawer call. It is null
     * when the drawer list or adapter could not be built, and later users catch the resulting
     * exceptions.
     */
    private static SimpleAdapter navigationAdapter;

    /**
     * Only the andTest branch of onCreate sets this. In every other case it stays 0, which keeps
     * the christmas check false.
     */
    int currentYear = 0;

    /**
     * Filled from the test_names_array resource by loadResources. It stays null if that lookup
     * throws.
     */
    public static String testNames[];
    public static TestStateHolder testState = new TestStateHolder();
    public static boolean isEnglish = true, formatIntOk = true, formatDoubleOk = true;
    // current locale, workaround for devices and SDK versions reporting
    // incorrect number formatting
    public static String cameraHardwareLabel = "";
    public static String cpuHardwareLabel = "";
    /**
     * testResults, testTimes and testNotes are parallel arrays of 32 slots, indexed by the same
     * test ids that createTestIntent and testEnabled use. resetTestState clears all three.
     */
    public static int testResults[] = new int[32];
    public static boolean resultsShown = false;
    public static long testTimes[] = new long[32];
    public static String testNotes[] = new String[32];
    /**
     * modeLevel and accessLevel start at 2, and resetTestState puts them back to 2.
     * createTestIntent calls DeviceUtils.updateAccessLevel only while accessLevel is still 2.
     */
    public static int modeLevel = 2;
    public static boolean startReshowDialog = false;
    public static boolean startFirstStart = false;
    public static boolean startResumeActivity = false;
    public static boolean showSystemInfoStart = false;
    public static boolean isRunning = false;
    public static int accessLevel = 2;
    public static String sysInfo = "";
    public static String sysInfoHtml = "";
    public static String sysInfoLoading = "";
    /**
     * createTestIntent and countEnabledTests rewrite these counters on each call. They count only
     * the core ids 0 to 8 and 10 to 12.
     */
    public static int numTestsCompleted = 0;
    public static int numTestsToRun = 0;
    public static boolean testsStartedOrCompleted = false;
    public static String testNameRunning = "";
    public static String nextTestNameRunning = "";
    public static boolean separateMonitorView = false;
    public static int testLevel = 1;
    /**
     * Selection flags indexed by test id. createTestIntent skips any id whose flag is false, and
     * countSelectedTests counts every true slot, including non-core ids.
     */
    public static boolean[] testEnabled = new boolean[32];
    public static boolean useCelsius = true, showTestDetails = true, proFunctions = false;
    // removeAdsPurchased remains true once the purchase is completed
    // proFunctions becomes true when the purchase is completed
    static boolean removeAdsPurchased = false;
    static int badgeValue = 0;
    /**
     * Polling budget in milliseconds for the onResume purchase checker: 5 * 4000 = 20000. Each run
     * lowers it by 250, so the checker runs at most 80 times, spread over roughly 20 seconds.
     */
    static int timeBeforeMonitorVal = 5 * 4000;
    /**
     * hideOptionalButtons reads this together with the aTestPro build check. Nothing in this class
     * assigns it.
     */
    static boolean removeAdsPurchasedTemp = false;
    /**
     * openSettings passes this to the configuration screen as the "parm1" extra when called with
     * true.
     */
    public static int configurationInitStartMode = 2;
    /**
     * Starts at 34, and release builds replace it in onCreate with
     * ConfigHelper.loadConfigurationId. The value 76 switches on ConfigHelper.prepare in
     * openSettings, AdManager.prepareAd in sendMessage and the christmas case in onCreate.
     */
    private static int configurationId = 34;
    /**
     * onResume sets this back to true for non-andInfo builds. The purchase poller stops and does
     * not repost as soon as it reads false.
     */
    public static boolean onForeground = true;   // false once another screen is opened from here
    /**
     * Static, so AdManager.initialize runs once per process rather than on every recreation of
     * this activity.
     */
    private static boolean firstCreate = true;
    /**
     * Set to true the first time the rate dialog is built. It is private and nothing in this class
     * clears it, so the dialog is offered at most once per process.
     */
    private static boolean awaitingRating = false;
    public Dialog rateAppDialog = null;
    /**
     * Created in onCreate for andTest builds. When it is null, the calls on it throw and the
     * surrounding try blocks swallow the error.
     */
    public static AppRater appRater = null;
    /**
     * Static because the static handlePurchase acknowledges through it. initBilling assigns it, so
     * it is null until billing is initialized, and each later onCreate replaces it.
     */
    static BillingClient billingClient = null;
    /**
     * onSkuDetailsResponse stores the "removeads" SKU details here. It stays null until setup
     * succeeds and the query returns that SKU.
     */
    public static SkuDetails inAppRemoveAdsDetails = null;
    /**
     * Last response code from billing setup. It stays 0 until onBillingSetupFinished runs.
     */
    public static int billingResultCode = 0;
    static final int ABOUT_CONTEXT_NORMAL = 0, ABOUT_CONTEXT_MONITOR = 1;
    static int physicalCondition = 2;
    static boolean screenScratched, screenCracked, bodyDented, bodyScratched, bodySeparated;
    static boolean nfcTagSeen;
    static String bluetoothScanSummary = "", nfcDiscoverySummary = "";
    static int batteryStartLevel;


    /**
     * Forwards drawer row taps to selectNavItem, which then filters again by build and position.
     */
    private class NavItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stress builds pass this check, but selectNavItem acts only for andTest and aTestPro
            // builds, so for them the tap does nothing.
            if (isAndTestBuild() || isAppTestProBuild() || isStressBuild()) {
                selectNavItem(position);
            }
        }
    }


    /**
     * Called from both onCreate and onResume, so the static names and locale flags follow a
     * language change made while the app was in the background. Each block has its own try, so one
     * missing resource does not stop the others.
     */
    private void loadResources() {

        try {
            testNames = getResources().getStringArray(R.array.test_names_array);
        } catch (Exception e) {
        }
        try {
            cameraHardwareLabel = getString(R.string.hardware_camera);
            cpuHardwareLabel = getString(R.string.hardware_cpu);
        } catch (Exception e) {
        }

        try {
            // True when the default locale's three-letter language code contains "eng", or when
            // the localized license button text equals "license" ignoring case. An untranslated
            // string table therefore also counts as English.
            isEnglish = Locale.getDefault().getISO3Language().contains("eng") || (getString(R.string.button_license).toLowerCase().equals("license"));
            // String.format uses the default locale, so these checks fail where that locale prints
            // other digits or a comma decimal separator. For example, with a comma separator
            // "%.1f" of 0.1 yields "0,1" and formatDoubleOk becomes false.
            formatIntOk = String.format("%d", 0).equals("0");
            formatDoubleOk = String.format("%.1f", 0.1).equals("0.1");
        } catch (Exception e) {
            // Default to true in case of slight issues
            formatIntOk = true;
            formatDoubleOk = true;
        }
    }


    // Remove adverts in-app purchase
    private void queryRemoveAdsSkus() {
        // Requests details for the single in-app SKU "removeads". The answer arrives
        // asynchronously in onSkuDetailsResponse, because this activity is passed as the listener.
        // The client must already be connected, which holds because initBilling calls this only
        // from onBillingSetupFinished with an OK result.
        try {
            java.util.List<String> skuList = Arrays.asList( new String[] {"removeads"} );
            if ((skuList != null) && (!skuList.isEmpty())) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(skuList);
                billingClient.querySkuDetailsAsync(params.build(), this);
            }
        } catch (Exception e) {}
    }

    /**
     * Static so that both onPurchasesUpdated and the owned-purchases query can use it. Only a
     * "removeads" purchase with purchase state 1 changes anything: it sets removeAdsPurchased and
     * proFunctions at once. If the purchase is not yet acknowledged, it then sends an
     * acknowledgement through the static billingClient, whose callback sets the same flags again
     * whatever result it gets. Any exception, such as a null billingClient, is swallowed.
     */
    static void handlePurchase(Purchase purchase) {
        try {
            // Purchases that are not yet acknowledged get acknowledged here
            if (purchase.getSkus().contains("removeads")) {
                if (purchase.getPurchaseState() == 1) {
                    removeAdsPurchased = true;
                    if (removeAdsPurchased)
                        proFunctions = true;
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                removeAdsPurchased = true;
                                if (removeAdsPurchased)
                                    proFunctions = true;
                            }
                        };
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Returns true only when the CAMERA permission is already granted. Below API 14 the result is
     * always false, and any exception also yields false. It never asks the user for the
     * permission.
     */
    public static boolean hasCameraPermission(Activity activity) {
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (ActivityCompat.checkSelfPermission(activity.getBaseContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED))
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Test 5 needs accessLevel of at least 1, tests 8 and 9 need camera permission, and every
     * other id counts as available. The same rule applies both while searching for the next test
     * and while counting tests.
     */
    public static boolean isTestAvailable(Activity activity, int currentTestId) {
        if (currentTestId == 5) {
            // Multi touch requires an access level of at least one
            return (accessLevel >= 1);
        } else if ((currentTestId == 8) || (currentTestId == 9)) {
            return (hasCameraPermission(activity));
        } else {
            return true;
        }
    }

    /**
     * Returns true only in aTestPro builds with removeAdsPurchasedTemp set, after hiding the
     * monitor and individual-tests buttons. openMonitor and openIndividualTests then return
     * without opening their screens.
     */
    private boolean hideOptionalButtons(Context appContext) {
        if (isAppTestProBuild() && removeAdsPurchasedTemp) {
            hideTestButtons(hostActivity);
            return true;
        } else {
            return false;
        }
    }

    // Based on mode settings and any test level requirements not yet met.
    public static Intent createTestIntent(Activity activity, int currentTestId) {

        // Find the next test we have access to
        int i = 0;
        // The loop follows the fixed chain 0, 1, 2, 3, 4, 5 or 6, 7, 8 or 10, 11, 12, and stops at
        // the first id that is both enabled and available. currentTestId must start inside the
        // 32-slot arrays. For example, starting at 3 with test 3 disabled and test 4 enabled, the
        // first pass moves to 4 and the second pass stops there.
        while (i < 32) {
            if (testEnabled[currentTestId] && isTestAvailable(activity, currentTestId)) {
                break;
            } else {
                if (currentTestId == 0) {
                    currentTestId = 1;
                } else if (currentTestId == 1) {
                    currentTestId = 2;
                } else if (currentTestId == 2) {
                    currentTestId = 3;
                } else if (currentTestId == 3) {
                    currentTestId = 4;
                } else if (currentTestId == 4) {
                    // From test 4, the access level is refreshed only while it is still 2. Test 5
                    // is then skipped entirely when access is below 1.
                    if (accessLevel == 2) {
                        DeviceUtils.updateAccessLevel(activity);
                    }
                    if (accessLevel >= 1) {
                        currentTestId = 5;
                    } else {
                        currentTestId = 6;
                    }
                } else if (currentTestId == 5) {
                    currentTestId = 6;
                } else if (currentTestId == 6) {
                    currentTestId = 7;
                } else if (currentTestId == 7) {
                    // Without camera permission the chain jumps from 7 straight to 10, and from 8
                    // it also goes to 10, so id 9 is never reached by walking.
                    if (hasCameraPermission(activity)) {
                        currentTestId = 8;
                    } else {
                        currentTestId = 10;
                    }
                } else if (currentTestId == 8) {
                    currentTestId = 10;
                } else if (currentTestId == 10) {
                    currentTestId = 11;
                } else if (currentTestId == 11) {
                    currentTestId = 12;
                } else if ((currentTestId == 12) || (currentTestId == 13) || (currentTestId == 14) || (currentTestId == 15) || (currentTestId == 16)) {
                    currentTestId = 30;
                    break;
                } else {
                    break;
                }
            }
            i++;
        }

        // Each reachable id maps to its own test screen. Ids with no branch of their own,
        // including 9 and 30, open the results screen.
        Intent localIntent;

        if (currentTestId == 0) {
            localIntent = new Intent(activity, ScrollingActivitySysInfo.class);
        } else if (currentTestId == 1) {
            localIntent = new Intent(activity, ScrollingActivitySysInfoBattery.class);
        } else if (currentTestId == 2) {
            localIntent = new Intent(activity, ScrollingActivitySysInfoNetwork.class);
        } else if (currentTestId == 3) {
            localIntent = new Intent(activity, AudioTest.class);
        } else if (currentTestId == 4) {
            localIntent = new Intent(activity, FullscreenActivityLCD.class);
        } else if (currentTestId == 5) {
            localIntent = new Intent(activity, TouchTest.class);
        } else if (currentTestId == 6) {
            localIntent = new Intent(activity, ScrollingActivitySysInfoGPS.class);
        } else if (currentTestId == 7) {
            localIntent = new Intent(activity, ScrollingActivityPhysicalCheck.class);
        } else if (currentTestId == 10) {
            localIntent = new Intent(activity, ScrollingActivitySysInfoSensors.class);
        } else if (currentTestId == 11) {
            localIntent = new Intent(activity, ScrollingActivitySysInfoTemperature.class);
        } else if (currentTestId == 8) {
            // The Camera2-based test is used from API 21 when CameraFeatures reports support.
            // Otherwise the older camera activity is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CameraFeatures.supportsCamera2())
                localIntent = new Intent(activity, CameraTest.class);
            else
                localIntent = new Intent(activity, CamTestActivity.class);

        } else if (currentTestId == 12) {
            localIntent = new Intent(activity, AutoTests.class);
        } else if (currentTestId == 30) {
            localIntent = new Intent(activity, ScrollingActivityResults.class);
        } else {
            localIntent = new Intent(activity, ScrollingActivityResults.class);
        }

        // Count the enabled core tests, and how many of them come up to the selected test
        numTestsCompleted = 0;
        numTestsToRun = 0;
        // Use a priority to order the tests
        int priority = testPriority(currentTestId);
        for (int testNum = 0; testNum < 32; testNum++) {
            if (testEnabled[testNum] && isTestAvailable(activity, testNum)) {

                boolean coreTest = (testNum == 0) || (testNum == 1) || (testNum == 2) || (testNum == 3) || (testNum == 4)
                        || (testNum == 5) || (testNum == 6) || (testNum == 7) || (testNum == 8)
                        || (testNum == 10) || (testNum == 11) || (testNum == 12);
                if (coreTest) {
                    numTestsToRun++;
                    if (testPriority(testNum) <= priority)
                        numTestsCompleted++;
                }
            }
        }

        return localIntent;
    }

    // Simpler version without priority, counts the enabled core tests
    public static void countEnabledTests(Activity activity) {

        // Unlike createTestIntent, this does not consult isTestAvailable. Tests 5 and 8 are
        // counted even when access or camera permission is missing, and numTestsCompleted is left
        // unchanged.
        numTestsToRun = 0;
        for (int testNum = 0; testNum < 32; testNum++) {
            if (testEnabled[testNum]) {
                boolean coreTest = (testNum == 0) || (testNum == 1) || (testNum == 2) || (testNum == 3) || (testNum == 4)
                        || (testNum == 5) || (testNum == 6) || (testNum == 7) || (testNum == 8)
                        || (testNum == 10) || (testNum == 11) || (testNum == 12);
                if (coreTest) {
                    numTestsToRun++;
                }
            }
        }
    }

    /**
     * Position 0 is the header row and is ignored. Positions 1 to 10 follow the order of navTitles
     * built in setupNavigationDrawer, so reordering that array means changing these branches too.
     * The drawer is marked and closed before the target screen or action starts.
     */
    private void selectNavItem(int position) {
		
		if (drawerList == null)
			return;
		if (isAndTestBuild() || isAppTestProBuild()) {

			if ((position > 0) && (position <= navTitles.length)) {

				// update selected item, then close the drawer
				drawerList.setItemChecked(position, true);
				drawerLayout.closeDrawer(drawerList);
				if (position == 1) {
					launchActivity(About.class);
				} else if (position == 2) {
					About.openHelpPage(hostActivity);
				} else if (position == 3) {
					openSettings(true);
				} else if (position == 4) {
					openMonitor();
				} else if (position == 5) {
					openSettings(false);
				} else if (position == 6) {
					openResults();
				} else if (position == 7) {
					About.sendBugReport(hostActivity, appContext);
				} else if (position == 10) {
					ScrollingActivityResults.openUpgrade(hostActivity, appContext);
				} else if (position == 8) {
					shareApp(hostActivity, appContext);
				} else if (position == 9) {
					// Marks the rater as shown before opening the store page. The try lets a null
					// appRater through without blocking the store page.
					try {
						appRater.markShown(appContext);
					} catch (Exception e) {
					}
					ScrollingActivityMonitor.openMarketPage(hostActivity, appContext);
				}
			}
		}
	}

    // Hide the monitor and individual tests buttons
    private void hideTestButtons(Activity a) {

        // Hides button1 (monitor) and button2b (individual tests) by wrapping each view id in a
        // new TestButton and setting it GONE.
        TestButton button = new TestButton(this, R.id.button1);
        button.setVisibility(View.GONE);
        button = new TestButton(this, R.id.button2b);
        button.setVisibility(View.GONE);
    }

    /**
     * Gives the core ids a running order from 1 to 12, with id 10 following id 8. Any other id,
     * including 9, falls back to 1.
     */
    private static int testPriority(int testNum) {
        int priority = 1;

        if (testNum == 0) {
            priority = 1;
        } else if (testNum == 1) {
            priority = 2;
        } else if (testNum == 2) {
            priority = 3;
        } else if (testNum == 3) {
            priority = 4;
        } else if (testNum == 4) {
            priority = 5;
        } else if (testNum == 5) {
            priority = 6;
        } else if (testNum == 6) {
            priority = 7;
        } else if (testNum == 7) {
            priority = 8;
        } else if (testNum == 8) {
            priority = 9;
        } else if (testNum == 10) {
            priority = 10;
        } else if (testNum == 11) {
            priority = 11;
        } else if (testNum == 12) { // auto tests finished, so all series tests are complete
            priority = 12;
        }
        return priority;
    }

    /**
     * Clears results, times and notes for all 32 slots and returns the level fields to 2. It also
     * resets the DeviceUtils cached values to UNKNOWN so that access can be worked out again.
     * testEnabled, nextTestNameRunning and the purchase flags are kept.
     */
    public static void resetTestState() {
        for (int testNum = 0; testNum < 32; testNum++) {
            testResults[testNum] = 0;
            testTimes[testNum] = 0;
            testNotes[testNum] = "";
        }

        modeLevel = 2;
        startReshowDialog = false;
        startFirstStart = false;
        startResumeActivity = false;
        isRunning = false;
        accessLevel = 2;
        DeviceUtils.cachedValue = DeviceUtils.UNKNOWN;
        DeviceUtils.cachedBaseValue = DeviceUtils.UNKNOWN;
        numTestsCompleted = 0;
        numTestsToRun = 0;
        testNameRunning = "";
        testsStartedOrCompleted = false;
        sysInfo = "";
        sysInfoHtml = "";
        sysInfoLoading = "";
    }

    /**
     * Counts every true slot of testEnabled, including non-core ids, which countEnabledTests
     * leaves out.
     */
    public static int countSelectedTests() {
        int numTests = 0;
        for (int testNum = 0; testNum < 32; testNum++) {
            if (testEnabled[testNum])
                numTests++;
        }

        return numTests;
    }

    /**
     * The build checks compare fixed literals, so their results never change at run time.
     * isReleaseBuild and isAndTestBuild return true, while isAndInfoBuild, isAppTestProBuild and
     * isStressBuild return false, so branches guarded only by the false checks are not taken.
     */
    static boolean isReleaseBuild() {
        return ("release".contains("release"));
    }

    static boolean isAndInfoBuild() {
        return ("com.sampleapps.andTest".contains("andInfo"));
    }

    static boolean isAndTestBuild() {
        return ("com.sampleapps.andTest".contains("andTest"));
    }

    static boolean isAppTestProBuild() {
        return ("com.sampleapps.andTest".contains("aTestPro"));
    }

    static boolean isStressBuild() {
        return false;
    }

    /**
     * Must run after setContentView and setSupportActionBar, because it looks up drawer_layout and
     * left_drawer and turns on the home-as-up icon of the support action bar. If looking up the
     * list or its layout throws, it clears the adapter, list and toggle and returns, leaving a
     * drawer with no rows and no toggle.
     */
    private void setupNavigationDrawer() {
        // Used in the andTest and aTestPro builds
        drawerLayout = findViewById(R.id.drawer_layout);

        // Set the drawer shadow
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set up the drawer list view
        navTitles = new String[]{
                isEnglish ? "" : getString(R.string.app_name_new),
                getString(R.string.overview) + "\n" + getString(R.string.terms_and_conditions_button),
                getString(R.string.online_instructions),
                getString(R.string.settings),
                getString(R.string.monitor_device),
                getString(R.string.start_guided_test),
                getString(R.string.device_information),
                getString(R.string.report_a_bug),
                getString(R.string.share),
                getString(R.string.rate_app),
                getString(R.string.upgrade),
        };

        // Navigation icons
        int[] navIcons = {
                R.drawable.ic_info,
                R.drawable.ic_info,
                R.drawable.ic_help,
                R.drawable.ic_settings,
                R.drawable.ic_network_cell,
                R.drawable.ic_play,
                R.drawable.ic_description,
                R.drawable.ic_bug_report,
                R.drawable.ic_share,
                R.drawable.ic_star,
                R.drawable.ic_lock_open,
        };

        // navTitles and navIcons are parallel: entry i of each forms row i, so both arrays need
        // the same length and order. Entry 0 is the header row, whose title is blank in English.
        navItems = new ArrayList<HashMap<String, String>>();

        for (int i = 0; i < navTitles.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("item", navTitles[i]);
            // The icon is stored as the decimal string of the drawable id. SimpleAdapter binds
            // string data to an ImageView by trying to read it as a resource id.
            map.put("icon", Integer.toString(navIcons[i]));

            navItems.add(map);
        }

        // Binds "icon" to imageNavigation and "item" to text1 in the chosen row layout.
        String[] from = {"icon", "item"};
        int[] to = {R.id.imageNavigation, R.id.text1};

        // Pick the navigation item layout, the first item is a header
        int navTemplate;
        try {
            drawerList = findViewById(R.id.left_drawer);

            // Screens that are not small use the normal row layout, except in Japanese. Small
            // screens and Japanese use the compact row layout.
            if (!DeviceUtils.isSmallScreen(hostActivity) && !"ja".equals(getString(R.string.lang)))
                navTemplate = R.layout.main_navigation_item;
            else
                navTemplate = R.layout.main_navigation_item_small;
        } catch (Exception e) {
            navigationAdapter = null;
            drawerList = null;
            drawerToggle = null;
            return;
        }

        try {
            // Row 0 is inflated fresh from a header layout on every call instead of being
            // recycled, because its layout differs from the other rows, which use the normal
            // SimpleAdapter binding. On an exception it falls back to super.getView only when both
            // a recycled view and a parent exist, and otherwise returns null.
            navigationAdapter = new SimpleAdapter(this, navItems, navTemplate, from, to) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = null;
                    try {
                        if (position == 0) {
                            LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (DeviceUtils.isSmallScreen(hostActivity))
                                v = inflater.inflate(R.layout.main_navigation_header_small, parent, false);
                            else
                                v = inflater.inflate(R.layout.main_navigation_header, parent, false);
                            // The header text is blank in English and shows the app name from
                            // DeviceUtils otherwise.
                            TextView text1 = v.findViewById(R.id.text1);
                            // Header item with the app name
                            text1.setText(isEnglish ? "" : (DeviceUtils.getAppName(appContext, true)));
                        } else {
                            v = super.getView(position, convertView, parent);
                        }
                    } catch (Exception e) {
                        if (convertView != null) {
                            if (parent != null)
                                v = super.getView(position, convertView, parent);
                            else
                                v = null;
                        } else {
                            v = null;
                        }
                    }
                    return v;
                }
            };
        } catch (Exception e) {
            navigationAdapter = null;
        }

        try {
            if (navigationAdapter != null) {
                drawerList.setAdapter(navigationAdapter);
                // Listener to act when item is clicked
                drawerList.setOnItemClickListener(new NavItemClickListener());
            } else {
                drawerList = null;
            }
        } catch (Exception e) {
        }

        // Opening or closing the drawer invalidates the options menu, so the menu is rebuilt for
        // the new drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };

        // setDrawerListener is used up to API 22 and addDrawerListener from API 23.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            drawerLayout.setDrawerListener(drawerToggle);
        else
            drawerLayout.addDrawerListener(drawerToggle);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }

    }

    // Shrink the logo and hide decorations on small screens
    private void adjustLogoForScreen() {
        // The size is the display size in pixels as reported by getSize, and the width checks
        // apply in order. Example: at 480x800 the background is hidden because the height is at
        // most 800. Then, since the width is at most 720, the logo becomes 150x256, and since the
        // width is below 500, toolbar_title2 is hidden. Widths above 720 shrink the logo to
        // 225x384 only when the height is below 1200. Everything is in one try, so a missing view
        // stops the remaining steps.
        try {
            if (isAndInfoBuild())
                ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.logo4_narrow_andinfo);

            // The layout parameters set below are raw pixel sizes, not density-independent values.
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            if (size.y <= 800) {
                ImageView backgroundImage = (ImageView) findViewById(R.id.start_background);
                if (backgroundImage != null)
                    backgroundImage.setVisibility(View.GONE);
            }
            if (size.x < 400) {
                ((ImageView) findViewById(R.id.logo)).setLayoutParams(new LinearLayout.LayoutParams(75, 128));
                ((TextView) findViewById(R.id.toolbar_title2)).setVisibility(View.GONE);
                ImageView backgroundImage = (ImageView) findViewById(R.id.start_background);
                if (backgroundImage != null)
                    backgroundImage.setVisibility(View.GONE);
            } else if (size.x <= 720) {
                ((ImageView) findViewById(R.id.logo)).setLayoutParams(new LinearLayout.LayoutParams(150, 256));
                if (size.x < 500) {
                    ((TextView) findViewById(R.id.toolbar_title2)).setVisibility(View.GONE);
                }
            } else if (size.y < 1200) {
                ((ImageView) findViewById(R.id.logo)).setLayoutParams(new LinearLayout.LayoutParams(225, 384));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a plain-text share through a chooser. The subject gets an English prefix only when
     * isEnglish, and the body is the store link for the matching build, with an English lead-in
     * when isEnglish. If no app can take the intent, a toast is shown instead of an error.
     */
    public void shareApp(Activity a, Context appContext) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, isEnglish ? "Check this out: " + DeviceUtils.getAppName(appContext, false) : DeviceUtils.getAppName(appContext, false));
        intent.putExtra(Intent.EXTRA_TEXT, isAppTestProBuild() ? isEnglish ? "I thought you might like to try this Android app:\n\nhttps://play.google.com/store/apps/details?id=com.sampleapps.aTestPro" : "https://play.google.com/store/apps/details?id=com.sampleapps.aTestPro" : isStressBuild() ? isEnglish ? "I thought you might like to try this Android app:\n\nhttps://play.google.com/store/apps/details?id=com.sampleapps.stressTest" : "https://play.google.com/store/apps/details?id=com.sampleapps.stressTest" : isEnglish ? "I thought you might like to try this Android app:\n\nhttps://play.google.com/store/apps/details?id=com.sampleapps.andTest" : "https://play.google.com/store/apps/details?id=com.sampleapps.andTest");
        try {
            startActivity(Intent.createChooser(intent, "Share using"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(a, a.getString(R.string.no_email_clients), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the billing client for purchases made through it. On OK, each purchase goes
     * through handlePurchase, and the remove-ads screen's upgradeCompleted flag is then set if
     * removeAdsPurchased is true. ITEM_ALREADY_OWNED sets the same flags directly, without any
     * acknowledgement, and cancel or other codes change nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, java.util.List<Purchase> purchases) {
        try {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                    if (removeAdsPurchased)
                        ScrollingActivityRemoveAds.upgradeCompleted = true;
                }
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Ignore
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                removeAdsPurchased = true;
                proFunctions = true;
                ScrollingActivityRemoveAds.upgradeCompleted = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the given activity class from hostActivity. Any failure, such as an activity not
     * declared in the manifest, is swallowed.
     */
    public void launchActivity(Class<?> a) {
        try {
            Intent intent = new Intent(hostActivity, a);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Clears resultsShown and onForeground first, so the onResume poller stops. andInfo builds
     * open the results screen. Other builds remove ads if purchased, call ConfigHelper.prepare
     * when configurationId is 76 and open the configuration screen, adding the "parm1" start-mode
     * extra only when asked. The drawer's settings row passes true, while the guided-test row and
     * the series button pass false.
     */
    public void openSettings(boolean addStartModeExtra) {
        resultsShown = false;
        onForeground = false;
        Intent intent = null;
        if (isAndInfoBuild())
            intent = new Intent(this, ScrollingActivityResults.class);
        else {
            if (removeAdsPurchased)
                AdManager.removeAds(appContext);
            if (configurationId == 76)
                ConfigHelper.prepare();
            intent = new Intent(this, ScrollingActivityConfiguration.class);
            if (addStartModeExtra) {
                Bundle extras = new Bundle();
                extras.putInt("parm1", ScrollingActivityStart.configurationInitStartMode);
                intent.putExtras(extras);
            }
        }
        startActivity(intent);
    }

    /**
     * Builds a ReportData from the activity and context and submits its subject and body through
     * OperatorLookup. onCreate calls it once per creation, and errors are ignored.
     */
    void sendReport(Activity activity, Context appContext) {
        try {
            ReportData report = new ReportData(activity, appContext);
            OperatorLookup.submit(appContext, report.subject, report.body);
        } catch (Exception e) {
        }
    }

    /**
     * On OK, it keeps the entry whose SKU is "removeads"; if several match, the last one wins.
     * Other response codes and empty lists leave inAppRemoveAdsDetails unchanged.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList) {
        try {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    if ((skuDetailsList != null) && (!skuDetailsList.isEmpty())) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (skuDetails.getSku().equals("removeads"))
                                inAppRemoveAdsDetails = skuDetails;
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shown only when awaitingRating is still false and appRater.shouldPrompt is set, which makes
     * it at most once per process. The app name stays empty for the aTestPro build. OK cancels the
     * dialog and opens the store details page for this package, and Cancel only cancels it. Both
     * buttons go through rateAppDialog, which is assigned before the dialog can be tapped.
     */
    public void showRateAppDialog(Activity a, Context appContext) {
        try {
            if (!awaitingRating && appRater.shouldPrompt) {
                awaitingRating = true;
                String appName = "";

                if (isAndTestBuild())
                    appName = appContext.getString(R.string.app_name_new);
                else if (isStressBuild())
                    appName = appContext.getString(R.string.app_name_stresstest);
                else if (isAndInfoBuild())
                    appName = appContext.getString(R.string.app_name_andinfo_new);

                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                LayoutInflater inflater = a.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.rate_app, null);
                TextView title = (TextView) dialogView.findViewById(R.id.title);
                title.setText(String.format("%s %s", getString(R.string.recommend), appName.toUpperCase()));
                TextView text2 = (TextView) dialogView.findViewById(R.id.text_body);
                text2.setText(String.format(getString(R.string.rating_text), appName));
                Button okButton = (Button) dialogView.findViewById(R.id.ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            rateAppDialog.cancel();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ScrollingActivityStart.this.appContext.getPackageName())));
                        } catch (Exception e) {
                        }
                    }
                });
                Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            rateAppDialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setView(dialogView);
                rateAppDialog = builder.create();
                if (rateAppDialog != null) {
                    rateAppDialog.show();
                }
                // Marks the prompt as shown right after display, whether or not the user taps
                // either button.
                appRater.markShown(appContext);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears onForeground first, so the purchase poller stops. In andTest and aTestPro builds,
     * hideOptionalButtons may end the call without opening the monitor. Otherwise ads are removed
     * if purchased, and then the monitor screen opens.
     */
    public void openMonitor() {
        onForeground = false;
        if (isAndTestBuild() || isAppTestProBuild()) {
            if (hideOptionalButtons(appContext))
                return;
            if (removeAdsPurchased)
                AdManager.removeAds(appContext);
        }
        startActivity(new Intent(this, ScrollingActivityMonitor.class));
    }

    /**
     * Sets resultsShown to true (openSettings sets it back to false) and removes ads for
     * purchasers in andTest and aTestPro builds before opening the results screen.
     */
    public void openResults() {
        ScrollingActivityStart.onForeground = false;

        if (isAndTestBuild() || isAppTestProBuild()) {
            if (removeAdsPurchased)
                AdManager.removeAds(appContext);
        }
        ScrollingActivityStart.resultsShown = true;
        Intent intent = new Intent(this, ScrollingActivityResults.class);
        startActivity(intent);
    }

    /**
     * Passes the new configuration to the drawer toggle so it can update itself. The try covers a
     * null drawerToggle when drawer setup failed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        try {
            if (isAndTestBuild() || isAppTestProBuild())
                drawerToggle.onConfigurationChanged(newConfig);
        } catch (Exception e) {
        }
    }

    /**
     * Order matters here: layout and toolbar come first, then hostActivity and appContext, then
     * the drawer, which needs all of them. Resources, buttons, billing, the report and the delayed
     * dialogs follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // AdManager is initialized only on the first creation in this process.
        if (firstCreate) {
            AdManager.initialize();
            firstCreate = false;
        }

        // andTest and aTestPro builds use the drawer layouts, with a wider variant for Japanese.
        if (isAndTestBuild() || isAppTestProBuild()) {
            try {
                if ("ja".equals(getString(R.string.lang)))
                    setContentView(R.layout.activity_scrolling_activity_start_drawer_wider);
                else
                    setContentView(R.layout.activity_scrolling_activity_start_drawer);
            } catch (Exception e) {
                // If inflating the layout throws, an error layout is shown, ErrorStarting is
                // launched, and this activity finishes and returns before any other setup.
                setContentView(R.layout.activity_error_starting);
                Intent intent = new Intent(this, ErrorStarting.class);
                startActivity(intent);
                finish();
                return;
            }

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            try {
                // In andTest builds, toolbar_title2 is hidden in every language, and the full app
                // name replaces the toolbar title only in English.
                if (isAndTestBuild()) {
                    if ("en".equals(getString(R.string.lang)))
                        toolbar.setTitle(R.string.app_name_new_full);
                    (findViewById(R.id.toolbar_title2)).setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            // Set the tool bar for main overview and drawer
            setSupportActionBar(toolbar);

            hostActivity = this;
            appContext = getApplicationContext();

            setupNavigationDrawer();
        } else {
            setContentView(R.layout.activity_scrolling_activity_start);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Black background on large screens
            try {
                // Screens larger than 7 inches get a black background on the start layout.
                if (DeviceUtils.screenSizeInches(this) > 7.0)
                    ((LinearLayout) findViewById(R.id.start_layout)).setBackgroundColor(Color.BLACK);
            } catch (Exception e) {
            }

            hostActivity = this;
            appContext = getApplicationContext();
        }

        // Runs after the layout is set. It fills the locale flags that the description and button
        // setup below read.
        loadResources();

        if (isAndTestBuild()) {
            ActivityHelper.init(this);
        }

        // Requests a fullscreen window, which hides the status bar for this activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        adjustLogoForScreen();

        // Load title and short description via string elements
        TestButton button;
        if (isAndTestBuild()) {
            try {
                appRater = new AppRater();
                appRater.init(appContext);
            } catch (Exception e) {
            }
        }

        try {
            // A debuggable release build stops here
            if (isReleaseBuild() && (appContext != null) && ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
                // Returning here skips button setup, billing, the report, the rate dialog and the
                // browser alert, leaving only the layout and drawer.
                return;
            }
        } catch (Exception e) {
        }

        // With the build literals above this branch is not taken. It would show the help, monitor
        // and system information buttons and hide both test buttons.
        if (isAndInfoBuild()) {
            setTitle(getString(R.string.app_name_andinfo_new));
            ((TextView) findViewById(R.id.start_short_description)).setText(DeviceUtils.isDeviceSupported(hostActivity, appContext) ? R.string.short_description_and_info : R.string.short_description_and_info_device);

            TestButton button0 = new TestButton(this, R.id.button0);
            button0.setImage(R.id.test_button_image, R.drawable.ic_info);
            button0.setText(R.id.test_button_text1, getString(R.string.online_instructions));
            button0.setText(R.id.test_button_text2, getString(R.string.overview_uppercase));
            button0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        About.openHelpPage(hostActivity);
                    } catch (Exception e) {
                    }
                }
            });

            button = new TestButton(this, R.id.button1);
            button.setImage(R.id.test_button_image, R.drawable.ic_network_cell);
            button.setText(R.id.test_button_text1, getString(R.string.start_monitor_desc));
            button.setText(R.id.test_button_text2, getString(R.string.start_monitor_title));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        sendMessageOverview(v);
                    } catch (Exception e){}
                }
            });

            button = new TestButton(this, R.id.button2);
            button.setVisibility(View.GONE);

            button = new TestButton(this, R.id.button2b);
            button.setVisibility(View.GONE);

            button = new TestButton(this, R.id.button3);
            button.setImage(R.id.test_button_image, R.drawable.ic_description);
            button.setText(R.id.test_button_text1, getString(R.string.start_system_information_desc));
            button.setText(R.id.test_button_text2, getString(R.string.start_system_information_title));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        sendMessageResults(v);
                    } catch (Exception e){}
                }
            });

        } else {
            setTitle(R.string.app_name_new);

            // Release builds load configurationId here, before the christmas check below and
            // before openSettings or sendMessage read it.
            if (isReleaseBuild())
                configurationId = ConfigHelper.loadConfigurationId(appContext);

            TextView textViewStartShortDescription = ((TextView) findViewById(R.id.start_short_description));

            // The full andTest description is used only in English on a supported device. Every
            // other case gets the device variant.
            if (isEnglish && DeviceUtils.isDeviceSupported(hostActivity, appContext))
                textViewStartShortDescription.setText(R.string.short_description_and_test);
            else
                textViewStartShortDescription.setText(R.string.short_description_and_test_device);

            // christmas needs an andTest build, a current year of at least 2019 and
            // configurationId 76. When it is true, button0 stays visible in the first branch
            // below.
            boolean christmas = false;
            try {
                if (isAndTestBuild()) {
                    currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    christmas = (currentYear >= 2019) && (configurationId == 76);
                }
            } catch (Exception e) {
            }

            // The check below groups as (not fr and not de and not nl) or a restricted device. A
            // restricted device therefore takes the first branch even in French, German or Dutch,
            // and only unrestricted devices in those languages get the About button.
            button = new TestButton(this, R.id.button0);

            // French, German and Dutch show the overview and terms button
            if (!"fr".equals(getString(R.string.lang)) && !"de".equals(getString(R.string.lang)) && !"nl".equals(getString(R.string.lang)) || DeviceUtils.isRestrictedDevice(hostActivity))

            {
                // Outside the christmas case, button0 is hidden when the language is not English,
                // ads are removed or the device is restricted. Otherwise it opens the online help
                // page.
                if (!christmas && (!isEnglish || removeAdsPurchased || DeviceUtils.isRestrictedDevice(hostActivity))) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setImage(R.id.test_button_image, R.drawable.ic_info);
                    button.setText(R.id.test_button_text1, getString(R.string.online_instructions));
                    button.setText(R.id.test_button_text2, getString(R.string.overview_uppercase));
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                About.openHelpPage(hostActivity);
                            } catch (Exception e) {
                            }
                        }
                    });
                }

            } else {
                button.setImage(R.id.test_button_image, R.drawable.ic_info);
                button.setText(R.id.test_button_text1, getString(R.string.overview) + " / " + getString(R.string.terms_and_conditions_button));
                button.setText(R.id.test_button_text2, getString(R.string.overview_uppercase));
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            launchActivity(About.class);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // The monitor button routes through sendMessageOverview, which opens the monitor
            // screen in this build.
            button = new TestButton(this, R.id.button1);
            try {
                button.setImage(R.id.test_button_image, R.drawable.ic_network_cell);
                button.setText(R.id.test_button_text1, getString(R.string.start_monitor_desc));
                button.setText(R.id.test_button_text2, getString(R.string.start_monitor_title));
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            sendMessageOverview(v);
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }

            // The series-tests button routes through sendMessage, which opens the configuration
            // screen without a start-mode extra.
            button = new TestButton(this, R.id.button2);
            button.setImage(R.id.test_button_image, R.drawable.ic_play);
            button.setText(R.id.test_button_text1, getString(R.string.start_series_tests_desc));
            button.setText(R.id.test_button_text2, getString(R.string.start_series_tests_title));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        sendMessage(v);
                    } catch (Exception e) {
                    }
                }
            });

            // The individual-tests button appears here only if the purchase is already known. The
            // onResume poller reveals it later if the purchase is confirmed after creation.
            button = new TestButton(this, R.id.button2b);
            if (!removeAdsPurchased) {
                button.setVisibility(View.GONE);
            } else {
                button.setImage(R.id.test_button_image, R.drawable.ic_cpu);
                button.setText(R.id.test_button_text1, getString(R.string.start_individual_tests_desc));
                button.setText(R.id.test_button_text2, getString(R.string.start_individual_tests_title));
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            openIndividualTests();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            button = new TestButton(this, R.id.button3);
            button.setImage(R.id.test_button_image, R.drawable.ic_description);
            button.setText(R.id.test_button_text1, getString(R.string.start_system_information_desc));
            button.setText(R.id.test_button_text2, getString(R.string.start_system_information_title));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        sendMessageResults(v);
                    } catch (Exception e) {
                    }
                }
            });

        }

        // Billing starts only in andTest builds. A new client is built on every creation.
        if (isAndTestBuild())
            initBilling();

        // Send report
        sendReport(hostActivity, appContext);

        // andInfo builds open the monitor screen at once and mark this screen as in the
        // background.
        if (isAndInfoBuild()) {
            onForeground = false;
            Intent intent = new Intent(hostActivity, ScrollingActivityMonitor.class);
            startActivity(intent);
        }

        // Add the rate_app popup
        if (isAndTestBuild()) {
            // The rate dialog is posted 500 ms later on this thread's looper, which is the main
            // thread in onCreate.
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRateAppDialog(hostActivity, appContext);
                }
            }, 500);
        }

        // Display helper alert
        if (isAndTestBuild()) {
            // The checker first runs 250 ms after posting and then every 250 ms while delayMillis
            // goes 500, 250, 0, -250. It shows the alert as soon as browserAlertText is non-empty,
            // or on the fourth run at about one second when the value turns negative. It is
            // scheduled only when ActivityHelper.hasBrowserAlert is true.
            final Handler browserAlertHandler = new Handler();
            final Runnable browserAlertChecker = new Runnable() {
                int delayMillis = 3 * 250;

                @Override
                public void run() {
                    try {
                        delayMillis = delayMillis - 250;
                        if ((ActivityHelper.browserAlertText.length() > 0) || (delayMillis < 0)) {
                            ActivityHelper.showBrowserAlert();
                        } else if (delayMillis >= 0)
                            browserAlertHandler.postDelayed(this, 250);
                    } catch (Exception e) {
                    }
                }
            };

            if (ActivityHelper.hasBrowserAlert())
                browserAlertHandler.postDelayed(browserAlertChecker, 250);
        }
    }

    /**
     * Returns true without inflating any items. The drawer toggle still receives home-button taps
     * through onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * drawerToggle.onOptionsItemSelected returns true when the tap was on the drawer icon. Every
     * other item, and every tap in andInfo builds, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        try {
            if (!isAndInfoBuild()) {
                if (isAndTestBuild() || isAppTestProBuild()) {
                    if (drawerToggle.onOptionsItemSelected(item)) {
                        return true;
                    }
                } else if (isStressBuild()) {
                    if (drawerToggle.onOptionsItemSelected(item)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Syncing after onRestoreInstanceState makes the drawer indicator match the restored open or
     * closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        try {
            if (isAndTestBuild() || isAppTestProBuild() || isStressBuild()) {
                drawerToggle.syncState();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reloads resources on every resume. Non-andInfo builds mark the screen as in the foreground,
     * and andTest builds restart the purchase poller. andInfo builds only notify AdManager.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadResources();

        if (!isAndInfoBuild()) {
            onForeground = true;

            final Handler removeAdHandler = new Handler();
            final Runnable removeAdPeriodicChecker = new Runnable() {
                @Override
                public void run() {
                    // Leaving the screen ends polling, because the checker returns without
                    // reposting once onForeground is false.
                    if (!onForeground)
                        return;

                    // Once the purchase is known, button2b is wired to openIndividualTests and
                    // made visible. The checker does not repost after this, so this path runs once
                    // per resume.
                    if (removeAdsPurchased)
                    {
                        TestButton button2b = new TestButton(hostActivity, R.id.button2b);

                        button2b.setImage(R.id.test_button_image, R.drawable.ic_cpu);
                        button2b.setText(R.id.test_button_text1, getString(R.string.start_individual_tests_desc));
                        button2b.setText(R.id.test_button_text2, getString(R.string.start_individual_tests_title));
                        button2b.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    openIndividualTests();
                                } catch (Exception e) {
                                }
                            }
                        });
                        button2b.setVisibility(View.VISIBLE);
                        try {
                            // The upgrade row is removed only when there are 11 rows and the last
                            // one has the upgrade title, so repeated runs or later resumes never
                            // remove a different row.
                            if ((navItems != null) && (navItems.size() == 11)) {
                                if (navItems.get(10).get("item").equals(getString(R.string.upgrade))) {
                                    navItems.remove(10);
                                    navigationAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        // Keep checking for a while in case purchase history becomes available
                        timeBeforeMonitorVal = timeBeforeMonitorVal - 250;
                        // Stops reposting once the 20000 ms budget reaches 0, which happens on the
                        // 80th run.
                        if (timeBeforeMonitorVal > 0)
                            removeAdHandler.postDelayed(this, 250);
                    }
                }
            };


            // The budget is static, so it is reset to 20000 on each resume before the first check
            // runs with no delay.
            if (isAndTestBuild()) {
                AdManager.onResumeTest(appContext);
                timeBeforeMonitorVal = 5 * 4000;
                removeAdHandler.postDelayed(removeAdPeriodicChecker, 0);
            }
        } else {
            AdManager.onResumeInfo(appContext);
        }
    }

    /**
     * Clears onForeground first, so the purchase poller stops. In aTestPro builds with the
     * temporary flag set, the buttons are hidden and the screen does not open.
     */
    public void openIndividualTests() {
        onForeground = false;
        if (hideOptionalButtons(appContext))
            return;

        startActivity(new Intent(this, IndividualTests.class));
    }

    /**
     * Stress builds show an ad and start the test chain at id 12 through createTestIntent. All
     * other builds open the configuration screen without a start-mode extra.
     */
    public void sendMessage(View view) {
        if (isStressBuild()) {
            if (configurationId == 76)
                AdManager.prepareAd();
            AdManager.showAd();
            Intent intent = createTestIntent(this, 12);
            startActivity(intent);
        } else {
            openSettings(false);
        }
    }

    /**
     * Stress builds prepare an ad and start the test chain at id 12. Other builds open the monitor
     * screen.
     */
    public void sendMessageOverview(View view) {
        if (isStressBuild()) {
            AdManager.prepareAd();
            Intent intent = createTestIntent(this, 12);
            startActivity(intent);
        } else {
            openMonitor();
        }
    }

    public void sendMessageResults(View view) {
        openResults();
    }

    /**
     * Builds a client with this activity as the purchase listener and pending purchases enabled,
     * then connects. Only after setup reports OK are the SKU details and already-owned purchases
     * queried, because both calls need a connected client.
     */
    public void initBilling() {
        try {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        // Records the setup response code in the static billingResultCode, whether
                        // or not it is OK.
                        billingResultCode = billingResult.getResponseCode();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryRemoveAdsSkus();
                            queryInAppPurchases();
                        }
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Asks for in-app purchases already owned and passes each one to handlePurchase, which is how
     * an earlier purchase restores removeAdsPurchased after start-up. Unlike onPurchasesUpdated,
     * it does not set ScrollingActivityRemoveAds.upgradeCompleted. The onResume poller picks up
     * the flag within its 20-second window.
     */
    public void queryInAppPurchases() {
        try {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchasesList) {
                            try {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (purchasesList != null) {
                                        for (Purchase purchase : purchasesList) {
                                            handlePurchase(purchase);
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    }
            );
        } catch (Exception e) {
        }
    }


}
