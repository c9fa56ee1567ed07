package com.fenmedor.popular.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

import server.ApiServer;

/**
 * Test helper: the server stand-in in-process on a free port, with ApiClient pointed at it.
 * As a rule ({@code @Rule public final TestServer server = new TestServer();}) it runs around each test.
 */
public final class TestServer extends ExternalResource {
    private static HttpServer server;

    public static void start() throws Exception {
        // Port 0 lets the system choose a free port. The relative data path resolves against the
        // process working directory.
        server = ApiServer.start(0, Paths.get("stubs/server/data"));
        ApiClient.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/android/app/";
        ApiClient.iconBaseUrl = ApiClient.baseUrl + "icons/";
    }

    public static void stop() {
        // A delay of 0 closes the server at once. The null check lets stop run even when start
        // failed or was never called.
        if (server != null) server.stop(0);
        server = null;
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Runs the main looper until the condition holds: the app's loads finish on real threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. The condition is checked before each idle, so a condition that
        // already holds returns without touching the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            // Runs tasks posted to the main thread, such as the stub SDKs' delayed callbacks. The
            // sleep then gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
