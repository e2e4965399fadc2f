/*
 * Checks what Start's buttons, its navigation drawer, and the About and license screens start.
 * Each test clicks a view and reads the intent Robolectric records instead of launching it. start
 * builds a fresh Start and idles one second, so its posted rate-app and browser checks run. drawer
 * clicks by list position, and chooserTarget unwraps a chooser to the intent inside. Each start
 * counts one launch for the rater, so reset restores the rating statics before every test. One of
 * those statics is private and is reached by reflection.
 */
package com.velrilia.andTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartDrawerAboutTest {
    /**
     * The help address, compared exactly for button0, drawer entry 2 and About's link.
     */
    static final String HELP = "http://phone-test-maker.example/android-phone-test/android-phone-test-help/";

    @Before
    public void reset() throws Exception {
        ScrollingActivityStart.removeAdsPurchased = false;
        AppRater.rated = false;
        // awaitingRating is private, so reflection is the only way to clear it between tests.
        Field f = ScrollingActivityStart.class.getDeclaredField("awaitingRating");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    static ScrollingActivityStart start() {
        ScrollingActivityStart s = Robolectric.buildActivity(ScrollingActivityStart.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // runs the rate-app and browser-alert posts
        return s;
    }

    static Intent click(android.app.Activity a, View v) {
        v.performClick();
        // Returns the intent the click started, or null if it started none. Reading it consumes
        // it, so the next click's intent is read fresh.
        return shadowOf(a).getNextStartedActivity();
    }

    static Intent drawer(ScrollingActivityStart s, int position) {
        ((ListView) s.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
        return shadowOf(s).getNextStartedActivity();
    }

    static String screen(Intent i) {
        // The short class name starts with a dot when the class is in the app's package, which
        // gives values like ".About".
        return i.getComponent().getShortClassName();
    }

    static Intent chooserTarget(Intent i) {
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // Fails unless the intent is a chooser, then returns the intent it wraps under
        // EXTRA_INTENT.
        return i.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Registers a stand-alone activity, named pkg plus ".Main", that accepts the action with the
     * default category and, if given, the scheme. The app's resolve checks then find a handler.
     */
    static void addActivity(String pkg, String action, String scheme) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            f.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void startButtonsOpenTheirScreens() {
        ScrollingActivityStart s = start();
        // button0 opens help as a view intent, and button2 opens the configuration with no extras,
        // unlike the drawer's settings entry.
        Intent help = click(s, s.findViewById(R.id.button0));
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(HELP, help.getDataString());
        assertEquals(".ScrollingActivityMonitor", screen(click(s, s.findViewById(R.id.button1))));
        Intent config = click(s, s.findViewById(R.id.button2));
        assertEquals(".ScrollingActivityConfiguration", screen(config));
        assertNull(config.getExtras());
        assertEquals(".ScrollingActivityResults", screen(click(s, s.findViewById(R.id.button3))));
        // Opening the results through button3 also sets resultsShown.
        assertTrue(ScrollingActivityStart.resultsShown);
    }

    @Test
    public void drawerEntriesReachTheirResults() {
        ScrollingActivityStart s = start();
        // Fixed drawer positions: 1 About, 2 help, 3 configuration in init mode, 4 monitor, 5
        // configuration without parm1, 6 results, 7 bug mail, 8 share, 9 rate, 10 remove ads.
        assertEquals(".About", screen(drawer(s, 1)));
        assertEquals(HELP, drawer(s, 2).getDataString());
        Intent settings = drawer(s, 3);
        assertEquals(".ScrollingActivityConfiguration", screen(settings));
        assertEquals(ScrollingActivityStart.configurationInitStartMode, settings.getIntExtra("parm1", -1));
        assertEquals(".ScrollingActivityMonitor", screen(drawer(s, 4)));
        Intent guided = drawer(s, 5);
        assertEquals(".ScrollingActivityConfiguration", screen(guided));
        assertFalse(guided.hasExtra("parm1"));
        assertEquals(".ScrollingActivityResults", screen(drawer(s, 6)));
        assertEquals(".ScrollingActivityRemoveAds", screen(drawer(s, 10)));

        Intent share = chooserTarget(drawer(s, 8));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Check this out: andTest", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.sampleapps.andTest"));

        // Rate app: the market page, and the rater never prompts afterwards (this was launch 1 of 3)
        Intent market = drawer(s, 9);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.velrilia.andTest", market.getDataString());
        start();
        start();
        assertFalse(ScrollingActivityStart.appRater.shouldPrompt);
    }

    @Test
    public void reportBugMailCarriesTheDeviceReport() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 4 GiB total with 1 GiB free prints as "4096 MB (75% used)".
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // registerStats takes total, free and available blocks. 524288 free out of 2097152 is 75%
        // used, and this total prints as 8.0 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2097152, 524288, 524288);
        ScrollingActivityStart s = start();

        Intent mail = chooserTarget(drawer(s, 7));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@phone-test-maker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("andTest bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        String[] inOrder = {"Device\nManufacturer: robolectric\nModel: robolectric\n",
                "Operating system\nAndroid: 15\nAPI level: 35\n", "System on chip\nCPU: ",
                "Display, memory and storage\nScreen: 320 x 470, 160 dpi\n", "Memory: 4096 MB (75% used)\n",
                "Storage: 8.0 GB (75% used)\n", "Features\nTelephony: ",
                "Build\nPackage: com.velrilia.andTest\nTarget API: 34\nDebuggable: No\n",
                "App\nName: Phone Check and Test\nVersion: Version 1.0 (1)\n",
                "\n\n\nIf you would like to report a bug with this app, please enter a description below:\n<please enter description here>\n\n"};
        // Each section must follow the previous one. indexOf searches from just past the last
        // match, and next > at also fails when indexOf returns -1; the first part, for example, is
        // found at 0, which beats -1.
        int at = -1;
        for (String part : inOrder) {
            int next = body.indexOf(part, at + 1);
            assertTrue(part, next > at);
            at = next;
        }
        // The body ends with the description prompt, so nothing may follow it.
        assertTrue(body.endsWith(inOrder[inOrder.length - 1]));
        assertFalse(body.contains("Store\n"));

        // Installed from a store: the store section replaces the build section, the version stays
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        body = chooserTarget(drawer(s, 7)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Store\nInstalled by: com.android.vending\n\nApp\n"));
        assertFalse(body.contains("Build\nPackage"));

        // Robolectric starts any intent unless told to check; checking, it resolves the chooser
        // intent itself, so the toast shows only when nothing can take ACTION_CHOOSER (a mail app
        // or none). On a device the system chooser always resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With the check on, the drawer starts nothing and the app falls back to the no-email
        // toast.
        assertNull(drawer(s, 7));
        assertEquals(s.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateDialogComesAfterLaunchCountUntilShown() throws Exception {
        // A browser handler is registered first, so the browser alert is not the latest dialog
        // when the rate dialog is looked for.
        addActivity("com.browser", Intent.ACTION_VIEW, "http");
        start();
        start();
        // Two launches are not enough; only the third start shows the dialog.
        assertNull(ShadowDialog.getLatestDialog());
        ScrollingActivityStart s = start();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Recommend ANDTEST", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals(String.format(s.getString(R.string.rating_text), "andTest"), ((TextView) d.findViewById(R.id.text_body)).getText().toString());
        d.findViewById(R.id.cancel).performClick();
        assertFalse(d.isShowing());
        assertNull(shadowOf(s).getNextStartedActivity());
        start();   // markShown: no prompt on later launches
        assertFalse(ScrollingActivityStart.appRater.shouldPrompt);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Calling reset directly clears the statics again. Clearing the preferences and setting
        // launches to 2 then makes the next start count as the third launch.
        reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", 0).edit().clear().putInt("launches", 2).commit();
        s = start();
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // OK closes the dialog and opens the market page.
        d.findViewById(R.id.ok).performClick();
        assertFalse(d.isShowing());
        assertEquals("market://details?id=com.velrilia.andTest", shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void browserAlertShowsWhenNoAppOpensWebPages() {
        // With no handler for http views, the start screen shows the alert; after a browser is
        // registered, the next start shows none.
        start();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("No web browser is installed, so the help pages cannot be opened.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        addActivity("com.browser", Intent.ACTION_VIEW, "http");
        start();
        assertFalse(ActivityHelper.hasBrowserAlert());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutScreenAndItsHandlers() {
        // About opened without about_context shows the general help with a clickable link and a
        // visible license entry.
        About about = Robolectric.buildActivity(About.class, new Intent(RuntimeEnvironment.getApplication(), About.class)).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0 (1)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        TextView help = about.findViewById(R.id.about_help);
        assertEquals(HELP, ((Spanned) help.getText()).getSpans(0, help.length(), URLSpan.class)[0].getURL());
        assertTrue(help.getText().toString().startsWith("Instructions and help for every test"));
        assertTrue(help.getMovementMethod() instanceof LinkMovementMethod);
        // andTest hides Report bug and Instructions on About; their handlers still work
        assertEquals(View.GONE, about.findViewById(R.id.reportbug).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.instructions).getVisibility());
        assertEquals("andTest bug report", chooserTarget(click(about, about.findViewById(R.id.reportbug))).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(HELP, click(about, about.findViewById(R.id.instructions)).getDataString());
        Intent share = chooserTarget(click(about, about.findViewById(R.id.fab)));
        assertEquals("message/rfc822", share.getType());
        assertEquals("Check this out: andTest", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.example.andTest"));

        assertEquals(View.VISIBLE, about.findViewById(R.id.license).getVisibility());
        Intent license = click(about, about.findViewById(R.id.license));
        assertEquals(".ScrollingActivityLicense", screen(license));
        // The license screen is built from the intent About started, and its back button finishes
        // it.
        ScrollingActivityLicense lic = Robolectric.buildActivity(ScrollingActivityLicense.class, license).setup().get();
        lic.findViewById(R.id.license_back).performClick();
        assertTrue(lic.isFinishing());
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());

        // Opened with the monitor context, About shows the monitor help and hides the license
        // entry.
        Intent monitor = new Intent(RuntimeEnvironment.getApplication(), About.class).putExtra("about_context", ScrollingActivityStart.ABOUT_CONTEXT_MONITOR);
        About mon = Robolectric.buildActivity(About.class, monitor).setup().get();
        assertTrue(((TextView) mon.findViewById(R.id.about_help)).getText().toString().startsWith("The monitor shows"));
        assertEquals(View.GONE, mon.findViewById(R.id.license).getVisibility());
    }

    @Test
    public void sendReportLogsReportData() {
        // A ready SIM with an operator code, name and country makes start log exactly one report
        // under OperatorLookup. The name's surrounding spaces are trimmed and the country code is
        // printed in upper case.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSimOperatorName(" T-Mobile ");
        shadowOf(tm).setSimCountryIso("us");
        start();
        assertEquals(1, ShadowLog.getLogsForTag("OperatorLookup").size());
        assertEquals("andTest - robolectric robolectric\n"
                + "App: andTest 1.0\nDevice: robolectric robolectric (robolectric)\nAndroid: 15 (API 35)\n"
                + "Build: robolectric 15 ALR1.240830.041\nDual SIM: no\nSIM operator: T-Mobile (US)\n"
                + "SIM 1: 310260\nSIM 2: \nNetwork: \n", ShadowLog.getLogsForTag("OperatorLookup").get(0).msg);
    }
}
