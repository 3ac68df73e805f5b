package com.zalvadex.stresslocator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalvadex.stresslocator.control.Global;

import java.io.File;
import java.util.concurrent.Callable;

import server.ResultsServer;

/**
 * Test helper: the results-server stand-in on port 80 of this machine, where stubs/hosts (the
 * JVM's jdk.net.hosts.file) points the app's server names, and a wait that runs the main looper
 * until a condition holds.
 */
public class StandIn {
    private static HttpServer server;

    /** Starts the stand-in if it is not running and gives the app's results server address. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            // Port 80, so server names that the hosts file maps to this machine are reached
            // without an explicit port.
            server = ResultsServer.start(80, new File("stubs/server/register_private.key"));
        }
        return Global.domain;
    }

    /** Stops the stand-in: the app finds its servers down. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            // Cleared so that a later start() binds a fresh server.
            server = null;
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 500);
    }

    /** Runs the main looper until the condition holds, checking it at most the given times, 20 ms apart. */
    public static void waitFor(Callable<Boolean> condition, int checks) throws Exception {
        for (int i = 0; i < checks; i++) {
            // Idling before each check lets callbacks posted to the main thread run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checks are 20 ms apart: the default 500 checks sleep at least 10 s in all.
            Thread.sleep(20);
        }
        // Reached only when every check returned false.
        fail("condition not met in time");
    }
}
