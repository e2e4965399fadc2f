/*
 * Checks the paid-upgrade flow between the start screen, the Upgrade screen and the billing
 * callbacks. reset() clears the static purchase, billing and ad flags that these classes share,
 * builds a fresh start screen and runs its posted work. The tests then either open the Upgrade
 * screen through the drawer, as a user would, or call handlePurchase and onPurchasesUpdated on the
 * start screen directly with hand-built Purchase objects. They then check the start screen's
 * buttons and drawer, the HTML page the Upgrade screen loads, its buy button and price, and the ad
 * flag.
 */
package com.velrilia.andTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Built fresh by reset() for each test; one test replaces it to check a restart.
     */
    ScrollingActivityStart start;

    @Before
    public void reset() {
        // These statics outlive a test, so they are cleared before the start screen is built and
        // reads them.
        ScrollingActivityStart.removeAdsPurchased = false;
        ScrollingActivityStart.proFunctions = false;
        ScrollingActivityStart.inAppRemoveAdsDetails = null;
        ScrollingActivityStart.billingResultCode = 0;
        ScrollingActivityRemoveAds.upgradeCompleted = false;
        ScrollingActivityRemoveAds.removeAdsFlag = false;
        ScrollingActivityRemoveAds.salePrice = "";
        AdManager.adsRemoved = false;
        start = Robolectric.buildActivity(ScrollingActivityStart.class).setup().get();
        // Runs the work that setup posted to the main looper, so billingResultCode is settled
        // before a test reads it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A Purchase for the removeads product with the given raw purchaseState, already acknowledged.
     */
    static Purchase purchase(int jsonState) throws Exception {
        return new Purchase("{\"productId\":\"removeads\",\"purchaseState\":" + jsonState
                + ",\"acknowledged\":true,\"purchaseToken\":\"token\"}", "sig");
    }

    // Opens the Upgrade screen through the drawer's last entry, as a user does.
    ScrollingActivityRemoveAds openUpgrade() {
        ListView drawer = start.findViewById(R.id.left_drawer);
        // The last index, 10 while unpaid, since the drawer then holds 11 entries.
        int last = drawer.getAdapter().getCount() - 1;
        assertEquals("Upgrade", ((Map<?, ?>) drawer.getAdapter().getItem(last)).get("item"));
        // A click by position only; no row view is needed.
        drawer.performItemClick(null, last, last);
        Intent intent = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(ScrollingActivityRemoveAds.class.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, as the system would start it.
        ScrollingActivityRemoveAds screen = Robolectric.buildActivity(ScrollingActivityRemoveAds.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static String page(ScrollingActivityRemoveAds screen) {
        WebView web = screen.findViewById(R.id.remove_ads_message);
        // The page is HTML handed to loadDataWithBaseURL; the shadow keeps the data of the last
        // call.
        return Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static int visibility(ScrollingActivityRemoveAds screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void unpaidScreenShowsBillingErrorAndNoBuyButton() {
        // Start-screen setup with no billing service leaves code 3, and the Upgrade screen opened
        // under it shows an error.
        assertEquals(3, ScrollingActivityStart.billingResultCode);
        ScrollingActivityRemoveAds screen = openUpgrade();

        assertTrue(page(screen).contains(screen.getString(R.string.please_upgrade_message)));
        // Without offer details there is no buy button.
        assertEquals(View.GONE, visibility(screen, R.id.remove_ads));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Problem setting up in-app billing. Please check your account and the network connection.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK on the error closes the screen.
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertFalse(ScrollingActivityStart.removeAdsPurchased);
    }

    @Test
    public void purchaseGivesThanksPageButton2bAndNoUpgradeEntry() throws Exception {
        // A pending purchase (state 2) and another product change nothing.
        ScrollingActivityStart.handlePurchase(purchase(4));
        ScrollingActivityStart.handlePurchase(new Purchase("{\"productId\":\"other\",\"purchaseState\":0,\"acknowledged\":true}", "sig"));
        // Gives any posted UI update a second to run, so the hidden button2b shows that nothing
        // changed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ScrollingActivityStart.removeAdsPurchased);
        assertFalse(ScrollingActivityStart.proFunctions);
        assertEquals("hidden", StartScreenTest.buttonTitle(start, R.id.button2b));

        // State 0 for removeads sets both flags at once, before any looper work runs.
        ScrollingActivityStart.handlePurchase(purchase(0));
        assertTrue(ScrollingActivityStart.removeAdsPurchased);
        assertTrue(ScrollingActivityStart.proFunctions);
        // The button2b label is set in posted work, so the looper has to run before it shows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(start.getString(R.string.start_individual_tests_title), StartScreenTest.buttonTitle(start, R.id.button2b));
        ListView drawer = start.findViewById(R.id.left_drawer);
        // Once paid, Upgrade is dropped from the drawer: 11 entries become 10.
        assertEquals(10, drawer.getAdapter().getCount());
        for (int i = 0; i < 10; i++)
            assertFalse("Upgrade".equals(((Map<?, ?>) drawer.getAdapter().getItem(i)).get("item")));
        // button2b now leads to IndividualTests.
        start.findViewById(R.id.button2b).performClick();
        assertEquals(IndividualTests.class.getName(), Shadows.shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // A fresh start with the purchase shows button2b at once; the Upgrade screen thanks.
        start = Robolectric.buildActivity(ScrollingActivityStart.class).setup().get();
        assertEquals(start.getString(R.string.start_individual_tests_title), StartScreenTest.buttonTitle(start, R.id.button2b));
        // Kept so the check below can prove that opening the Upgrade screen shows no new dialog.
        Dialog startDialog = ShadowDialog.getLatestDialog();
        // Built without an intent; the purchased flag alone is enough for the thanks page.
        ScrollingActivityRemoveAds screen = Robolectric.buildActivity(ScrollingActivityRemoveAds.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(page(screen).contains("Thanks for upgrading already."));
        assertEquals(View.GONE, visibility(screen, R.id.remove_ads));
        assertSame(startDialog, ShadowDialog.getLatestDialog());
        Button back = screen.findViewById(R.id.remove_ads_back);
        assertEquals("Back", back.getText().toString());
        // Back closes the screen.
        back.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void purchaseWhileScreenPollsGivesThanksPageAndRemovesAds() throws Exception {
        // Offer details with a price make the buy button and the price line appear.
        ScrollingActivityStart.inAppRemoveAdsDetails = new SkuDetails("{\"productId\":\"removeads\",\"type\":\"inapp\",\"price\":\"$1.99\"}");
        ScrollingActivityRemoveAds screen = openUpgrade();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, visibility(screen, R.id.remove_ads));
        // The on_sale line is "Only " followed by the price string from the details.
        assertEquals("Only $1.99", ((TextView) screen.findViewById(R.id.on_sale)).getText().toString());

        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // A pending purchase, or a cancelled flow, leaves the offer in place.
        start.onPurchasesUpdated(ok, Collections.singletonList(purchase(4)));
        start.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(1).build(), Collections.singletonList(purchase(0)));
        // Two seconds of fake time give the polling screen its chances to react; it must not.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ScrollingActivityStart.removeAdsPurchased);
        assertFalse(ScrollingActivityRemoveAds.upgradeCompleted);
        assertEquals(View.VISIBLE, visibility(screen, R.id.remove_ads));
        assertFalse(AdManager.adsRemoved);

        // A successful response carrying a completed purchase.
        start.onPurchasesUpdated(ok, Collections.singletonList(purchase(0)));
        // Within a second of fake time the polling screen switches to the thanks page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(page(screen).contains("Thanks for purchasing Phone Check and Test"));
        assertEquals(View.GONE, visibility(screen, R.id.remove_ads));
        assertEquals(View.GONE, visibility(screen, R.id.on_sale));
        assertEquals("Back", ((Button) screen.findViewById(R.id.remove_ads_back)).getText().toString());
        // Ads are switched off, while upgradeCompleted stays false on this path.
        assertTrue(AdManager.adsRemoved);
        assertFalse(ScrollingActivityRemoveAds.upgradeCompleted);
    }
}
