// Stand-in for the HxM belt SDK's heart rate, speed and distance packet reader (the SDK is not
// served; the belt is a device); NewConnectedListener names it without an import, so it sits in
// that package.
package com.zalvadex.stresslocatorcommon.sensors;

/**
 * Reads the values of the belt's heart rate, speed and distance packet (message 0x26). The layout
 * matches NewConnectedListener: battery at byte 10, heart rate at 11, beat counter at 12, fifteen
 * 16-bit beat time stamps at 13..42 and the instant speed (1/256 m/s, 16-bit) at 43..44.
 */
public class HRSpeedDistPacketInfo {

    public int GetHeartRate(byte[] data) {
        return data.length > 11 ? data[11] & 0xff : 0;
    }

    public byte GetBatteryChargeInd(byte[] data) {
        return data.length > 10 ? data[10] : 0;
    }

    public double GetInstantSpeed(byte[] data) {
        return data.length > 44 ? ((data[43] & 0xff) | ((data[44] & 0xff) << 8)) / 256.0 : 0;
    }
}
