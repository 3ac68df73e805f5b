package com.zalvadex.stresslocator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.utils.UserTool;

import java.io.File;
import java.util.concurrent.Callable;

import server.ResultsServer;

/**
 * Test helper: the results-server stand-in on a free port of this machine, with the app's server
 * settings pointed at it, and a wait that runs the main looper until a condition holds.
 */
public class StandIn {
    private static HttpServer server;

    public static synchronized String start() throws Exception {
        if (server == null) {
            server = ResultsServer.start(0, new File("stubs/server/register_private.key"));
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Global.domain = base;
        UserTool.registerUrl = base + "/maps/register?ver=1";
        return base;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
