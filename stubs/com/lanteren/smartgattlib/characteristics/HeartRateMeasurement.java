// Stand-in for the smartgattlib Heart Rate Measurement parser (the library is not served here):
// reads the heart rate and the optional energy expended from a GATT 0x2A37 value.
package com.lanteren.smartgattlib.characteristics;

public class HeartRateMeasurement {

    private final int hr;
    private final Integer ee;

    /**
     * Flags byte: bit 0 = 16-bit heart rate, bit 3 = energy expended present (16 bits, after the
     * heart rate), bit 4 = RR intervals present (after those; not read here).
     */
    public HeartRateMeasurement(byte[] value) {
        int flags = value[0] & 0xff;
        int offset = 1;
        if ((flags & 0x01) != 0) {
            hr = uint16(value, offset);
            offset += 2;
        } else {
            hr = value[offset] & 0xff;
            offset += 1;
        }
        ee = (flags & 0x08) != 0 ? uint16(value, offset) : null;
    }

    private static int uint16(byte[] value, int offset) {
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }

    public int getHr() {
        return hr;
    }

    /** The energy expended in kJ, or null when the value carries none. */
    public Integer getEe() {
        return ee;
    }
}
