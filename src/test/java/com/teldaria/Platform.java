package com.teldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.network.UserService;
import com.teldaria.util.ApiConstants;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * Test helper: the platform server stand-in on a free loopback port with the app pointed at it,
 * a wait that runs the main looper while Volley answers on its own threads, and a login through
 * the app's own UserService.
 */
public final class Platform {
    public static PlatformServer server;
    private static final List<HttpServer> others = new ArrayList<>();
    /** A reply of success with no items (no vehicles, alarms or records), which the stand-in answers with 404. */
    public static final String NO_ITEMS = "{\"State\":0,\"Item\":[]}";

    /** Starts a fresh server from the seed and points the app's server address at it. */
    public static String start() throws Exception {
        stop();
        server = PlatformServer.start(0, "stubs/server/seed.json");
        String url = "http://127.0.0.1:" + server.port() + "/";
        TeldariaApplicaiton.getInstance().serverUrl = url;
        ApiConstants.cmdUrl = url + "Web/Fence";
        return url;
    }

    public static void stop() {
        for (HttpServer other : others) other.stop(0);
        others.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until the condition holds and the app's request queue holds no request
     * that is not answered (replies are read on Volley's threads before the screen shows them);
     * fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            int[] open = {0};
            TeldariaApplicaiton.getInstance().getRequestQueue().cancelAll(r -> ++open[0] < 0);
            if (open[0] == 0 && condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts a second loopback server that answers every request with the json, as the platform
     * could where the stand-in answers otherwise (success with no items); returns its address.
     * {@link #stop} stops it.
     */
    public static String answering(String json) throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", x -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        other.start();
        others.add(other);
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    /** Runs the main looper until every request of the app is answered. */
    public static void settle() {
        waitFor(() -> true);
    }

    /** Runs a request of the app's network classes and returns its reply: success or error. */
    public static PathMap call(java.util.function.Consumer<ResponseCallback> request) {
        final AtomicReference<PathMap> reply = new AtomicReference<>();
        request.accept(new ResponseCallback() {
            @Override
            public void onSuccess(PathMap data) {
                reply.set(data);
            }

            @Override
            public void onError(PathMap err) {
                reply.set(err);
            }
        });
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    /** Posts to the server's tracker stand-in (Device/Report, Device/Alarm) as a device does; it must answer State 0. */
    public static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, new PathMap(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("State"));
    }

    /** Logs in as a seed account (password 123456) as the login screen does, saving the session. */
    public static PathMap login(String name) {
        PathMap params = new PathMap();
        params.put("Name", name);
        params.put("Pass", "123456");
        return call(cb -> new UserService().login(params, cb, "test"));
    }
}
