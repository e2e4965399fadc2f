/*
 * One battery reading; while valid is false, the other fields keep their defaults.
 */
package com.velrilia.andTest;

/**
 * Battery state from the sticky ACTION_BATTERY_CHANGED intent; healthCode is the BatteryManager health (1, 2 normal; 3-7 bad).
 */
public class BatteryInfo {
    boolean valid;
    float level;
    String status = "", health = "";
    int healthCode;
}
