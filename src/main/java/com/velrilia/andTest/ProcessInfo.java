/*
 * Plain data holder for one process's name, label and CPU share.
 */
package com.velrilia.andTest;

/**
 * One process of DeviceUtils.refreshProcesses: cpuUsage in percent of one core.
 */
public class ProcessInfo {
    String name = "", label = "";
    int cpuUsage;
}
