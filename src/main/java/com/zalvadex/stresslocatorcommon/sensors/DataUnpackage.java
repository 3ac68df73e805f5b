/*
 * Decodes a byte stream into five-byte packets and turns each one into fields that are read back
 * through getters such as getSpo2 and getPulseRate. Bytes arrive through getNewWork or addNewByte
 * and slide through a five-byte window. When the window matches the sync pattern, unPackage fills
 * the fields and checkDataUseful picks which listener callback to fire. The window and the decoded
 * fields persist between calls, so the getters return values from the last decoded packet.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public class DataUnpackage {
	private static final boolean SHOWLOG = false;

	/**
	 * The window runs from firstByte, the oldest, to latestByte, the newest; all five start at 0.
	 */
	private byte firstByte;
	private byte secondByte;
	private byte thirdByte;
	private byte fourthByte;
	private byte latestByte;
	private int mSignal;
	private int mSpo2;
	private int mRealPulseRate;
	private int mPulseWave;
	private int mPI;
	private int mSearchTimeLong;
	private int mSpo2Low;
	private int mProbeError;
	private int mSearchPulse;

	private byte[] myWorks;
	private int nWorkLen;

	/**
	 * The MIN and MAX pairs are the ranges checkDataUseful requires.
	 */
	public static final int DATA_SPO2_MIN = 35;

	public static final int DATA_SPO2_MAX = 100;

	public static final int DATA_SPO2_NONE = 127;

	public static final int DATA_PR_MIN = 25;

	public static final int DATA_PR_MAX = 250;

	public static final int DATA_PR_NONE = 255;

	public static final int DATA_PI_MIN = 0;

	public static final int DATA_PI_MAX = 20;

	public static final int DATA_PI_NONE = 15;

	private static final byte BIT_0 = 0x01;
	private static final byte BIT_1 = 0x02;
	private static final byte BIT_2 = 0x04;
	private static final byte BIT_3 = 0x08;
	private static final byte BIT_4 = 0x10;
	private static final byte BIT_5 = 0x20;
	private static final byte BIT_6 = 0x40;

	public interface DataFullCallback {

		void onNewData();

		void onDataFull();

		void onSearchTimeLong();

		void onSpo2Low();

		void onProbeError();

		void onSearchPulse();
	}

	/**
	 * Public and may be null; each notify method checks it before calling.
	 */
	public DataFullCallback mListener;

	public DataUnpackage(DataFullCallback listener) {
		mListener = listener;
	}

	public void testSpo2Value(int value) {
		// An arithmetic shift halves the value: 200 gives 100 and -3 gives -2. The next decoded
		// packet overwrites it.
		mSpo2 = value >> 1;
	}

	public void getNewWork(byte[] works, int len) {
		// Only the first len bytes are processed, so len must not exceed works.length.
		this.myWorks = works;
		nWorkLen = len;
		doNewWork();
	}

	private void doNewWork() {
		for (int i = 0; i < nWorkLen; i++) {
			addNewByte(myWorks[i]);
		}
	}

	/**
	 * The window shifts one byte per call and is checked after each byte, so a packet is decoded
	 * on the call that delivers its fifth byte.
	 */
	public void addNewByte(byte newByte) {
		firstByte = secondByte;
		secondByte = thirdByte;
		thirdByte = fourthByte;
		fourthByte = latestByte;
		latestByte = newByte;
		if (checkSyncBit()) {
			unPackage();
			// Priority order: a fully valid packet fires onDataFull; otherwise a probe error fires
			// onProbeError; anything else fires onNewData. mSpo2Low plays no part in the choice.
			if (checkDataUseful()) {
				notifyFullData();
			} else {
				if (mProbeError == 1) {
					notifyProbeError();
				} else {
					notifyNewData();
				}
			}
		}

	}

	private boolean checkDataUseful() {
		// Example: all flags 0, wave 50, rate 72, SpO2 98 gives true. mPI is a 0..15 nibble, so
		// its own range test always passes.
		if (mSearchTimeLong == 0 && mProbeError == 0 && mSearchPulse == 0
				&& (mPulseWave >= 0 && mPulseWave <= 100)
				&& (mRealPulseRate >= DATA_PR_MIN && mRealPulseRate <= DATA_PR_MAX)
				&& (mSpo2 >= DATA_SPO2_MIN && mSpo2 <= DATA_SPO2_MAX)
				&& (mPI >= DATA_PI_MIN && mPI <= DATA_PI_MAX)) {
			return true;
		}

		return false;
	}

	private void unPackage() {
		// first byte
		final byte BIT_HEAD_4 = 0x0f;
		// mSignal is the low nibble, 0..15, which getPI maps to a value.
		mSignal = firstByte & BIT_HEAD_4;

		if (((firstByte & BIT_4) == BIT_4)) {
			mSearchTimeLong = 1;
		} else {
			mSearchTimeLong = 0;
		}

		if (((firstByte & BIT_5) == BIT_5)) {
			mSpo2Low = 1;
		} else {
			mSpo2Low = 0;
		}

		// second byte
		final byte BIT_HEAD_7 = 0x7f;
		// The 0x7f mask keeps the pulse wave in 0..127.
		mPulseWave = getUnsignedByte((byte) (secondByte & BIT_HEAD_7));

		// third byte
		mPI = getUnsignedByte((byte) (thirdByte & BIT_HEAD_4));

		if (((thirdByte & BIT_4) == BIT_4)) {
			mProbeError = 1;
		} else {
			mProbeError = 0;
		}

		if (((thirdByte & BIT_5) == BIT_5)) {
			mSearchPulse = 1;
		} else {
			mSearchPulse = 0;
		}

		// Bit 6 of the third byte becomes bit 7 of the rate. With third 0x40 and fourth 0x10: 0x40
		// << 1 = 0x80, OR 0x10 = 0x90, so the byte is -112 and the unsigned rate is 144.
		byte mDataHigh = (byte) ((thirdByte & BIT_6) << 1);

		byte mData = (byte) (mDataHigh | fourthByte);

		mRealPulseRate = getUnsignedByte(mData);

		// latest byte
		mSpo2 = getUnsignedByte((byte) (latestByte & BIT_HEAD_7));
	}

	public int getUnsignedByte(byte data) { // 与运算
		// Widens a signed byte to 0..255, so -112 becomes 144.
		return data & 0xFF;
	}

	public int getSpo2() {
		return mSpo2;
	}

	public int getPulseRate() {
		return mRealPulseRate;
	}

	public int getPulseWave() {
		return mPulseWave;
	}

	public float getPI() {
		// Derived from mSignal rather than mPI; for example, signal 4 gives 1.4.
		return getValueSI2PI(mSignal);
	}

	private float getValueSI2PI(int value) {
		switch (value) {
		case 0:
			return 0.1f;
		case 1:
			return 0.2f;
		case 2:
			return 0.4f;
		case 3:
			return 0.7f;
		case 4:
			return 1.4f;
		case 5:
			return 2.7f;
		case 6:
			return 5.3f;
		case 7:
			return 10.3f;
		case 8:
			return 20.0f;
		// Signals 9 to 15 fall through and give 0.
		default:
			break;
		}
		return 0;
	}

	public int getSignal() {
		return mSignal;
	}

	private void notifyNewData() {
		if (mListener != null) {
			mListener.onNewData();
		}
	}

	private void notifyFullData() {
		if (mListener != null) {
			mListener.onDataFull();
		}
	}

	private void notifyProbeError() {
		if (mListener != null) {
			mListener.onProbeError();
		}
	}

	// a packet starts with the only byte that has its high bit set
	private boolean checkSyncBit() {
		if (((firstByte & 0x80) == 0x80) && ((secondByte & 0x80) == 0)
				&& ((thirdByte & 0x80) == 0) && ((fourthByte & 0x80) == 0)
				&& ((latestByte & 0x80) == 0)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("mSpo2=").append(mSpo2).append(",mRealPulseRate=")
				.append(mRealPulseRate).append(",mPulseWave=")
				.append(mPulseWave).append(",mPI=").append(mPI)
				.append(",mSignal=").append(mSignal).append(",mSearchTimeLong=")
				.append(mSearchTimeLong).append(",mSpo2Low=").append(mSpo2Low)
				.append(",mProbeError=").append(mProbeError)
				.append(",mSearchPulse=").append(mSearchPulse);
		return sb.toString();
	}
}
