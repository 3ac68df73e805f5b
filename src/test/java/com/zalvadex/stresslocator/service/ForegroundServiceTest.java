/*
 * Drives ForegroundService through Robolectric with the same intents its own notification
 * produces. A startforeground start puts the service in the foreground under id 101, with a
 * content intent that opens SettingsActivityV2 and a first action titled Exit. The Exit action's
 * saved pending intent carries the stopforeground action, and feeding it back as the next start
 * command must leave the foreground and stop the service. A final direct call with a null intent
 * checks that the service still returns START_STICKY, the case of a restart by the system.
 */
package com.zalvadex.stresslocator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.zalvadex.stresslocator.view.activity.common.SettingsActivityV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private static final String ACTION = "com.truiton.foregroundservice.action.";

    @Test
    public void startShowsNotificationWhoseExitStopsTheService() {
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class,
                new Intent(ACTION + "startforeground")).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(101, service.getLastForegroundNotificationId());
        assertEquals(SettingsActivityV2.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Exit", notification.actions[0].title.toString());
        Intent exit = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ACTION + "stopforeground", exit.getAction());

        // withIntent swaps the intent used by the next startCommand, so the service receives
        // exactly the intent its Exit button would send.
        controller.withIntent(exit).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());

        // the system restarts a sticky service with no intent
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 3));
    }
}
