/*
 * DEVICES and LABELS are parallel arrays: index i pairs a stored value with its display string, so
 * a clicked list position maps straight to the value to save. onCreate builds the labels and
 * checks the row whose label equals the translated current setting. A click stores the value
 * through SLSettingsModel, commits and closes the screen. translate is public so other screens can
 * show a stored value as its label.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

/**
 * Device choice: lists the measurement sources, stores the chosen one under "Device" and closes.
 */
public class DeviceSettingActivity extends Activity {

    /** Stored values, as SLSettingsModel.getSourceType reads them. */
    private static final String[] DEVICES = {"Camera", "Microphone", "StressLocator", "Gatt", "Generator", "usb", "ble", "HxM"};
    /**
     * Must keep the same length and order as DEVICES, since onCreate and translate index both
     * arrays with one index.
     */
    private static final int[] LABELS = {R.string.device_camera, R.string.device_microphone, R.string.device_bt_oximeter,
            R.string.device_gatt, R.string.device_generator, R.string.device_usb, R.string.device_ble, R.string.device_hxm};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting_activity);
        final SLSettingsModel settings = SLSettingsModel.getInstance(PreferenceManager.getDefaultSharedPreferences(this));
        String[] labels = new String[DEVICES.length];
        for (int i = 0; i < DEVICES.length; i++) {
            labels[i] = getString(LABELS[i]);
        }
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        // The current value is compared as a label, so it is translated first; an unknown stored
        // value matches no row and leaves nothing checked.
        String current = translate(this, settings.getDevice());
        for (int i = 0; i < DEVICES.length; i++) {
            if (current.equals(labels[i])) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes DEVICES directly because the adapter lists the labels in the
                // same order.
                settings.setDevice(DEVICES[position]);
                settings.commit();
                finish();
            }
        });
    }

    /**
     * The display label of a stored device value; any other text is returned unchanged.
     */
    public static String translate(Activity activity, String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < DEVICES.length; i++) {
            // Index 2 also accepts two further spellings, compared without case, so
            // "STRESSLOCATOR" yields the device_bt_oximeter label.
            if (DEVICES[i].equals(value) || (i == 2 && (value.equalsIgnoreCase("stresslocator") || value.equalsIgnoreCase("berrymed")))) {
                return activity.getString(LABELS[i]);
            }
        }
        return value;
    }
}
