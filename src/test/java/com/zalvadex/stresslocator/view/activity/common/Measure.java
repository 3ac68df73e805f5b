package com.zalvadex.stresslocator.view.activity.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivitySlides;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.DoubleSupplier;

/**
 * Test helper: a measurement with the BLE heart-rate strap source (or the given device), started
 * as the user starts it (settings screen start button, then the slides' start button), fed with
 * the strap's RR broadcasts.
 */
public class Measure {

    /** Returns the slides screen after its start button was pressed; the results server stand-in runs. */
    public static ChartsActivitySlides start(String program, String length) throws Exception {
        return start(program, length, "Gatt");
    }

    public static ChartsActivitySlides start(String program, String length, String device) throws Exception {
        StandIn.start();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program", program).putString("Device", device).putString("length", length)
                .putString("Age", "30").putString("Name", "tester").putString("GUID", "charts-" + program).commit();
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class).setup().get();
        settings.findViewById(R.id.start_measure_btn).performClick();
        ChartsActivitySlides slides = Robolectric.buildActivity(ChartsActivitySlides.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        slides.findViewById(R.id.start_from_slide).performClick();
        return slides;
    }

    /** The results server's history of the install whose GUID the program's run had. */
    public static String sent(String program) throws Exception {
        return new Scanner(new URL(StandIn.start() + "/maps/history?guid=charts-" + program
                + "&strpackage=com.zalvadex.stresslocator").openStream()).useDelimiter("\\A").next();
    }

    /** Sends beats of about 800 ms whose length swings at the given breathing frequency. */
    public static void feed(Activity activity, int beats, double breathHz) {
        double t = 0;
        for (int i = 0; i < beats; i++) {
            int rr = (int) (800 + 60 * Math.sin(2 * Math.PI * breathHz * t));
            t += rr / 1000.0;
            activity.sendBroadcast(new Intent("com.example.bluetooth.le.RR_DATA")
                    .putExtra("com.example.bluetooth.le.RR_DATA_INT", Integer.toString(rr)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Oximeter packets (sync and signal, pleth, flags, pulse, SpO2) as the USB and Bluetooth oximeters
     * send them, each packet's pleth the wave's next value.
     */
    public static byte[] oximeterPackets(int n, DoubleSupplier pleth, int pulse, int spo2) {
        byte[] b = new byte[5 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(new byte[]{(byte) 0x85, (byte) pleth.getAsDouble(), 0, (byte) pulse, (byte) spo2}, 0, b, 5 * i, 5);
        }
        return b;
    }

    /** The first view of the activity's window that shows the given text, such as a button. */
    public static View button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** What the share chooser the activity opened last carries in its stream. */
    public static String shared(Activity activity) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        return new Scanner(activity.getContentResolver().openInputStream(stream), "ISO-8859-1").useDelimiter("\\A").next();
    }
}
