/*
 * Offers the in-app purchase that removes ads and watches for it to complete. onCreate writes an
 * HTML message into a WebView; the text depends on removeAdsPurchased and isEnglish. If the
 * purchase is already made, it hides the buy button and stops there. Otherwise it needs the
 * billing client and the SKU details that ScrollingActivityStart holds. If either is missing it
 * shows an error dialog; if not, it shows the price and starts a Handler poll on the static
 * upgradeCompleted flag. remove_ads starts the billing flow. When the poll finds the upgrade and
 * the purchase both set, it swaps in a thank-you page, hides the purchase controls and calls
 * AdManager.removeAds.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ScrollingActivityRemoveAds extends AppCompatActivity {
    /**
     * Controls the poll: it is set true just before the first post and false in onDestroy. After
     * that, a pending run returns before touching views.
     */
    boolean polling = false;
    /**
     * Static, so the flags outlive this activity. The polling loop reads upgradeCompleted and
     * resets it once removeAdsPurchased is also true.
     */
    public static boolean upgradeCompleted = false;
    public static boolean removeAdsFlag = false;
    /**
     * Holds the price text from the SKU details. It is reset to "" when billing is not set up or
     * reading the price throws.
     */
    public static String salePrice = "";
    WebView messageView;
    Activity activity;
    /**
     * Static because the static buildHtmlPage reads strings through it. Until onCreate sets it,
     * the non-English branch there throws; the exception is caught and the partial HTML is
     * returned.
     */
    static Context appContext;
    /**
     * Blocks re-entry into remove_ads. Launching the flow returns synchronously, so the flag is
     * cleared straight after.
     */
    boolean removeInProgress = false;

    /**
     * A title row becomes a full-width table row styled by td.title. Any other row is plain text;
     * for example, buildHtmlRow(false, "Support") gives "- Support\n".
     */
    public static String buildHtmlRow(boolean title, String rowMessage) {
        String html = "";
        if (title)
            html += "<tr><td class=\"title\" colspan=\"2\">" + rowMessage + "</td></tr>";
        else
            html += "- " + rowMessage + "\n";
        return html;
    }

    /**
     * Styles the table and cells. td.title rows get a green background with light bold text, and
     * td.value1 uses a light background with dark text.
     */
    public static String buildCss() {
        String html = "<style type=\"text/css\">";
        html+="table { width:100%; border: #FFFFFF;  border-width: thin;}td {  color: #121314 }td.title { padding: 3px 5px 3px 5px; background-color: #1eb853; font-weight: bold; color: #ebedf2 }td.value1 { padding: 1px 5px 1px 5px; background-color: #ebedf2; color: #121314 }";
        html+="</style>";
        return html;
    }

    /**
     * Builds the thank-you page that the poll shows after a purchase. Any exception ends the build
     * and returns what was built so far.
     */
    public static String buildHtmlPage() {
        String html = "";
        try {
			html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />";
            html += buildCss() + "</head><body text=\"white\" bgcolor=\"#000A0C\">";

            html += "<p>";
            if (ScrollingActivityStart.isEnglish) {
                html += "<p>Thanks for purchasing Phone Check and Test</p></body></html>";
            } else {
                html += "<p>";
                html += appContext.getString(R.string.thanks);
                html += "</p></body></html>";
            }
        } catch (Exception ex) {
            // Ignore
        }
        return html;
    }
    /**
     * Builds flow parameters from the shared SKU details and launches the purchase UI. A response
     * code other than 0 (BillingResponseCode.OK in the Play Billing library) opens the error
     * dialog. Exceptions, for example from missing details, are dropped without any message.
     */
    void setupBilling(final Activity act) {
        try {
            com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(ScrollingActivityStart.inAppRemoveAdsDetails).build();
            final int responseCode = ScrollingActivityStart.billingClient.launchBillingFlow(act, billingFlowParams).getResponseCode();
            if (responseCode != 0) {
                showBillingError("Problem setting up in-app billing");
            }
        } catch (Exception ex) {
            // Ignore
        }
    }
    /**
     * In languages other than English, the localized string replaces the given message, so the
     * account and network wording is lost.
     */
    void showBillingError(String error) {
        if (!ScrollingActivityStart.isEnglish) {
            error = getString(R.string.removeads_problem_with_billing);
        }
        showMessageDialog(error);
    }
    /**
     * Builds the dialog on the UI thread so it can be called from any thread. Pressing OK runs
     * onBackPressed, which leaves this screen.
     */
    void showMessageDialog(final String message) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                ScrollingActivityRemoveAds.this.onBackPressed();
                            } catch (Exception ex) {
                                // Ignore
                            }
                        }
                    });
                    AlertDialog dlg = builder.create();
                    dlg.show();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });
    }
    void hideRemoveAdsButton() {
        ((Button) findViewById(R.id.remove_ads)).setVisibility(View.GONE);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the layout cannot be inflated, shows the error layout, opens ErrorStarting,
            // finishes and returns before any field is set.
            setContentView(R.layout.activity_scrolling_activity_remove_ads);
        } catch (Exception ex) {
            setContentView(R.layout.activity_error_starting);
            Intent intent = new Intent(this, ErrorStarting.class);
            startActivity(intent);
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_remove_ads, false);
        messageView = (WebView) findViewById(R.id.remove_ads_message);
        messageView.setBackgroundColor(Color.TRANSPARENT);
        activity = this;
        appContext = getApplicationContext();

        String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />";
        html += buildCss() + "</head><body text=\"white\" bgcolor=\"#000A0C\">";
        html += "<p>";
        // Picks the message text: thanks if already purchased, otherwise the upgrade pitch with a
        // feature table in English or localized pitch strings in other languages.
        if (ScrollingActivityStart.removeAdsPurchased) {
            if (ScrollingActivityStart.isEnglish) {
                html += "Thanks for upgrading already.";
            } else {
                html += getString(R.string.thanks);
            }
        } else {
            if (ScrollingActivityStart.isEnglish) {
                if (DeviceUtils.isLargeDisplay(activity)) {
                    html += getString(R.string.please_upgrade_message) + "<br><br>";
                    html += "<table>";
                    html += buildHtmlRow(true, "ADDITIONAL FEATURES");
                    html += buildHtmlRow(true, "Tests can also be run individually");
                    html += buildHtmlRow(true, "Stress test duration settings");
                    html += buildHtmlRow(true, "Support");
                    html += "</table>";
                } else {
                    html += getString(R.string.please_upgrade_message) + "<br><br>";
                    html += "<table>";
                    html += buildHtmlRow(true, "ADDITIONAL FEATURES");
                    html += buildHtmlRow(true, "Tests can also be run individually");
                    html += buildHtmlRow(true, "Stress test duration settings");
                    html += buildHtmlRow(true, "Support");
                    html += "</table>";

                }
                html += "<b>Thanks for your support";
            } else {
                html += getString(R.string.please_upgrade_message) + "<br><br>";
                html += getString(R.string.please_upgrade_message_extra) + "<br><br>";
                html += "<b>";
                html += getString(R.string.removeads_thanks);
                html += "</b>";
            }
        }
        html += "</p>";
        html += "</body></html>";
		
        messageView.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
        // When already purchased, hides the buy button and relabels the back button. It returns
        // before the billing check, so no price is shown and no poll starts.
        if (ScrollingActivityStart.removeAdsPurchased) {
            ((Button) findViewById(R.id.remove_ads)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.remove_ads_back)).setText(R.string.back);
            return;
        }
        try {
            // Billing result code 3 (BILLING_UNAVAILABLE in Play Billing) gets the longer message
            // about the account and network.
            if ((ScrollingActivityStart.billingClient == null) || (ScrollingActivityStart.inAppRemoveAdsDetails == null)) {
                salePrice = "";
                String errorMessage = "Problem setting up in-app billing";
                if (ScrollingActivityStart.billingResultCode == 3) {
                    errorMessage = "Problem setting up in-app billing. Please check your account and the network connection.";
                }
                hideRemoveAdsButton();
                showBillingError(errorMessage);
                return;
            }
            // The price label is only shown when the price text is not empty.
            salePrice = ScrollingActivityStart.inAppRemoveAdsDetails.getPrice();
            if (salePrice.length() > 0) {
                TextView priceLabel = (TextView) findViewById(R.id.on_sale);
                priceLabel.setText("Only " + salePrice);
                priceLabel.setTextColor(Color.LTGRAY);
                priceLabel.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            salePrice = "";
        }

        // The Handler is created on the main thread, so the runnable can touch views. The first
        // check comes after 300 ms, then every 500 ms until upgradeCompleted is set. If
        // upgradeCompleted is set without removeAdsPurchased, the loop stops without rescheduling.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!polling) return;
                    if (upgradeCompleted) {
                        // The flag is cleared first so it is used once. This branch does not
                        // repost, so the poll ends here.
                        if (ScrollingActivityStart.removeAdsPurchased && polling) {
                            upgradeCompleted = false;
                            messageView.loadDataWithBaseURL(null,buildHtmlPage(),"text/html","utf-8",null);
                            ((Button) findViewById(R.id.remove_ads)).setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.on_sale)).setVisibility(View.GONE);
                            ((Button) findViewById(R.id.remove_ads_back)).setText(R.string.back);
                            AdManager.removeAds(appContext);
                        }
                    } else {
                        if (polling) {
                            handler.postDelayed(this, 500);
                        }
                    }
                } catch (Exception ex) {
                    // Ignore
                }
            }
        };
        // Set before the first post so the first run passes the polling check.
        polling = true;
        handler.postDelayed(runnable,300);
    }

    @Override
    public void onDestroy() {
        // Clearing this makes any queued run return without touching the destroyed views.
        polling = false;
        super.onDestroy();
    }

    /**
     * Closes the screen directly, without the onBackPressed path that the dialog uses.
     */
    public void on_back(View view) {
        finish();
    }

    /**
     * Starts the purchase. Completion is not handled here; the screen waits for the poll to see
     * upgradeCompleted.
     */
    public void remove_ads(View view) {
        if (removeInProgress) return;
        removeInProgress = true;
        try {
			setupBilling(activity);
        } catch (Exception ex) {
            // Ignore
        }
        removeInProgress = false;
    }
}
