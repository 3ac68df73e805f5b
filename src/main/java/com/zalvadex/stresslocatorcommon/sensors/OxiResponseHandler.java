/*
 * Receives updates from an Observable source and routes them. A null argument is treated as a
 * disconnect; otherwise the OxiBtData is inserted into the IOxiData and the view is told about new
 * pulses, new NN intervals and current readings. When an NN interval is ready, the HrvControl
 * recomputes its results before the view is notified. Once exit is called, all further updates are
 * ignored, and nothing shown here resets that.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.OxiData;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

public class OxiResponseHandler  implements Observer, Serializable {


    private static final long serialVersionUID = -6593241997093847365L;
    private IOxiData oxiData=null;
    private HrvControl hrvControl=null;
    private IHrvData hrvData=null;
    private IOxiViewSubscriber oxiView=null;

    private boolean  first=true;
    private boolean  isStop=false;


    public OxiResponseHandler(IOxiData oxiData, IHrvData hrvData){
        this.oxiData=oxiData;
        this.hrvData=hrvData;
    }

    public void addOxiView(IOxiViewSubscriber oxiView){
        this.oxiView=oxiView;
    }

    @Override
    public void update(Observable observable, Object arg) {

        if( !isStop) {
            if( arg==null) {
                if(oxiView!=null)
                {
                    oxiView.disconnect();
                }

                Log.d("STLOC-","Disconnect");
            }else {
                OxiBtData oxiBtData=(OxiBtData)arg;
                long ad= oxiBtData.ad;

                // With no IOxiData given, the shared instance from OxiData.getInstance is used and
                // kept for later updates.
                if(oxiData==null){
                    oxiData = OxiData.getInstance();
                }

                if (oxiData != null) {
                    oxiData.insert(oxiBtData);
                    if(oxiView!=null) {
                        if(oxiData.hasNextPulse()) {
                            oxiView.showNextPulse(oxiData, hrvData);
                        }
                        if(oxiData.hasNextNN()) {
                            // hrvControl must already be set through addListener, or this call
                            // fails when the first NN interval is ready.
                            this.hrvControl.insert();
                            oxiView.hasNextNN();
                        }
                        // first is cleared only while a view is attached. The first reading after
                        // that is never shown as current data, and later readings are shown only
                        // when their rr is 0.0.
                        if (first) {
                            first = false;
                        } else {
                            if (oxiBtData.rr == 0.0) {
                                oxiView.showCurrentOxiData(ad);
                            }
                        }
                    }
                }
            }
        }
    }

    public void addListener(HrvControl hrvControl){

        this.hrvControl=hrvControl;
    }

    public void exit() {
        isStop=true;
    }
}
