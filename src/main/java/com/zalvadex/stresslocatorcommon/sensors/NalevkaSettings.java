/*
 * Holds the last BLE device address in memory, while isOximeter and isHrBt both return true
 * regardless of any state.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public class NalevkaSettings {

    private String lastBtleDeviceAddress;

    public boolean isOximeter() {
        return true;
    }

    public boolean isHrBt() {
        return true;
    }

    public void setLastBtleDeviceAddress(String lastBtleDeviceAddress) {
        this.lastBtleDeviceAddress = lastBtleDeviceAddress;
    }

    public String getLastBtleDeviceAddress() {
        return lastBtleDeviceAddress;
    }

}
