/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl: the phone's lights
 * and vibration motor are a device, which this host has not got. The calls are accepted
 * and do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
