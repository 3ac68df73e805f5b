/*
 * Splits a stream of oximeter bytes into fixed-length packets on a background thread and hands
 * each packet to a listener. Callers push raw bytes with add(), which turns them into 0–255 ints
 * in a queue bounded at 256. The thread started by start() takes bytes one at a time and frames
 * them by mCurProtocol. In AUTO mode it first samples the input, then switches mCurProtocol to BCI
 * or ISRAEL and frames with that protocol from then on. Listener callbacks run on the parser
 * thread.
 */
package com.zalvadex.stresslocatorcommon.model.OximeterData;

import com.zalvadex.stresslocatorcommon.utils.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class DataParser {
    public static enum Protocol{
        BCI, BERRY, ISRAEL, AUTO
    }

    public String TAG=getClass().getSimpleName();

    /**
     * Read on every loop pass; in AUTO mode the parser thread overwrites it with BCI or ISRAEL.
     */
    public Protocol mCurProtocol;
    /**
     * These three counters are used only in AUTO mode and are reset to 0 after each protocol
     * decision.
     */
    private int nAutoTest = 0;
    private int count55 = 0;
    private int countAA = 0;
    /**
     * Package lengths include the two header bytes 0x55 and 0xAA.
     */
    private int BERRY_LEN = 18;
    private int ISRAEL_LEN = 12;

    /**
     * The capacity of 256 makes put() block the producer while the parser is behind.
     */
    private LinkedBlockingQueue<Integer> bufferQueue = new LinkedBlockingQueue<>(256);

    private volatile boolean isStop = true;
    private ParseRunnable mParseRunnable;
    private Thread mParseThread;
    private onPackageReceivedListener mListener;

    public DataParser(Protocol protocol, onPackageReceivedListener listener){
        mCurProtocol = protocol;
        mListener = listener;
    }

    /**
     * Each call makes a new runnable and thread; stop() interrupts only the thread last stored in
     * mParseThread.
     */
    public void start(){
        isStop = false;
        mParseRunnable = new ParseRunnable();
        mParseThread = new Thread(mParseRunnable);
        mParseThread.start();
    }

    public void stop(){
        // The parser thread checks this flag between packets; the interrupt wakes it from take().
        isStop = true;
        if (mParseThread != null) {
            mParseThread.interrupt();
        }
    }

    /**
     * Each byte is queued as an int from 0 to 255; if interrupted while blocked on a full queue,
     * that byte is dropped and the loop goes on with the next one.
     */
    public void add(byte[] dat){
        for (int i = 0; i < dat.length; i++) {
            try {
                bufferQueue.put(toUnsignedInt(dat[i]));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks until a byte arrives; if the thread is interrupted, as stop() does, it returns 0
     * instead of a real byte.
     */
    private int getData()
    {
        int dat = 0;
        try {
            dat = bufferQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return dat;
    }

    /** 获取byte的无符号值 */
    private int toUnsignedInt(byte x) {
        // Masking drops the sign extension, e.g. byte -1 becomes 255.
        return x & 0xff;
    }

    class ParseRunnable implements Runnable{
        int dat;
        int packageData[];

        @Override
        public void run() {
            while (!isStop){
                switch (mCurProtocol){
                    case BCI:
                        dat = getData();
                        packageData = new int[5];
                        // A byte with the high bit set starts a 5-slot BCI package; bytes without
                        // it fill slots 1–4, and a high-bit byte met inside the package uses up
                        // its slot but leaves 0 there.
                        if ((dat & 0x80) > 0){
                            packageData[0] = dat;
                            for (int i = 1; i < packageData.length; i++) {
                                dat = getData();
                                if ((dat & 0x80) == 0){
                                    packageData[i] = dat;
                                }
                            }
                            mListener.onPackageReceived(packageData);
                        }
                        break;
                    case BERRY:
                        dat = getData();
                        // The header must be 0x55 followed directly by 0xAA; any other byte is
                        // dropped and the search starts again, then 16 more bytes are read as-is
                        // to make 18.
                        if (dat == 0x55) {
                            dat = getData();
                            if (dat == 0xAA) {
                                packageData = new int[BERRY_LEN];
                                packageData[0] = 0x55;
                                packageData[1] = 0xAA;
                                for (int i = 2; i < BERRY_LEN; i++) {
                                    packageData[i] = getData();
                                }
                                mListener.onPackageReceived(packageData);
                            }
                        }
                        break;
                    case ISRAEL:
                        // Same framing as BERRY, with 10 bytes after the header for a total of 12.
                        dat = getData();
                        if (dat == 0x55) {
                            dat = getData();
                            if (dat == 0xAA) {
                                packageData = new int[ISRAEL_LEN];
                                packageData[0] = 0x55;
                                packageData[1] = 0xAA;
                                for (int i = 2; i < ISRAEL_LEN; i++) {
                                    packageData[i] = getData();
                                }
                                mListener.onPackageReceived(packageData);
                            }
                        }
                        break;
                    case AUTO:
                        // Count header bytes over a sample of input to choose a protocol
                        dat = getData();
                        nAutoTest++;
                        if (dat == 0x55){
                            count55++;
                        }
                        if (dat == 0xAA){
                            countAA++;
                        }
                        Log.i("STLOC-", "nAutoTest: "+nAutoTest +", n55: "+count55+", naa: "+countAA);
                        // A decision is made after 61 bytes, and only BCI or ISRAEL can be chosen.
                        // For example, 61 bytes holding 5 of 0x55 and 5 of 0xAA give ISRAEL; 10
                        // and 10, or 0 of either, give BCI.
                        if (nAutoTest>60){
                            if ( (count55>=9 && countAA >= 9) || (count55<=1 || countAA <= 1)
                                    ){
                                mCurProtocol = Protocol.BCI;
                                Log.i("STLOC-", "nAutoTest - "+"BCI");
                            }else {
                                mCurProtocol = Protocol.ISRAEL;
                                Log.i("STLOC-", "nAutoTest - "+"ISRAEL");
                            }
                            nAutoTest = 0;
                            count55 = 0;
                            countAA = 0;
                        }
                        break;
                }
            }
        }
    }

    public interface onPackageReceivedListener{
        void onPackageReceived(int[] packageData);
    }
}
