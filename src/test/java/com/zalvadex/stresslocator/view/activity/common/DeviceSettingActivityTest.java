/*
 * Follows a device choice from SettingsActivityV2 to a measurement start. The pref_device summary
 * first names the camera; that preference's intent opens DeviceSettingActivity, where tapping row
 * 5 stores "usb" under Device and finishes the list. A pause and resume of the settings screen
 * must bring the summary up to date as "USB oximeter". Pressing start must then set
 * OxiApp.oxiViewControl's event source to a WakerOxiUSB and start SerialUSBService.
 */
package com.zalvadex.stresslocator.view.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiUSB;
import com.zalvadex.stresslocatorcommon.sensors.SerialUSBService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {

    @Test
    public void chosenDeviceIsStoredShownAndMeasured() {
        ActivityController<SettingsActivityV2> c = Robolectric.buildActivity(SettingsActivityV2.class).setup();
        SettingsActivityV2 settings = c.get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        assertEquals("Camera (finger on the lens)", fragment.findPreference("pref_device").getSummary().toString());

        DeviceSettingActivity devices = Robolectric.buildActivity(DeviceSettingActivity.class,
                fragment.findPreference("pref_device").getIntent()).setup().get();
        // Row 5 is the USB entry in the list's current order; reordering the devices moves it.
        shadowOf((ListView) devices.findViewById(R.id.device_list)).performItemClick(5);
        assertTrue(devices.isFinishing());
        assertEquals("usb", fragment.getPreferenceManager().getSharedPreferences().getString("Device", null));

        // The summary changes only after this pause and resume, which is when the settings screen
        // reads the stored device again.
        c.pause().resume();
        assertEquals("USB oximeter", fragment.findPreference("pref_device").getSummary().toString());
        // translate hands this input back unchanged.
        assertEquals("Alice", DeviceSettingActivity.translate(settings, "Alice"));

        settings.findViewById(R.id.start_measure_btn).performClick();
        assertTrue(OxiApp.oxiViewControl.getEventSource() instanceof WakerOxiUSB);
        // getNextStartedService shows the USB serial service was started for the chosen device.
        assertEquals(SerialUSBService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
    }
}
