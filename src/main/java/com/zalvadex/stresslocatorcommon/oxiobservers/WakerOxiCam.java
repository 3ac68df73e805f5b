/*
 * Turns camera preview frames into a stream of brightness samples for observers. The public static
 * previewCallback runs for each frame a camera delivers to it. It copies the frame into the shared
 * static fields dataL and camL, reads the preview size once, raises nextdata and hands the buffer
 * back to the camera. A worker thread, started in the constructor, polls those fields every 2 ms
 * while started. It reduces each new frame to one averaged value, stamps it with the seconds since
 * oxiStart and publishes it as OxiBtData. oxiStart and oxiStop toggle isStop and relay to the
 * HrvControl given to addListener, so addListener must come first.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;

import java.util.Observable;

public class WakerOxiCam extends Observable implements IOxiObserver,Runnable{
    private HrvControl hrvControl;

    /**
     * Set by the preview callback and cleared by the worker thread; true means dataL holds a frame
     * that has not been processed yet.
     */
    private static boolean nextdata=false;
    /**
     * Becomes true once the preview size is known; the worker skips frames until then because the
     * pixel loop needs size.
     */
    private static boolean cameraSet=false;
    private static Size size=null;

    private boolean isStop =true;
    private boolean exit=false;

    private static Thread thread;
    public static Camera camL=null;
    public static byte[] dataL=null;
    private long systemStartTime=0;
    private double time=0;
    public static PreviewCallback previewCallback = new PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if(cameraSet==false) {
                try {
                    // Reading the parameters can throw; the exception is swallowed and cameraSet
                    // stays false, so the read is tried again on the next frame.
                    size = cam.getParameters().getPreviewSize();
                    cameraSet = true;
                }catch (Exception e){}
            }
            // The frame is cloned before addCallbackBuffer returns the buffer to the camera, which
            // can then refill it while the worker is still reading dataL.
            dataL=data.clone();
            camL=cam;
            nextdata=true;
            cam.addCallbackBuffer(data);
        }
    };

    public WakerOxiCam() {
            this.setExit(false);
            this.setStop(true);
            // The thread starts at once and idles in one-second sleeps until oxiStart clears
            // isStop; thread is static, so a newer instance replaces the reference that oxiExit
            // joins.
            thread = new Thread(this);
            thread.start();
        }

    @Override
    public void oxiStop() {
        if (!this.isStop()) {
            this.setStop(true);
            this.hrvControl.hrvStop();
        }

    }

    @Override
    public void oxiExit() {
        this.setExit(true);
        this.hrvControl.hrvExit();
        // join waits at most 100 ms, so the loop may still be in a sleep when this returns.
        try {
            thread.join(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void oxiStart() {
        if (isStop()) {
            // Anchors the time stamps of the samples that follow this start.
            systemStartTime=System.currentTimeMillis();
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
            if (!this.isStop()) {
                try {

                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(nextdata && cameraSet) {
                    nextdata=false;
                    // Milliseconds since oxiStart scaled to seconds, e.g. 2500 ms gives 2.5.
                    time=(System.currentTimeMillis()-systemStartTime)*0.001;
                    byte[] b = dataL;
                    if(b==null) throw new NullPointerException();
                    if(size==null) throw new NullPointerException();
                    int width=size.width;
                    int height=size.height;
                    long avg=0;
                    int subsample=5;
                    int subsize=0;
                    // average the negated gray value of a subsampled set of luminance bytes
                    for(int y=1;y<height;y+=subsample){
                        for(int x=1;x<width;x+=subsample){
                            int pixel=(b[y*width+x]&0x000000ff);
                            // The byte is repeated into three colour bytes under an opaque alpha,
                            // which makes a negative int; negating it gives 8355712 for 0x80 and 1
                            // for 0xFF, so the sum falls as brightness rises.
                            int color = pixel | (pixel << 8) | (pixel << 16) | (0xff << 24);
                            avg+=color*(-1);
                            ++subsize;
                        }
                    }
                    // With a width or height of 1 or less no byte is read, subsize stays 0 and
                    // this division throws ArithmeticException.
                    int AVG=(int)(avg/subsize);

                    OxiBtData oxiData = new OxiBtData();
                    oxiData.time = time;
                    oxiData.ad = AVG;
                    // Observable delivers nothing unless setChanged comes first; observers run on
                    // this worker thread.
                    this.setChanged();
                    this.notifyObservers(oxiData);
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
