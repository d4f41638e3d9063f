package com.calrovel.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android system for the tests: records local broadcasts, runs the services that the code
 * starts, and serves files over HTTP on loopback.
 */
final class Host {
    /// Number of requests the server has answered
    static final AtomicInteger hits = new AtomicInteger();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the broadcast manager of an earlier test, which holds that test's application and receivers.
     */
    static void reset() {
        // LocalBroadcastManager keeps a static instance; without clearing it, a new test's
        // receivers would register on the old application's manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Records the local broadcasts of the actions.
     */
    static List<Intent> record(String... actions) {
        // Copy-on-write, so await can iterate while broadcasts are being added.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match as well; intents without categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Idles the main looper until a broadcast of the action has arrived.
     *
     * @return The first broadcast of the action.
     */
    static Intent await(List<Intent> received, String action) throws InterruptedException {
        // Polls for up to 10 s every 10 ms: idling runs queued main-thread work, and sleeping lets
        // work on other threads go on.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // The first match is returned, so earlier broadcasts of the same action must be
                // cleared by the caller.
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        throw new AssertionError("No broadcast " + action);
    }

    /**
     * Builds and starts, as Android would, the next service of the type that the code started,
     * passing over the others.
     */
    static <T extends Service> T runNext(Class<T> type) {
        // Each intent taken from the queue is gone, whether it matches or not, so skipped services
        // can't be run later.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                // create before startCommand, in the order Android uses.
                return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError("Not started: " + type.getSimpleName());
    }

    /**
     * The bytes served for a path.
     */
    static byte[] audio(String path) {
        // For "/song.mp3" that is 19 bytes repeated 2000 times, 38,000 bytes in all.
        return ("audio of " + path + "\n").repeat(2000).getBytes();
    }

    /**
     * Starts a server on a loopback port: a path ending in .html is served as text/html,
     * any other as audio/mpeg with the bytes of audio(path).
     *
     * @return The base URL of the server.
     */
    static String serve() throws IOException {
        // Port 0 takes any free port; binding to loopback keeps the server off the network.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counts every request, so a test can show that a cached URL made none.
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : audio(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent ahead of the body, so the client knows the full size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Binds the audio cache service as a client would.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheService bindCacheService() {
        Service service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cast holds only while onBind returns a ServiceBinder.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
    }
}
