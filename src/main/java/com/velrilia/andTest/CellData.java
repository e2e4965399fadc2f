/*
 * Holds one cell's state for display. The no-argument constructor leaves every field at its
 * default, and the copy constructor takes a snapshot of another instance.
 */
package com.velrilia.andTest;

/**
 * One cell as the Monitor shows it. The Monitor fills the fields; unknown values are Integer.MAX_VALUE.
 */
public class CellData {
    boolean valid, hasDbm, registered, noCellRegistered;
    String operatorName = "", modeName = "", signalText = "";
    int level, dbm, percent, color, dbmMin, dbmMax, networkClass, cid, lac, tac, mcc, mnc, arfcn,
            towerCount, registeredCount;
    long longCid, timestamp;

    public CellData() {
    }

    /**
     * Copies every field one by one, so a field added to the class must also be added here or
     * copies will lose it. The strings are shared, which is harmless because Java strings are
     * immutable.
     */
    public CellData(CellData c) {
        valid = c.valid;
        hasDbm = c.hasDbm;
        registered = c.registered;
        noCellRegistered = c.noCellRegistered;
        operatorName = c.operatorName;
        modeName = c.modeName;
        signalText = c.signalText;
        level = c.level;
        dbm = c.dbm;
        percent = c.percent;
        color = c.color;
        dbmMin = c.dbmMin;
        dbmMax = c.dbmMax;
        networkClass = c.networkClass;
        cid = c.cid;
        lac = c.lac;
        tac = c.tac;
        mcc = c.mcc;
        mnc = c.mnc;
        arfcn = c.arfcn;
        towerCount = c.towerCount;
        registeredCount = c.registeredCount;
        longCid = c.longCid;
        timestamp = c.timestamp;
    }
}
