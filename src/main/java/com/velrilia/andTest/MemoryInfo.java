/*
 * Plain mutable holder of used and total megabytes, a whole percent and a validity flag.
 */
package com.velrilia.andTest;

/**
 * System memory as DeviceUtils.readMemoryInfo reads it (MB).
 */
public class MemoryInfo {
    boolean valid;
    double usedMb, totalMb;
    int percent;
}
