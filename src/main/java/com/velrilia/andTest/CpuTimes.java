/*
 * Two readings are subtracted to get load, as DeviceUtils.computeCpuLoads does.
 */
package com.velrilia.andTest;

/**
 * One cpu line of /proc/stat: all jiffies and the idle ones (idle + iowait).
 */
public class CpuTimes {
    long total, idle;
}
