package com.experitest.iosinfra.usbmux;

/**
 * Replacement for the maker's usbmux device bean, filled from a device plist.
 */
public class UsbmuxDevice {

    private int deviceID;

    public int getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }
}
