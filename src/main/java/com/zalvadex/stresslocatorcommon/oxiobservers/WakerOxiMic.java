/*
 * Turns microphone sound into a smoothed amplitude envelope published as OxiBtData samples.
 * oxiStart creates and starts an AudioRecord at 8000 Hz, mono, 16-bit. The thread started in the
 * constructor then reads blocks of 1000 samples. It clips them, averages their magnitudes over 200
 * samples and passes each average through a first-order low-pass filter. Observers get one sample
 * every 25 ms of audio, with a time stamp that grows by 0.025 s. oxiStop stops and releases the
 * recorder, and oxiExit ends the loop. oxiStart, oxiStop and oxiExit each relay to the HrvControl
 * set by addListener.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;

import java.util.Observable;

public class WakerOxiMic extends Observable implements IOxiObserver, Runnable {

    private boolean isStop = true;

    private boolean exit = false;

    private static Thread thread;

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    int BytesPerElement = 2; // 2 bytes in 16bit format
    /**
     * 1000 elements of 2 bytes give the 2000-byte recorder buffer requested in oxiStart.
     */
    int BufferElements2Rec = 1000;
    private boolean isRecording = false;

    public AudioRecord recorder = null;
    final short[] sData = new short[BufferElements2Rec];

    static final int SAMPLE_SIZE = 1000; // set size of array with data
    public static byte[] dataL=null;


    double tempAvg = 0; // average filtered data value
    int myIndex = 0; // counter
    /**
     * Samples per average; at 8000 Hz, 200 samples span 25 ms, matching the 0.025 s time step.
     */
    int numberOfSamplesAveraged = 200;
    private double[] newDataArray = new double[SAMPLE_SIZE];
    private double[] editedArray = new double[SAMPLE_SIZE];
    private double time=0;

    private HrvControl hrvControl;

    public WakerOxiMic() {
        this.setExit(false);
        this.setStop(true);

        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void oxiStop() {
        if (!isStop()) {
            this.setStop(true);

            isRecording = false;
            // isRecording is cleared first so the loop stops issuing new reads before the recorder
            // is released.
            recorder.stop();
            recorder.release();
            recorder = null;

            this.hrvControl.hrvStop();
        }

    }

    @Override
    public void oxiExit() {

        this.setExit(true);

        this.hrvControl.hrvExit();

        try {
            thread.join(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

    }

    @Override
    public void oxiStart() {
        if (isStop()) {
            // A new recorder is built on every start, since oxiStop releases and clears the
            // previous one.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING, BufferElements2Rec
                    * BytesPerElement);

            recorder.startRecording();

            isRecording = true;
            this.setStop(false);
            this.hrvControl.hrvStart();
        }

    }

    @Override
    public void addOxiObserver(OxiResponseHandler obs) {
        this.addObserver(obs);
    }

    @Override
    public void updateRR(int rri, int hr) {

    }

    @Override
    public void updateOxiData(OxiBtData oxiData) {
    }

    @Override
    public void addListener(HrvControl hrvControl) {
        this.hrvControl=hrvControl;
    }

    @Override
    public void run() {

        while (!this.isExit()) {
            if (this.isStop()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // oxiStop may clear recorder from another thread, so the loop keeps its own reference.
            AudioRecord rec = recorder;
            if (!this.isStop() && isRecording && rec != null) {
                // Blocks until samples arrive; a negative error code leaves nread below 1, so the
                // loop body is skipped.
                int nread = rec.read(sData, 0, BufferElements2Rec);

                for (int a = 0; a < nread; a++) {
                    // clip the sample amplitude
                    int sample = sData[a];
                    // Clipping to plus or minus 1500 bounds each term, so an average can reach at
                    // most 1500 before the cap below.
                    if (sample > 1500)
                        sample = 1500;
                    if (sample < -1500)
                        sample = -1500;
                    tempAvg += Math.abs(sample);

                    // every numberOfSamplesAveraged samples, store the averaged value
                    if ((a % numberOfSamplesAveraged) == 0) {

                        // Index myIndex+1 is written, so once myIndex reaches 999 the last
                        // filtered value moves to slot 0 and the index restarts, keeping the
                        // filter state continuous.
                        if (myIndex > 998) {
                            editedArray[0] = editedArray[myIndex];
                            myIndex = 0;
                        }

                        // The sum resets after each average, so the value taken at a=0 covers the
                        // 199 samples after the previous block's a=800 plus sample 0; the first
                        // block's a=0 sees a single sample.
                        tempAvg = tempAvg / (numberOfSamplesAveraged);

                        // Averages above 1000 are capped at 1000 before filtering.
                        if (tempAvg > 1000)
                            newDataArray[myIndex] = 1000;
                        else
                            newDataArray[myIndex] = tempAvg;

                        time+=0.025;

                        // first-order low-pass filter
                        editedArray[myIndex + 1] = 0.9048 * editedArray[myIndex]
                                +0.09516 * newDataArray[myIndex];

                        // The filter output just written becomes the sample; from a zero state
                        // with steady input 100 the outputs run 9.5, 18.1 and so on toward 100.
                        OxiBtData oxiBtData=new OxiBtData();
                        oxiBtData.ad=(int)editedArray[myIndex + 1];
                        oxiBtData.time=time;
                        this.setChanged();
                        this.notifyObservers(oxiBtData);

                        tempAvg = 0;
                        myIndex++;
                    }
                }
            }
        }
    }

    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    public boolean isExit() {
        return exit;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

}
