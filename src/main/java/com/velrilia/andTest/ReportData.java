/*
 * Gathers SIM details and device facts into a mail-style subject and a plain-text body. The
 * constructor first calls refresh, which fills dualSim and the SIM strings from the active
 * subscription list when it has at least two entries, and from TelephonyManager otherwise. Only
 * then is the body built from those fields, so refresh has to run first. Any failure leaves the
 * fields at their defaults or partly filled.
 */
package com.velrilia.andTest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

/**
 * The SIM cards (one or two active subscriptions) and the device report Start sends.
 */
public class ReportData {
    boolean dualSim;
    String carrierName = "", carrierDetail = "", firstSimText = "", secondSimText = "";
    String subject = "", body = "";

    public ReportData(Activity activity, Context context) {
        // This call must stay before the body is built, because the body reads dualSim,
        // carrierName, carrierDetail and both SIM texts.
        refresh(activity, context);
        try {
            // If reading the label or version throws, the rest is skipped and subject and body
            // stay empty.
            String app = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            subject = app + " - " + Build.MANUFACTURER + " " + Build.MODEL;
            String network = "";
            // The network name has its own try, so a failing telephony service still lets the body
            // be built with an empty network.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                network = tm.getNetworkOperatorName();
            } catch (Exception e) {
            }
            body = "App: " + app + " " + version + "\n"
                    + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
                    + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                    + "Build: " + Build.DISPLAY + "\n"
                    + "Dual SIM: " + (dualSim ? "yes" : "no") + "\n"
                    + "SIM operator: " + carrierName + (StringUtils.hasText(carrierDetail) ? " (" + carrierDetail + ")" : "") + "\n"
                    + "SIM 1: " + firstSimText + "\n"
                    + "SIM 2: " + secondSimText + "\n"
                    + "Network: " + (network != null ? network : "") + "\n";
        } catch (Exception e) {
        }
    }

    /**
     * Joins a carrier name and an upper-cased country code. For example, "Carrier" and "us" give
     * "Carrier (US)"; with no name the result is just "(US)" after the final trim.
     */
    private static String simText(CharSequence name, String country) {
        String text = (name != null) ? name.toString().trim() : "";
        if (StringUtils.hasText(country)) {
            text += " (" + country.toUpperCase(Locale.ROOT) + ")";
        }
        return text.trim();
    }

    /** Dual SIM: each SIM's carrier and country. One SIM: its operator, country and MCC+MNC ("none" when absent). */
    public void refresh(Activity activity, Context context) {
        boolean dual = false;
        String name = "", detail = "", first = "", second = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<SubscriptionInfo> subs = null;
            // Subscription lists need API 22 and READ_PHONE_STATE. Without either, subs stays null
            // and the single-SIM branch runs.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                subs = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            }
            // Only the first two subscriptions are shown; a list with one entry falls through to
            // the TelephonyManager path.
            if ((subs != null) && (subs.size() >= 2)) {
                dual = true;
                first = simText(subs.get(0).getCarrierName(), subs.get(0).getCountryIso());
                second = simText(subs.get(1).getCarrierName(), subs.get(1).getCountryIso());
            } else {
                name = tm.getSimOperatorName();
                String iso = tm.getSimCountryIso();
                detail = (iso != null) ? iso.toUpperCase(Locale.ROOT) : "";
                int state = tm.getSimState();
                // Any SIM state other than absent or ready leaves the first SIM text empty.
                if (state == TelephonyManager.SIM_STATE_ABSENT) {
                    first = context.getString(R.string.none);
                } else if (state == TelephonyManager.SIM_STATE_READY) {
                    first = tm.getSimOperator();
                }
            }
        } catch (Exception e) {
        }
        // The fields are written only after the try, so a throw midway still stores whatever
        // locals were gathered; name and first are guarded here because the telephony calls may
        // return null.
        dualSim = dual;
        carrierName = (name != null) ? name.trim() : "";
        carrierDetail = detail;
        firstSimText = (first != null) ? first : "";
        secondSimText = second;
    }
}
