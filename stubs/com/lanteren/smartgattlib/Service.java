// Stand-in for the smartgattlib GATT service table (the library is not served here): the standard
// Heart Rate service UUID (0x180D) that the BLE services look for, and its name.
package com.lanteren.smartgattlib;

import java.util.UUID;

public class Service {

    public static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    /** The name of a known service, else the given default. */
    public static String lookup(UUID uuid, String defaultName) {
        // Unlike the library, this knows only Heart Rate.
        return HEART_RATE.equals(uuid) ? "Heart Rate" : defaultName;
    }
}
