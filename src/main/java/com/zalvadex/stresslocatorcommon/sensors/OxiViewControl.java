/*
 * Chooses and owns the current measurement source for an oximeter view. prepareMeasure maps a
 * source type to a Waker source, usually exiting any previous source first, and wires the shared
 * HrvControl and OxiResponseHandler into it. startMeasure, stopMeasure and exitMeasure then drive
 * that source together with the IOxiData. subscribeData attaches one view to both the handler and
 * the control, and the constructor links the control to the handler so that NN updates trigger
 * analysis.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiBLE;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiBt;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiCam;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiGatt;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiGenerator;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiHxM;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiMic;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiUSB;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.Settings;
import com.zalvadex.stresslocatorhrv.model.SourceType;

import java.io.InputStream;

public class OxiViewControl  implements IOxiController {
    /**
     * SRC_FILE is passed to WakerOxiBt when a stream is replayed through
     * prepareMeasure(InputStream).
     */
    public static final int SRC_FILE =0 ;
    public static final int SRC_OXIDEMO =1 ;
    public static final int SRC_OXI =2 ;


    /**
     * Set by any prepare path that installs a source and cleared by exitMeasure, which does
     * nothing unless it is set.
     */
    private boolean isStarted = false;


    /**
     * The stream taken from the IOxiBt; when oxiBt is null, a stream from an earlier call is kept
     * and reused.
     */
    private InputStream is=null;
    private IOxiData oxiData;
    private HrvControl hrvControl;
    private OxiResponseHandler oxiResponseHandler;
    private IOxiBt oxiBt;

    private IOxiObserver eventSource;

    public IOxiObserver getEventSource(){
        return eventSource;
    }

    public OxiViewControl(IOxiData oxiData, HrvControl hrvControl, OxiResponseHandler oxiResponseHandler, IOxiBt oxiBt) {
        this.oxiData=oxiData;
        this.hrvControl=hrvControl;
        this.oxiResponseHandler=oxiResponseHandler;
        this.oxiBt = oxiBt;
        // Done here so that every source wired later shares a handler that already knows the HRV
        // control.
        oxiResponseHandler.addListener(hrvControl);
    }

    @Override
    public void prepareMeasure(int source) {
        // Each known SourceType selects its own source, and any other value falls through to the
        // stream-based SLOXI path.
        if (source == SourceType.ZEPHYR) {
            this.prepareMeasureHxM();
        }

        else if (source == SourceType.CAMOXI) {
            this.prepareMeasureCam();
        }
        
        else if (source == SourceType.MICOXI) {
            this.prepareMeasureMic();
        }
        
        else if (source == SourceType.GATT) {
            this.prepareMeasureGatt();
        }
        
        else if (source == SourceType.GENERATOR) {
            this.prepareMeasureGenerator();
        }
        
        else if (source == SourceType.USBOXI) {
            this.prepareMeasureUSB();
        }

        else if (source == SourceType.BLE) {
            this.prepareMeasureBLE();
        }
        else {
            prepareMeasureSLOXI();
        }
    }

    private void prepareMeasureMic() {
        // The old source is exited and dropped before the new one is created and wired to the same
        // control and handler.
        if(eventSource!=null) {
            eventSource.oxiExit();
            eventSource=null;
        }
        eventSource = new WakerOxiMic();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);

        isStarted = true;

    }

    private void prepareMeasureGenerator() {


        Log.d("STLOC-OxiViewControl", "prepareMeasureGenerator");
        if(eventSource!=null) {
            eventSource.oxiExit();
            eventSource=null;
        }

        eventSource = new WakerOxiGenerator();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);

        isStarted = true;

    }
    private void prepareMeasureGatt() {
        if(eventSource!=null) {
            eventSource.oxiExit();
            eventSource=null;
        }
        eventSource = new WakerOxiGatt();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);

        isStarted = true;

    }

    private void  prepareMeasureUSB() {

        if(eventSource!=null) {
            eventSource.oxiExit();
            eventSource=null;
        }

        eventSource = new WakerOxiUSB();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);

        isStarted = true;
    }

    private void  prepareMeasureBLE() {

        if(eventSource!=null) {
            eventSource.oxiExit();
            eventSource=null;
        }

        eventSource = new WakerOxiBLE();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);

        isStarted = true;
    }
    
    private void prepareMeasureCam(){
        if(eventSource!=null) {
            eventSource.oxiExit();
            eventSource=null;
        }
            eventSource = new WakerOxiCam();
            eventSource.addListener(hrvControl);
            eventSource.addOxiObserver(oxiResponseHandler);

            isStarted = true;
        
    }
    
    /**
     * Takes the source held by the BluetoothDeviceLocator singleton instead of creating one, and
     * calls no oxiExit on a previous source. With no stream it only logs and leaves eventSource
     * and isStarted as they were.
     */
    private void prepareMeasureSLOXI() {

        Log.d("STLOC-", "prepareMeasureSLOXI oxiBt = "+ oxiBt+", is = "+is );
        if(oxiBt !=null){
            this.is = oxiBt.getMmInputStream();
        }

            if(is!=null){

                    eventSource = BluetoothDeviceLocator.getInstance().getEventSource();

                    eventSource.addListener(hrvControl);
                    eventSource.addOxiObserver(oxiResponseHandler);

                    isStarted = true;

        }else
            {
                Log.d("STLOC-", "Nenalezeno");
            }
    }

    public void prepareMeasureHxM(){

            if(eventSource!=null) {
                eventSource.oxiExit();
                eventSource=null;
            }
            eventSource = new WakerOxiHxM(oxiBt,SourceType.ZEPHYR);
            eventSource.addListener(hrvControl);
            eventSource.addOxiObserver(oxiResponseHandler);

            isStarted = true;
    }

    /**
     * Replays a stream as a file source; the previous source is exited first.
     */
    public void prepareMeasure(InputStream is) {
        // A null stream only logs, and the current source is left in place.
        if(is!=null){
            if(eventSource!=null) {
                eventSource.oxiExit();
                eventSource=null;
            }
            eventSource = new WakerOxiBt(is,SRC_FILE,Settings.getUserDirectory());
            eventSource.addListener(hrvControl);
            eventSource.addOxiObserver(oxiResponseHandler);

            isStarted = true;
        }else
        {
            Log.d("STLOC-", "Nenalezeno");
        }
    }


    public IOxiData getOxiData() {
        return oxiData;
    }

    @Override
    public void subscribeData(IOxiViewSubscriber oxiView) {
        // Both need the view: the handler for pulse and reading updates, the control for
        // updateHrvCharts. Until this runs, the handler drops those updates and the control fails
        // on its first analysis.
        oxiResponseHandler.addOxiView(oxiView);
        hrvControl.addOxiView(oxiView);
    }


    @Override
    public void stopMeasure() {
        // The IOxiData is stopped even when no source has been prepared.
        oxiData.stop();
        if (eventSource != null) {
            eventSource.oxiStop();
        }
    }

    @Override
    public void startMeasure() {
        android.util.Log.i("STLOC-", "startMeasure()");
        // the length chosen at Play (Settings.length) reaches the analysis
        hrvControl.setLength(Settings.length);
        // The length is applied and the data restarted before the source starts, so the source's
        // first readings reach data that has already been reset.
        oxiData.restartMeasure();
        if (eventSource != null) {
            eventSource.oxiStart();
        }

    }

    @Override
    public void exitMeasure() {
        android.util.Log.i("STLOC-", "exitMeasure()");
        // Repeated calls do nothing until a prepare path runs again. The handler's exit is
        // permanent, so it ignores updates even after a new prepare.
        if(isStarted) {
            if (oxiResponseHandler!=null) {
                oxiResponseHandler.exit();
            }
            if (eventSource!= null) {
                // stopMeasure halts both the data and the source before the reference is dropped.
                this.stopMeasure();
                this.eventSource = null;
            }
            isStarted = false;
        }
    }

}
