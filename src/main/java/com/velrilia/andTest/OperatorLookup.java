/*
 * Builds an OperatorInfo from a cell's codes and broadcast name. For a registered cell it also
 * asks TelephonyManager for the current network's code and name, and copies the name in only when
 * the codes agree.
 */
package com.velrilia.andTest;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

// There is no report server: submit only writes the report to the log.
public class OperatorLookup {

    /** mcc/mnc Integer.MAX_VALUE = unknown; unknown codes of a registered cell take the registered network. */
    public static OperatorInfo lookup(Context context, int mcc, int mnc, boolean registered, String spName) {
        OperatorInfo info = new OperatorInfo();
        info.mcc = mcc;
        info.mnc = mnc;
        info.registered = registered;
        info.spName = (spName != null) ? spName.trim() : "";
        // Any exception, from the service or from parseInt on a non-numeric code, is swallowed;
        // networkName stays empty and info is still returned.
        try {
            if (registered) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String code = tm.getNetworkOperator();
                boolean match = (mcc == Integer.MAX_VALUE) && (mnc == Integer.MAX_VALUE);
                if (!match && (code != null) && (code.length() >= 5)) {
                    // The network code is three MCC digits followed by the MNC. parseInt drops
                    // leading zeros, so "00101" splits into "001" and "01" and matches mcc 1, mnc
                    // 1.
                    match = (Integer.parseInt(code.substring(0, 3)) == mcc) && (Integer.parseInt(code.substring(3)) == mnc);
                }
                if (match) {
                    String name = tm.getNetworkOperatorName();
                    info.networkName = (name != null) ? name.trim() : "";
                }
            }
        } catch (Exception e) {
        }
        return info;
    }

    public static void submit(Context context, String subject, String body) {
        Log.i("OperatorLookup", subject + "\n" + body);
    }
}
