/*
 * Tests UserTool.registerEmail against the server StandIn starts in setUp. register() stores the
 * address under "Email", sets the flag kept under the address itself to false, calls registerEmail
 * and runs the looper until Outcome records which callback fired. The first test reads three
 * replies: a new address (ok, a nine-digit sl9 code and the flag set), the same address again
 * (existing plus that code), and a stopped server, where no callback runs and only a log line
 * shows the attempt ended. The second test edits the account in MultiUsersSettingActivity to an
 * address the server already knows and checks that entering the cloud id restores the code and
 * flag.
 */
package com.zalvadex.stresslocator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.common.MultiUsersSettingActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserToolTest {
    private Activity activity;
    private SharedPreferences prefs;

    /** Records which outcome registerEmail reported. */
    private static class Outcome implements IPostAction {
        /**
         * Stays null until a callback runs; the stopped-server case asserts that it is still null
         * afterwards.
         */
        String result;
        public void ok() { result = "ok"; }
        public void timeOut(IPostAction postAction) { result = "timeout"; }
        public void existingEmail(String sl9) { result = "existing " + sl9; }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private String register(String email) throws Exception {
        // With the flag reset each time, the second registration of the same address is answered
        // "existing" by the server's record, not by anything kept on the device.
        prefs.edit().putString("Email", email).putBoolean(email, false).commit();
        Outcome outcome = new Outcome();
        UserTool.registerEmail(activity, outcome);
        StandIn.waitFor(() -> outcome.result != null);
        return outcome.result;
    }

    @Test
    public void registrationRepliesAreParsedAndNoContactDoesNothing() throws Exception {
        // A fresh address must come back ok, store a nine-digit sl9 code and set its flag to true.
        assertEquals("ok", register("dora@example.com"));
        String code = prefs.getString("sl9", "");
        assertTrue(code.matches("[0-9]{9}"));
        assertTrue(prefs.getBoolean("dora@example.com", false));
        assertEquals("existing " + code, register("dora@example.com"));

        StandIn.stop();
        // Clearing the log first means only lines written by this third call can end the wait
        // below.
        ShadowLog.clear();
        prefs.edit().putString("Email", "eve@example.com").commit();
        Outcome outcome = new Outcome();
        UserTool.registerEmail(activity, outcome);
        // With the server stopped, registerEmail calls no callback, so a log line under STLOC-INFO
        // with this prefix is the only sign the attempt has finished.
        StandIn.waitFor(() -> ShadowLog.getLogsForTag("STLOC-INFO").stream().anyMatch(l -> l.msg.startsWith("xxxxx")));
        assertNull(outcome.result);
        // The failed attempt must neither mark the new address as registered nor overwrite the sl9
        // code from the earlier registration.
        assertEquals(false, prefs.getBoolean("eve@example.com", false));
        assertEquals(code, prefs.getString("sl9", ""));
    }

    @Test
    public void editingToAKnownEmailStoresTheVerifiedCloudId() throws Exception {
        assertEquals("ok", register("finn@example.com"));
        String code = prefs.getString("sl9", "");
        // Removes the device's own record of finn's registration (flag off, another address, sl9
        // "-") so only the server still knows it.
        prefs.edit().putBoolean("finn@example.com", false).putString("Email", "other@example.com").putString("sl9", "-").commit();

        SLSettingsModel.getInstance(prefs);
        MultiUsersSettingActivity users = Robolectric.buildActivity(MultiUsersSettingActivity.class).setup().get();
        users.findViewById(R.id.buttonEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editEmail)).setText("finn@example.com");
        dialog.findViewById(R.id.DialogButtonOK).performClick();
        // The cloud id prompt appears only after the server replies that the address is known, so
        // the test waits for it.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog cloudId = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(cloudId).getView()).setText(code);
        cloudId.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the code and the address flag must be back as before the reset.
        assertEquals(code, prefs.getString("sl9", null));
        assertTrue(prefs.getBoolean("finn@example.com", false));
    }
}
