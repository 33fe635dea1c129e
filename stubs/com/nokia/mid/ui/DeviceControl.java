/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The device's vibra and
 * lights are not emulated: these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }

    public static void setLights(int num, int level) {
    }
}
