package com.lanteren.smartgattlib;

import com.lanteren.smartgattlib.characteristics.HeartRateMeasurement;

import java.util.UUID;

public class Example {

    /**
     * Usage sketch only: the UUIDs and the value are null placeholders. Running it as written
     * takes the else branch and prints the lookup fallback for a null service.
     */
    public static void main(String[] args) {
        UUID serviceUuid = null; //serviceUuid received from a scan
        if (Service.HEART_RATE.equals(serviceUuid)) {
            UUID characteristicUuid = null; // a list of all receivec characteristic uuids
            if (Characteristic.HEART_RATE_MEASUREMENT.equals(characteristicUuid)) {
            }
        }
        else {
            System.out.println("Found unused Service: "+ Service.lookup(serviceUuid, "unknown"));
        }
        UUID characteristicUuid = null; // a list of all receivec characteristic uuids
        // Parse the raw characteristic bytes only after checking that the UUID is the heart-rate
        // measurement.
        if (Characteristic.HEART_RATE_MEASUREMENT.equals(characteristicUuid)) {
            byte[] value = null; // raw value of the characteristic
            HeartRateMeasurement hrm = new HeartRateMeasurement(value);

            hrm.getHr(); //to get the hr
            hrm.getEe(); //to get the optional energy expended flag
        }
    }
}
