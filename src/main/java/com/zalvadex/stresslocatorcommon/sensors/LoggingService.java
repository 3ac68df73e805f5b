/*
 * An Android Service whose onBind returns null, so a client that binds to it receives no interface
 * to call.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class LoggingService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
