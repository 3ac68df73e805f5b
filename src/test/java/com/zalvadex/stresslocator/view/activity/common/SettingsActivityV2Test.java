package com.zalvadex.stresslocator.view.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.control.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityV2Test {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("Name", "Ann").putString("Age", "35").putString("Email", "ann@example.com")
                .putString("Gender", "female").putBoolean("ann@example.com", true).commit();
    }

    private SettingsFragment openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_settings).performClick();
        SettingsActivityV2 v2 = Robolectric.buildActivity(SettingsActivityV2.class, nextStarted()).setup().get();
        return (SettingsFragment) v2.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Clicks the row of the preference as the user taps it; returns the activity it starts. */
    private <T extends Activity> T openRow(ListView rows, String key, Class<T> next) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                rows.performItemClick(null, i, 0);
                return next == null ? null : Robolectric.buildActivity(next, nextStarted()).setup().get();
            }
        }
        fail("no row " + key);
        return null;
    }

    private static ListView rows(SettingsFragment settings) {
        return settings.getView().findViewById(android.R.id.list);
    }

    private static Dialog fillUser(String name, String age, String email) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editAge)).setText(age);
        ((EditText) dialog.findViewById(R.id.editEmail)).setText(email);
        dialog.findViewById(R.id.DialogButtonOK).performClick();
        return dialog;
    }

    @Test
    public void settingsShowValuesAndStoreEdits() {
        SettingsFragment settings = openSettings();
        assertEquals("Ann", settings.findPreference("current_user").getSummary());
        assertEquals("35", settings.findPreference("Age").getSummary());
        assertEquals("Measurement", settings.findPreference("program").getSummary());
        assertEquals("2 min.", settings.findPreference("length").getSummary());
        assertEquals(DeviceSettingActivity.translate(settings.getActivity(), "Camera"),
                settings.findPreference("pref_device").getSummary());

        ((EditTextPreference) settings.findPreference("Name")).setText("Bob");
        assertEquals("Bob", prefs.getString("Name0", null));
        assertEquals("Bob", settings.findPreference("Name").getSummary());
        ((ListPreference) settings.findPreference("GenderList")).setValue("male");
        assertEquals("male", prefs.getString("Gender0", null));
        ((ListPreference) settings.findPreference("program")).setValue("expert");
        assertEquals("Expert charts", settings.findPreference("program").getSummary());
        Preference alert = settings.findPreference("finnishAlert");
        assertTrue(alert.getOnPreferenceChangeListener().onPreferenceChange(alert, "silent"));
        assertEquals("silent", prefs.getString("finnishAlert", null));
    }

    @Test
    public void developerReportSendsTheLog() throws Exception {
        openRow(rows(openSettings()), "Debug", null);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("StressLocator - Developer report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File log = new File(Uri.parse(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()).getPath());
        assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("version: StressLocator 1.34"));
    }

    @Test
    public void usersAreAddedEditedSelectedAndRemoved() throws Exception {
        MultiUsersSettingActivity users = openRow(rows(openSettings()), "current_user", MultiUsersSettingActivity.class);
        ListView list = users.findViewById(R.id.listView1);
        TextView selected = users.findViewById(R.id.selected_user);
        assertEquals(View.GONE, users.findViewById(R.id.buttonRemove).getVisibility());

        users.findViewById(R.id.buttonAdd).performClick();
        Dialog dialog = fillUser("Bob", "40", "bob17@example.com");
        StandIn.waitFor(() -> !dialog.isShowing());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, users.findViewById(R.id.buttonRemove).getVisibility());
        assertEquals("Bob", prefs.getString("Name1", null));
        assertEquals(1, prefs.getInt("selected_user", 0));
        assertNotEquals(prefs.getString("GUID0", null), prefs.getString("GUID1", null));

        list.performItemClick(null, 0, 0);
        assertEquals("Ann", selected.getText().toString());
        assertEquals("ann@example.com", prefs.getString("Email", null));
        users.findViewById(R.id.buttonEdit).performClick();
        fillUser("Anna", "36", "ann@example.com");
        assertEquals("Anna", prefs.getString("Name0", null));
        assertEquals("Bob", prefs.getString("Name1", null));

        users.findViewById(R.id.buttonRemove).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", selected.getText().toString());
        assertEquals("Bob", prefs.getString("Name", null));
    }

    @Test
    public void breathingAndZenListsAddSelectRemove() {
        SettingsFragment settings = openSettings();
        BreathingListActivity breathing = openRow(rows(settings), "current_breathing", BreathingListActivity.class);
        ListView list = breathing.findViewById(R.id.listView1);
        assertEquals(11, list.getAdapter().getCount());
        list.performItemClick(null, 3, 0);
        assertEquals(3, prefs.getInt("current_breathing", -1));
        assertEquals("Breath Holding 7/min", ((TextView) breathing.findViewById(R.id.selected_user)).getText().toString());
        breathing.findViewById(R.id.buttonAdd).performClick();
        assertEquals(12, prefs.getInt("list_breathing_size", 0));
        breathing.findViewById(R.id.buttonRemove).performClick();
        assertEquals(11, list.getAdapter().getCount());
        breathing.findViewById(R.id.buttonRemove).performClick(); // the shown entry is gone: nothing more is removed
        assertEquals(11, prefs.getInt("list_breathing_size", 0));

        // as the Zen screen saves a found resonance
        prefs.edit().putInt("list_zen_size", 1).putString("ZenName0", "Evening")
                .putFloat("frMaxHf0", 0.25f).putFloat("frMaxLf0", 0.1f).commit();
        ZenListActivity zen = Robolectric.buildActivity(ZenListActivity.class).setup().get();
        ListView zenList = zen.findViewById(R.id.listView1);
        zenList.performItemClick(null, 0, 0);
        assertTrue(Global.isZen);
        assertEquals(4000, Global.timeMaxHf, 0.01);
        assertEquals(10000, Global.timeMaxLf, 0.01);
        zen.findViewById(R.id.buttonAdd).performClick();
        assertEquals(2, zenList.getAdapter().getCount());
        zen.findViewById(R.id.buttonRemove).performClick();
        assertEquals(1, prefs.getInt("list_zen_size", 0));
        assertEquals("Evening", zenList.getAdapter().getItem(0));
        zen.findViewById(R.id.buttonAdd).performClick();
        zen.findViewById(R.id.buttonAdd).performClick();
        zenList.performItemClick(null, 0, 0);
        zen.findViewById(R.id.buttonRemove).performClick(); // Evening: the next entry takes its slot
        zen.findViewById(R.id.buttonRemove).performClick(); // no entry is named Evening now
        assertEquals(2, prefs.getInt("list_zen_size", 0));
        zenList.performItemClick(null, 0, 0);
        assertEquals(1000, Global.timeMaxHf, 0.01); // the added entry's 1 Hz
    }

    @Test
    public void oldSettingsAndUserListStillWork() {
        SettingsActivity old = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference multi = old.findPreference("multiusers");
        assertFalse(multi.isEnabled()); // a paid service in the free edition
        MultiUsersActivity users = Robolectric.buildActivity(MultiUsersActivity.class, multi.getIntent()).setup().get();
        ListView list = users.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());

        users.findViewById(R.id.buttonAdd).performClick();
        Dialog dialog = fillUser("Bob", "40", "bob.example.com");
        TextView alert = dialog.findViewById(R.id.alert);
        assertEquals(app.getString(R.string.emailNotValid), alert.getText().toString());
        fillUser("Bob", "200", "bob@example.com");
        assertEquals(app.getString(R.string.age_required_to_assess_the_level_of_stress_), alert.getText().toString());
        fillUser("Bob", "40", "bob@example.com");
        assertFalse(dialog.isShowing());
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 1, 0);
        assertEquals("Bob", prefs.getString("Name", null));
        assertEquals(prefs.getString("GUID1", null), prefs.getString("GUID", null));
        users.findViewById(R.id.buttonRemove).performClick();
        assertEquals(1, prefs.getInt("list_size", 0));
        assertEquals("Ann", list.getAdapter().getItem(0));
        assertEquals("Ann", prefs.getString("Name", null)); // the removed Bob is no longer the selected user
    }
}
