package com.zalvadex.stresslocator.view.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void launchStoresIdentityKeyAndAsksPermissions() throws Exception {
        File key = File.createTempFile("key", ".txt");
        try (FileWriter w = new FileWriter(key)) {
            w.write("sl9=AB1234567\n");
        }
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(key)));
        assertEquals("1.34", Global.strversion);
        assertEquals("com.zalvadex.stresslocator", Global.strpackage);
        assertEquals("AB1234567", prefs.getString("sl9", null));
        String guid = prefs.getString("GUID", "-");
        assertNotEquals("-", guid);
        assertEquals(guid, Global.GUID);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_explation), shadowOf(reason).getMessage().toString());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        launch(launcher);
        assertEquals(guid, prefs.getString("GUID", "-"));
        assertEquals(2, app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void keyFileWithoutOneSl9KeyIsIgnored() throws Exception {
        prefs.edit().putString("sl9", "OLD").commit();
        File key = File.createTempFile("key", ".txt");
        try (FileWriter w = new FileWriter(key)) {
            w.write("sl9=AB=12");
        }
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(key)));
        assertEquals("OLD", prefs.getString("sl9", null));
    }

    @Test
    public void firstRunUserInfoIsStoredRegisteredAndLeadsOn() throws Exception {
        MainActivity main = launch(new Intent());
        prefs.edit().putBoolean("autosend", false).commit(); // turned off in the settings
        main.findViewById(R.id.main_start).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.editEmail)).setText("ann@example.com");
        dialog.findViewById(R.id.radioButtonFemale).performClick();
        dialog.findViewById(R.id.DialogButtonOK).performClick(); // age left empty: optional, no message
        StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(SettingsActivityV2.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("30", prefs.getString("Age", null));
        assertEquals("female", prefs.getString("Gender", null));
        assertTrue(prefs.getBoolean("autosend", false));
        assertTrue(prefs.getString("sl9", "").matches("[0-9]{9}"));
        assertTrue(prefs.getBoolean("ann@example.com", false));

        // with an age stored the start goes straight on
        main.findViewById(R.id.main_start).performClick();
        assertEquals(SettingsActivityV2.class.getName(), nextStarted().getComponent().getClassName());

        // a second install with the same e-mail is asked for its cloud id
        String id = prefs.getString("sl9", "");
        prefs.edit().clear().commit();
        main.findViewById(R.id.main_start).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.editAge)).setText("35");
        ((EditText) dialog.findViewById(R.id.editEmail)).setText("ann@example.com");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.DialogButtonOK).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog cloudId = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(cloudId).getView()).setText(id);
        cloudId.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivityV2.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(id, prefs.getString("sl9", null));
    }

    @Test
    public void historyShowsThisInstallsResultsAndShares() throws Exception {
        MainActivity main = launch(new Intent());
        post("/maps/locatestress?guid=" + Global.GUID + "&strpackage=" + Global.strpackage + "&name=Ann",
                "{\"HEART_RATE\":\"71\",\"REL_INDEX\":\"61\",\"PROGRAM_TYPE\":\"general_measure\"}");
        main.findViewById(R.id.main_history).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, nextStarted()).setup().get();
        TextView text = history.findViewById(R.id.html_text_history);
        StandIn.waitFor(() -> text.getText().toString().contains("heart rate 71, relaxation 61"));

        history.findViewById(R.id.share_result_btn).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("relaxation 61"));
    }

    @Test
    public void contestRankingShowsPlacesAndShares() throws Exception {
        MainActivity main = launch(new Intent());
        post("/maps/contestresult?guid=other&strpackage=" + Global.strpackage + "&name=Zed", "{\"REL_INDEX\":\"90\"}");
        post("/maps/contestresult?guid=" + Global.GUID + "&strpackage=" + Global.strpackage + "&name=Ann",
                "{\"REL_INDEX\":\"40\"}");
        main.findViewById(R.id.main_contest).performClick();
        ContestActivity contest = Robolectric.buildActivity(ContestActivity.class, nextStarted()).setup().get();
        TextView text = contest.findViewById(R.id.html_text);
        StandIn.waitFor(() -> text.getText().toString().contains("Ann: relaxation 40 (you)"));
        assertTrue(text.getText().toString().indexOf("Zed: relaxation 90") < text.getText().toString().indexOf("Ann"));

        contest.findViewById(R.id.share_result_btn).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Ann: relaxation 40"));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        launch(new Intent()).findViewById(R.id.main_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup().get();
        assertEquals("StressLocator", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.34", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void buyAndRateOpenTheirPages() {
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        shadowOf(app).grantPermissions(new MainActivity().getPermissions());
        MainActivity main = launch(new Intent());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zalvadex.stresslocator", store.getDataString());

        main.findViewById(R.id.main_buy).performClick();
        Intent shop = nextStarted();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.stress-locator.com/shop?strpackage=com.zalvadex.stresslocator", shop.getDataString());
    }
}
