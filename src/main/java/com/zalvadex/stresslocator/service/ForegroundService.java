/*
 * Keeps the app running as a sticky foreground service whose behavior is chosen by the action of
 * each start intent. The start-foreground action builds an ongoing notification that opens the
 * settings screen with its parent back stack and offers an Exit button, then promotes the service
 * to the foreground. The Exit button sends the stop-foreground action back to this same service,
 * which removes the notification and stops the service. Other actions are only logged, and a null
 * intent or null action is ignored.
 */
package com.zalvadex.stresslocator.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.MainActivity;
import com.zalvadex.stresslocator.view.activity.common.SettingsActivityV2;

public class ForegroundService extends Service {
    private static final String LOG_TAG = "ForegroundService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Static, so it is shared by all instances and replaced on every start-foreground command; it
     * stays null until the first one arrives.
     */
    public static TaskStackBuilder stackBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the sticky service brings no intent.
        if (intent == null || intent.getAction() == null) {
            // Returning START_STICKY here as well asks the system to recreate the service if it is
            // killed again.
            return Service.START_STICKY;
        }
        if (intent.getAction().equals("com.truiton.foregroundservice.action.startforeground")) {
            Log.i(LOG_TAG, "Received Start Foreground Intent ");

            // Tapping the notification opens SettingsActivityV2 on top of its declared parent
            // activities, so Back returns through those parents.
            Intent resultIntent = new Intent(this, SettingsActivityV2.class);
            stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(SettingsActivityV2.class);
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with the
            // new ones.
            PendingIntent resultPendingIntent =stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("com.truiton.foregroundservice.action.main");
            notificationIntent.setFlags(269516800);
            PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Intent mainIntent = new Intent(this, MainActivity.class);
            PendingIntent.getActivity(this, 2,
                    mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent previousIntent = new Intent(this, ForegroundService.class);
            previousIntent.setAction("com.truiton.foregroundservice.action.prev");
            PendingIntent.getService(this, 0,
                    previousIntent, 0);

            Intent playIntent = new Intent(this, ForegroundService.class);
            playIntent.setAction("com.truiton.foregroundservice.action.play");
            PendingIntent.getService(this, 0,
                    playIntent, 0);

            // This intent comes back to onStartCommand with the stopforeground action; its
            // distinct action keeps it from matching the other service PendingIntents that also
            // use request code 0.
            Intent stopIntent = new Intent(this, ForegroundService.class);
            stopIntent.setAction("com.truiton.foregroundservice.action.stopforeground");
            PendingIntent pstopIntent = PendingIntent.getService(this, 0,
                    stopIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.sl_icon_pro);

            // setOngoing stops the user from swiping the notification away, so it stays until the
            // service removes it.
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Title - "+getResources().getString(R.string.app_name))
                    .setTicker("Ticker - "+getResources().getString(R.string.app_name))
                    .setContentText("Cont - "+getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.sl_icon_pro)
                    .setLargeIcon(
                            Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(resultPendingIntent)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_lock_power_off, "Exit", pstopIntent)
                    .build();
            // Id 101 identifies the notification; starting again with the same id replaces it
            // rather than adding a second one.
            startForeground(101,
                    notification);
        } else if (intent.getAction().equals("com.truiton.foregroundservice.action.prev")) {
            Log.i(LOG_TAG, "Clicked Previous");
        } else if (intent.getAction().equals("com.truiton.foregroundservice.action.play")) {
            Log.i(LOG_TAG, "Clicked Play");
        } else if (intent.getAction().equals("com.truiton.foregroundservice.action.next")) {
            Log.i(LOG_TAG, "Clicked Next");
        } else if (intent.getAction().equals(
                "com.truiton.foregroundservice.action.stopforeground")) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // Removes the notification first, then ends the service; without stopSelf the sticky
            // service would keep running in the background.
            stopForeground(true);
            stopSelf();
        } else {
            // Includes the action text so that unknown actions can be traced in the log.
            Log.i(LOG_TAG, "Else - "+intent.getAction());
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");
    }
}
