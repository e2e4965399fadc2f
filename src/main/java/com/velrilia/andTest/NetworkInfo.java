/*
 * Fills operatorName, detail and airplaneMode from the telephony service and global settings; the
 * constructor runs update once and later calls refresh them. In dual-SIM mode on Android N or
 * later with phone-state permission, each active subscription's network name is joined with " | ";
 * otherwise one network name and the SIM operator name are read. Exceptions are swallowed, so
 * names keep what was read before the failure.
 */
package com.velrilia.andTest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * The registered network's name (each SIM's when there are two), the SIM operator when it differs
 * from the network (roaming or a virtual operator), and the airplane mode setting.
 */
public class NetworkInfo {
    String operatorName = "";
    String detail = "";
    boolean airplaneMode;

    public NetworkInfo(Activity activity, Context context, boolean dualSim) {
        update(activity, context, dualSim);
    }

    public void update(Activity activity, Context context, boolean dualSim) {
        String name = "";
        String simName = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (dualSim && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                List<SubscriptionInfo> subs = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                if (subs != null) {
                    for (SubscriptionInfo s : subs) {
                        String n = tm.createForSubscriptionId(s.getSubscriptionId()).getNetworkOperatorName();
                        if (StringUtils.hasText(n)) {
                            // Blank names are skipped and the separator goes only between kept
                            // names, e.g. "A", "", "B" gives "A | B".
                            name += (name.length() > 0 ? " | " : "") + n.trim();
                        }
                    }
                }
            } else {
                name = tm.getNetworkOperatorName();
                simName = tm.getSimOperatorName();
            }
        } catch (Exception e) {
        }
        operatorName = (name != null) ? name.trim() : "";
        // In dual-SIM mode simName is never read, so detail stays empty; otherwise detail is the
        // SIM name only when it differs, ignoring case, from operatorName.
        detail = (StringUtils.hasText(simName) && !simName.trim().equalsIgnoreCase(operatorName)) ? simName.trim() : "";
        try {
            // On failure airplaneMode keeps its previous value, false on first construction.
            airplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception e) {
        }
    }
}
