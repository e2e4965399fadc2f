/*
 * Plain holder for one volume's used and total size, percent and validity.
 */
package com.velrilia.andTest;

/**
 * One storage volume as DeviceUtils.readStorage / readExternalStorage read it (GB).
 */
public class StorageInfo {
    boolean valid;
    double usedGb, totalGb;
    int percent;
}
