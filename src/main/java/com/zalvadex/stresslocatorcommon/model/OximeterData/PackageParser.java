package com.zalvadex.stresslocatorcommon.model.OximeterData;

import com.zalvadex.stresslocatorcommon.sensors.DataUnpackage;

/**
 * Decodes the packets that DataParser cuts out of an oximeter stream. A BCI packet (5 bytes) holds
 * one pleth wave sample with the current SpO2 and pulse rate: the values are kept in the OxiParams
 * and the wave goes to onSpO2WaveChanged. Other protocols are not decoded.
 */
public class PackageParser {

    private final OnDataChangeListener mListener;
    private final OxiParams mOxiParams = new OxiParams();
    private final DataUnpackage mUnpackage = new DataUnpackage(null);

    public PackageParser(OnDataChangeListener listener) {
        mListener = listener;
    }

    public OxiParams getOxiParams() {
        return mOxiParams;
    }

    public void parseAuto(DataParser dataParser, int[] packageData) {
        // Packets of any other protocol are dropped.
        if (dataParser.mCurProtocol == DataParser.Protocol.BCI) {
            parse(packageData);
        }
    }

    /**
     * One BCI packet: sync and signal, pleth, flags with bit 7 of the pulse rate, pulse rate, SpO2.
     */
    public void parse(int[] packageData) {
        // A packet of any other length is ignored, and the values stay as they were.
        if (packageData.length != 5) {
            return;
        }
        for (int b : packageData) {
            // The bytes are fed in order. The cast keeps the low 8 bits of each int.
            mUnpackage.addNewByte((byte) b);
        }
        // Read only after all five bytes are in.
        mOxiParams.spo2 = mUnpackage.getSpo2();
        mOxiParams.pulseRate = mUnpackage.getPulseRate();
        mListener.onSpO2WaveChanged(mUnpackage.getPulseWave());
    }

    /**
     * The latest oximeter values; rrInterval is in 2 ms units (0 when the sensor sends none).
     */
    public static class OxiParams {
        private int spo2;
        private int pulseRate;
        /**
         * For example, 400 means 800 ms. parse never sets it.
         */
        public int rrInterval;

        public int getSpo2() {
            return spo2;
        }

        public int getPulseRate() {
            return pulseRate;
        }
    }

    public interface OnDataChangeListener {
        void onSpO2ParamsChanged();

        void onSpO2WaveChanged(long wave);
    }
}
