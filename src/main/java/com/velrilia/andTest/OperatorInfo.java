/*
 * Chooses the display text for one cell's operator: name() takes the first non-empty of the
 * broadcast name, the registered network's name and the codes, and resolve asks a second instance
 * only when that gives nothing.
 */
package com.velrilia.andTest;

/**
 * A cell's operator: its codes (Integer.MAX_VALUE = unknown), the name the cell broadcasts and the
 * registered network's name when the codes match it.
 */
public class OperatorInfo {
    int mcc = Integer.MAX_VALUE;
    int mnc = Integer.MAX_VALUE;
    boolean registered;
    String spName = "";
    String networkName = "";

    String name() {
        if (StringUtils.hasText(spName)) {
            return spName;
        }
        if (StringUtils.hasText(networkName)) {
            return networkName;
        }
        if ((mcc != Integer.MAX_VALUE) && (mnc != Integer.MAX_VALUE)) {
            // The codes are zero-padded. For example, mcc 1 and mnc 5 give "001 05".
            return String.format("%03d %02d", mcc, mnc);
        }
        return "";
    }

    /** The display name, else that of fallback; "" when neither has one. */
    public String resolve(OperatorInfo fallback) {
        String name = name();
        if ((name.length() == 0) && (fallback != null) && (fallback != this)) {
            name = fallback.name();
        }
        return name;
    }
}
