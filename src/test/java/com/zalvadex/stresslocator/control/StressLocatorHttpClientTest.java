/*
 * Checks that a result send which fails while the server is down is written to
 * StressLocator/stored_queries.json under external storage, and that the next MainActivity start
 * sends it and deletes the file. The server is stopped first, so the waitFor on the file's
 * existence is the signal that the failure was handled. After restarting the server and launching
 * MainActivity, the test polls the server's history page for this GUID and package until Panel's
 * relaxation value appears, then waits for the file to go.
 */
package com.zalvadex.stresslocator.control;


import android.os.Environment;

import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.common.MainActivity;
import com.zalvadex.stresslocatorcommon.model.DataToServer;
import com.zalvadex.stresslocatorhrv.model.IDataToServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StressLocatorHttpClientTest {

    @Test
    public void failedSendIsKeptAndSentAtTheNextStart() throws Exception {
        StandIn.stop();
        Global.GUID = "resend-guid";
        Global.strpackage = "com.zalvadex.stresslocator";
        StressLocatorHttpClient.locateStress(new DataToServer(2, new Panel(), null, 2), null);
        File kept = new File(Environment.getExternalStorageDirectory(), "StressLocator/stored_queries.json");
        StandIn.waitFor(() -> kept.exists());

        String server = StandIn.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        URL history = new URL(server + "/maps/history?guid=resend-guid&strpackage=com.zalvadex.stresslocator");
        // The \A delimiter makes the Scanner return the whole response body as one token.
        StandIn.waitFor(() -> new Scanner(history.openStream()).useDelimiter("\\A").next().contains("relaxation 55"));
        StandIn.waitFor(() -> !kept.exists());
    }

    /** Results of a measurement as the info panel hands them over. */
    private static class Panel implements IDataToServer {
        public int getHeartRate() { return 66; }
        public String getLentgh() { return "120"; }
        public String getYourCondition() { return "general_measure"; }
        public int getSnsValue() { return 40; }
        public int getPnsValue() { return 60; }
        public int getPhysicalStressIndex() { return 20; }
        public int getMentalStressIndex() { return 30; }
        /**
         * 55 is the value the history page is searched for, so it ties this send to the server's
         * record.
         */
        public int getRelaxation() { return 55; }
        public int getConcentration() { return 45; }
    }
}
