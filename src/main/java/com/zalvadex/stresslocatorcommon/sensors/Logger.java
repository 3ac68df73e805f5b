/*
 * Static logging helpers: every method, whatever its level name, writes at info level through
 * Log.i with the tag STLOC-, and the exception overload logs only the exception's message.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorcommon.utils.Log;

public class Logger {

    public static void logInfo(String msg) {
        Log.i("STLOC-", msg );
    }

    public static void logWarning(String msg) {
        Log.i("STLOC-", msg );
    }

    public static void logSevere(String msg) {
        Log.i("STLOC-", msg );
    }

    public static void logDebug(String msg) {
        Log.i("STLOC-", msg );
    }

    public static void logSevere(Exception e) {
        Log.i("STLOC-", e.getMessage() );
    }
}
