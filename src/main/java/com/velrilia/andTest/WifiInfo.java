/*
 * Plain holder for the Wi-Fi connection state, signal values and network name.
 */
package com.velrilia.andTest;

/**
 * Wi-Fi connection as DeviceUtils.readWifi reads it.
 */
public class WifiInfo {
    boolean connected;
    int rssi, percent, signalLevel;
    String title = "", signalText = "", networkName = "";
}
