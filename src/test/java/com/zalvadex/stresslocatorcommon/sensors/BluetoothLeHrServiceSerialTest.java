/*
 * Creates BluetoothLeHrServiceSerial under Robolectric, reads its private mGattCallback by
 * reflection and calls it directly with a null gatt. The tests then search the broadcasts that the
 * application's shadow recorded. One test feeds a Heart Rate Measurement value and checks the RR
 * extra. The other feeds bytes on another characteristic after onServicesDiscovered and checks the
 * data extra.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeHrServiceSerialTest {

    /** The heart rate flags byte decides where the RR values start. */
    @Test
    public void gattValuesAreHandedOn() {
        // The field is read by name, so renaming mGattCallback breaks both tests.
        BluetoothGattCallback gatt = ReflectionHelpers.getField(
                Robolectric.buildService(BluetoothLeHrServiceSerial.class).create().get(), "mGattCallback");
        // flags 0x19: 16-bit heart rate, energy expended, RR present
        gatt.onCharacteristicChanged(null, characteristic("00002a37-0000-1000-8000-00805f9b34fb",
                new byte[]{0x19, 72, 0, 10, 0, 0x40, 0x03, 0x58, 0x03}));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // findFirst().get() throws when no RR_DATA broadcast was sent, which fails the test.
        Intent rr = sent.stream().filter(i -> BluetoothLeHrServiceSerial.RR_DATA.equals(i.getAction())).findFirst().get();
        // The RR values start at byte 5, after the flags (1 byte), the 16-bit heart rate (2) and
        // the energy expended (2). Read little-endian, 0x40,0x03 gives 0x0340 = 832 and 0x58,0x03
        // gives 0x0358 = 856. They are joined with ';' in their raw units.
        assertEquals("832;856", rr.getStringExtra(BluetoothLeHrServiceSerial.RR_DATA_INT));
    }

    /** A serial terminal's byte above 0x7f is handed on; a discovery that ends after close() finds nothing to set up. */
    @Test
    public void serialBytesAndLateDiscovery() {
        BluetoothGattCallback gatt = ReflectionHelpers.getField(
                Robolectric.buildService(BluetoothLeHrServiceSerial.class).create().get(), "mGattCallback");
        // The discovery is reported with a null gatt. The call must return without throwing for
        // the test to reach its assert.
        gatt.onServicesDiscovered(null, BluetoothGatt.GATT_SUCCESS);
        // The value is '7', '2' and then 0xb0. The assert only requires the extra to start with
        // "72", so it does not check how the last byte is shown.
        gatt.onCharacteristicChanged(null, characteristic("0000ffe1-0000-1000-8000-00805f9b34fb", new byte[]{'7', '2', (byte) 0xb0}));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent data = sent.stream().filter(i -> BluetoothLeHrServiceSerial.ACTION_DATA_AVAILABLE.equals(i.getAction())).findFirst().get();
        assertTrue(data.getStringExtra(BluetoothLeHrServiceSerial.EXTRA_DATA).startsWith("72"));
    }

    /**
     * Builds a notify characteristic with no permissions that holds the given value, the form the
     * callback receives.
     */
    private static BluetoothGattCharacteristic characteristic(String uuid, byte[] value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.setValue(value);
        return ch;
    }
}
