/*
 * Listens to a Zephyr Bluetooth connection and turns each matching packet into RR-interval
 * differences for a WakerOxiHxM. Connected registers a packet listener on the connection's
 * protocol. For each packet the listener reads the heart rate and battery, uses the change in the
 * counter at byte 12 since the previous packet to work out how many new values arrived, then
 * decodes that many 16-bit values and forwards each difference, together with the heart rate,
 * through newData.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.os.Bundle;
import android.os.Handler;

import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiHxM;
import com.zalvadex.stresslocatorcommon.utils.Log;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

public class NewConnectedListener  extends ConnectListenerImpl {
    /**
     * Only packets whose message ID equals 0x26 are decoded; all other packets are ignored.
     */
    private int HR_SPD_DIST_PACKET=0x26;
    private HRSpeedDistPacketInfo HRSpeedDistPacket = new HRSpeedDistPacketInfo();

    private WakerOxiHxM wakerOxiHxM;

    public NewConnectedListener(Handler handler,Handler _NewHandler) {
        super(handler, null);
    }


    @Override
    public void Connected(ConnectedEvent<BTClient> eventArgs) {

        Log.d("STLOC-BT", String.format("Connected to BioHarness %s.", eventArgs.getSource().getDevice().getName()));

        ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms());



        _protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {


            // The counters from the previous and current packet, kept per listener so that the
            // change between consecutive packets can be measured.
            private byte nRR = 0;
            private byte lastNRR = 0;

            @Override
            public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
                ZephyrPacketArgs msg = eventArgs.getPacket();
                final byte RRarrayCount=15;

                if (HR_SPD_DIST_PACKET == msg.getMsgID()) {
                    byte[] DataArray = msg.getBytes();

                    int HRate = HRSpeedDistPacket.GetHeartRate(DataArray);
                    byte battery = HRSpeedDistPacket.GetBatteryChargeInd(DataArray);

                    if(DataArray.length>13) {
                        lastNRR=nRR;
                        nRR=DataArray[12];

                        // The counter bytes are signed, so a wrap gives a large difference, and
                        // 255 minus it recovers the step: lastNRR 120 and nRR -124 give 244, then
                        // 11. A step that is still over 60 falls back to 4.
                        int dn=Math.abs(nRR-lastNRR);

                        if(dn>RRarrayCount*4) {
                            dn=0xff-dn;

                            if (dn > RRarrayCount*4) {
                                dn = 4;
                            }
                        }

                        // Converts the counter change into a count of new values: 4 or 3 gives 1,
                        // 7 gives 2, and 2 gives 0.
                        dn=(dn+1) / 4;

                        int x;
                        int[] RR= new int[RRarrayCount];
                        // Each value is little-endian, with the low byte at 13+2i and the high
                        // byte at 14+2i, so i=0 uses bytes 13 and 14. The short cast makes values
                        // above 32767 negative.
                        for (int i=0; i < RR.length; i++){
                            x = 42 - 2 * i;
                            if (x < DataArray.length) {
                                byte hb = DataArray[14 + 2 * i];
                                byte lb = DataArray[14 - 1 + 2 * i];
                                RR[i] = (short) ((((hb) & 0xff) << 8) + ((lb) & 0xff));
                                // Only entries 1 to dn are forwarded, each as the difference from
                                // the entry before it, so dn of 0 sends nothing and i never
                                // exceeds 14.
                                if (i > 0 && i <= dn) {
                                    int drr=RR[i]-RR[i-1];
                                    wakerOxiHxM.newData(drr,HRate);
                                }
                            }
                        }
                    }

                    Bundle b1 = new Bundle();

                    Log.d("STLOC-BT", "Heart Rate is " + HRate);

                    Log.d("STLOC-BT", "Battery is " + battery);

                    double InstantSpeed = HRSpeedDistPacket.GetInstantSpeed(DataArray);

                    b1.putString("InstantSpeed", String.valueOf(InstantSpeed));
                    Log.d("STLOC-BT", "Instant Speed is " + InstantSpeed);

                }
            }
        });
    }

    /**
     * Must be set before a packet longer than 13 bytes arrives, because the decoder calls newData
     * on it.
     */
    public void addWaker(WakerOxiHxM wakerOxiHxM) {
        this.wakerOxiHxM = wakerOxiHxM;
    }

}
