/*
 * Every entry point calls setUp first, which wipes the static service state whenever Robolectric
 * hands out a new application, so nothing carries over between tests. launch and start then call
 * run. run repeats deliver, which turns the starts and stops Robolectric recorded into calls on
 * per-class ServiceControllers. It also drains the AsyncTask executor, idles IntentService worker
 * loopers and applies stopSelf requests, until one round finds nothing to do. serve keeps one
 * local HTTP server for code that fetches URLs.
 */
package com.zalveto.alishw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of Android for the start command and the tests: Robolectric only records the
 * services that the app starts, stops and binds, so this delivers them to the real service classes
 * (one instance per class, destroyed once stopped), runs the main looper and waits for the
 * services' worker threads and AsyncTasks until nothing is left to do. Storage is mounted.
 */
final class Host {
    /**
     * AsyncTasks run here through overrideExecutor, and it has a single thread, so an empty task
     * submitted later finishes only after every task queued before it.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    /**
     * Keyed by the service class name. An entry is removed on stop, so the next start of that
     * class builds and creates a new instance.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * The last start id given to each class name, set to 0 whenever controller builds a new
     * instance.
     */
    private static final Map<String, Integer> START_IDS = new HashMap<>();
    /**
     * Intents of the bindable services, compared with filterEquals, so deliver can tell a recorded
     * bind from a real start.
     */
    private static final Set<Intent.FilterComparison> BINDS = new HashSet<>();
    /**
     * The application the static state belongs to; a different one means a new test.
     */
    private static Context app;
    /**
     * Created on first use and kept for later tests; each path's handler is replaced by the next
     * serve of that path.
     */
    private static HttpServer server;

    /**
     * Resets only once per application, so calling it from every entry point is cheap and keeps
     * one test's services and receivers from leaking into the next.
     */
    private static ShadowApplication setUp() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            SERVICES.clear();
            START_IDS.clear();
            BINDS.clear();
            // A new process each test: no receiver of an earlier test's services is left.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        }
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity as the launcher does, with the given services bindable. */
    @SafeVarargs
    static <A extends Activity> ActivityController<A> launch(Class<A> activity, Class<? extends Service>... bindable) {
        ShadowApplication shadow = setUp();
        // Each bindable class is created here, before the activity exists, and its onBind result
        // is registered, so the activity's bindService connects to the real service instance.
        for (Class<? extends Service> cls : bindable) {
            Intent intent = new Intent(app, cls);
            BINDS.add(new Intent.FilterComparison(intent));
            shadow.setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), controller(intent).get().onBind(intent));
        }
        // setup drives the activity through create, start and resume; run then delivers the
        // services and tasks those callbacks started.
        ActivityController<A> controller = Robolectric.buildActivity(activity).setup();
        run();
        return controller;
    }

    /** Starts a service as the app does, then runs. */
    static void start(Intent intent) {
        setUp();
        app.startService(intent);
        run();
    }

    /**
     * Null when the class was never started or has been stopped since.
     */
    static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = SERVICES.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    /** Records the local broadcasts of these actions. */
    static List<Intent> broadcasts(String... actions) {
        setUp();
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** Serves the body at the path of a server on 127.0.0.1 and gives its URL. */
    static String serve(String path, int status, String type, byte[] body) throws Exception {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The declared length must equal the bytes written, or the exchange does not complete
            // cleanly.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Port 0 lets the system pick a free port, and the URL is built from the port actually bound.
     * removeContext throws IllegalArgumentException when the path has no handler yet, which is
     * ignored, so serving the same path twice replaces the handler.
     */
    static String serve(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Loads the class named in the intent's component, builds it with that intent and calls
     * onCreate once per instance.
     */
    private static ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = SERVICES.get(name);
        if (c == null) {
            Class<? extends Service> cls = ReflectionHelpers.loadClass(Host.class.getClassLoader(), name).asSubclass(Service.class);
            c = Robolectric.buildService(cls, intent).create();
            // -1 marks "no start id given", which run treats as a plain stopSelf() that stops the
            // service at once.
            ReflectionHelpers.setField(shadowOf(c.get()), "stopSelfId", -1);
            SERVICES.put(name, c);
            START_IDS.put(name, 0);
        }
        return c;
    }

    /** Runs the main looper and hands the recorded starts and stops to the services; true if any. */
    static boolean deliver() {
        ShadowApplication shadow = setUp();
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; busy = true) {
            // Robolectric records bindService among the starts: answered in launch, not started.
            if (BINDS.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            // Counts on from the last id recorded for the class name: the first start gets 1, the
            // next 2. The id is computed before controller resets the entry and is written back
            // afterwards.
            int startId = START_IDS.getOrDefault(name, 0) + 1;
            controller(intent).get().onStartCommand(intent, 0, startId);
            START_IDS.put(name, startId);
        }
        // Stops recorded by stopService destroy the instance immediately.
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; busy = true) {
            stop(intent.getComponent().getClassName());
        }
        return busy;
    }

    /** Runs until no intent, message, worker or task is left. */
    static void run() {
        boolean busy = true;
        // A round is busy if it delivered an intent, stopped a service or left main-looper
        // messages. The 500-round cap ends the loop even if work keeps rescheduling itself.
        for (int round = 0; busy && round < 500; round++) {
            busy = deliver();
            try {
                // Waiting on an empty task waits for every AsyncTask queued before it.
                BACKGROUND.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Iterates over a copy of the keys because stop removes entries from SERVICES inside
            // the loop.
            for (String name : new ArrayList<>(SERVICES.keySet())) {
                Service service = SERVICES.get(name).get();
                if (service instanceof IntentService) {
                    // An IntentService handles its intents on its own looper. Idling that looper
                    // runs the queued work here; a looper whose thread has already ended is
                    // skipped.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
                // stopSelf() stops at once; stopSelf(startId) only once it names the last start.
                ShadowService s = shadowOf(service);
                if (s.isStoppedBySelf()) {
                    // Example: after starts 1 and 2, stopSelf(1) is discarded and stopSelf(2)
                    // stops the service. A stop marks the round busy, so the next round delivers
                    // what onDestroy posted.
                    if (s.getStopSelfId() == -1 || s.getStopSelfId() == START_IDS.get(name)) {
                        stop(name);
                        busy = true;
                    } else {
                        // Clearing the request keeps a discarded stopSelf(startId) from being
                        // checked again in later rounds.
                        ReflectionHelpers.setField(s, "selfStopped", false);
                        ReflectionHelpers.setField(s, "stopSelfId", -1);
                    }
                }
            }
            // Work on other threads may have posted to the main looper; another round runs while
            // it has messages.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * Unknown or already stopped names are ignored. destroy runs onDestroy, and START_IDS keeps
     * the last id.
     */
    private static void stop(String name) {
        ServiceController<? extends Service> c = SERVICES.remove(name);
        if (c != null) {
            c.destroy();
        }
    }
}
