// Stand-in for the smartgattlib GATT characteristic table (the library is not served here): the
// standard Heart Rate Measurement characteristic UUID (0x2A37).
package com.lanteren.smartgattlib;

import java.util.UUID;

public class Characteristic {

    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
}
