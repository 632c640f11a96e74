/*
 * Test harness that acts as the Android side for the app's services under Robolectric. The
 * constructor clears statics left by earlier tests, counts the AsyncTasks it sends to a real
 * thread pool and registers one receiver for the app's broadcasts. start delivers a start intent
 * through a ServiceController, and run loops over the main looper, newly started services,
 * self-stopped services and worker threads until a pass finds nothing to do. serve adds a local
 * HTTP server whose responses tests can predict with body.
 */
package com.velnovex.HaschakSistersSongsOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android system's part under Robolectric: starts each service that the app starts,
 * destroys each that stops itself, runs the main looper, background tasks and worker threads,
 * and records the broadcasts that the app sends through LocalBroadcastManager and the
 * notifications it posts.
 */
class AndroidHost {
    static final String PREFIX = "com.velnovex.HaschakSistersSongsOffline.";
    static final String PLAYLIST = PREFIX + "Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.";
    /**
     * A broadcast whose action is missing here is not recorded.
     */
    static final String[] BROADCASTS = {
        "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
        "AudioCache.broadcast.DELETED", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ERROR",
        "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.CANCELLED",
        "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR",
        "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.PROGRESS",
        "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
        "AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR",
        "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.CANCELLED", "AudioCacheSaver.broadcast.ERROR",
        "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.ERROR",
        "Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_LOADED",
        "Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        "Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        "Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_SAVED",
        "Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.ERROR",
    };

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each notification as "title text progress/max"; the linked set keeps first-seen order and
     * records repeats once.
     */
    final Set<String> notifications = new LinkedHashSet<>();
    /**
     * One controller per service class, as Android keeps one instance of a started service.
     */
    final Map<Class<?>, ServiceController<?>> running = new LinkedHashMap<>();
    /**
     * The startId of the last intent each class got; a stopSelf with that id stops the service in
     * run.
     */
    private final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    private final Set<Class<?>> stoppedBySelf = new LinkedHashSet<>();
    /**
     * Worker threads of destroyed IntentServices: destroy quits their looper, but an intent in
     * progress runs on, so run waits for them.
     */
    private final List<Thread> stoppingWorkers = new ArrayList<>();
    /**
     * AsyncTasks still running; run treats the host as busy while any are.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * Shared by all services and only ever incremented.
     */
    private int startId;
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Synchronized because the server's pool threads add to it.
     */
    final List<String> accepts = Collections.synchronizedList(new ArrayList<>());

    /**
     * Serves on 127.0.0.1 3 MB of audio/mpeg for each path, text/html for a path ending in .html
     * and 404 for one that starts with /missing; under /slow/ the rest waits after 1000 bytes
     * until release is counted down. The Accept headers go into accepts.
     */
    String serve() throws IOException {
        // Port 0 lets the system pick a free port, read back for the returned base URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Checked first, so a /missing path gets 404 with no body and nothing else.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final byte[] body = body(path);
            // A .html path gives a type that download can be told to refuse.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is announced, so getContentLength reports 3145728.
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            try {
                if (path.startsWith("/slow/")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    // The timeout keeps a test that never counts down from holding the handler
                    // thread forever.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(body, 1000, body.length - 1000);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static byte[] body(final String path) {
        // Filled by cycling the path's characters, so /a.mp3 repeats every 6 bytes and a
        // downloaded file can be compared with body(path).
        final byte[] body = new byte[3 * 1024 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) path.charAt(i % path.length());
        }
        return body;
    }

    AndroidHost() throws Exception {
        // Android sets java.io.tmpdir to the app's cache directory when it starts the app.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Each test is a new process: the app's and the support library's statics start empty.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("caches"), AudioService.class.getDeclaredField("playlist")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Also clears the playlist manager's current playlist through its own setter.
        Audioplayer_1597045132_e972eab445_PlaylistManager.setCurrentPlaylist(null);
        // Each AsyncTask runs on the real pool and is counted until it ends; its result is then
        // posted to the main looper, which run idles.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        final IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(PREFIX + action);
        }
        // The app's broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter listing
        // all its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
                // Checked on each broadcast too, so a notification removed before run's next pass
                // is still recorded.
                recordNotifications();
            }
        }, filter);
    }

    /**
     * Delivers the intent to the running instance of its service, or to a new one.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(final Intent intent) throws Exception {
        // The service class comes from the intent's component, so only explicit intents can be
        // started.
        final Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null) {
            // create runs onCreate once, on first start only.
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // ShadowService marks stopSelf() and IntentService's stopSelf(startId) alike: a mark that
        // comes with no new startId is stopSelf(), which stops the service whatever is queued.
        final ShadowService shadow = shadowOf(controller.get());
        // Cleared before each start so a mark left by an earlier start is not read as coming from
        // this one.
        final Field selfStopped = ShadowService.class.getDeclaredField("selfStopped");
        selfStopped.setAccessible(true);
        selfStopped.set(shadow, false);
        final int stopSelfId = shadow.getStopSelfId();
        // Flags 0 and the next startId, as the system would pass.
        controller.withIntent(intent).startCommand(0, ++startId);
        lastStartIds.put(type, startId);
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
            stoppedBySelf.add(type);
        }
        return controller.get();
    }

    /**
     * Runs everything until nothing is left, for at most 30 seconds.
     */
    void run() throws Exception {
        final Looper main = Looper.getMainLooper();
        // Passes every 5 ms for at most 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Runs what the main looper has queued, such as posted task results and local
            // broadcasts.
            shadowOf(main).idle();
            boolean busy = backgroundTasks.get() > 0;
            Intent next;
            // Intents the app gave to startService or startForegroundService, delivered in order;
            // a pass that starts any stays busy.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
                busy = true;
            }
            for (Iterator<Map.Entry<Class<?>, ServiceController<?>>> i = running.entrySet().iterator(); i.hasNext(); ) {
                final Map.Entry<Class<?>, ServiceController<?>> entry = i.next();
                final Service service = entry.getValue().get();
                // IntentService calls stopSelf(startId) after each intent, which matches the last
                // startId only when no newer intent is queued.
                if (stoppedBySelf.remove(entry.getKey()) || shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    if (service instanceof IntentService) {
                        // The worker looper is read before destroy so its thread can still be
                        // watched after it.
                        final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                        looper.setAccessible(true);
                        stoppingWorkers.add(((Looper) looper.get(service)).getThread());
                    }
                    // destroy runs onDestroy, which in the cache services sets cancelled for the
                    // intent in progress.
                    entry.getValue().destroy();
                    i.remove();
                    busy = true;
                } else if (service instanceof IntentService) {
                    busy = true;
                }
            }
            for (Thread worker : stoppingWorkers) {
                busy |= worker.isAlive();
            }
            recordNotifications();
            // Ends only after a pass that started, stopped and waited on nothing, with the main
            // looper idle.
            if (!busy && shadowOf(main).isIdle()) {
                return;
            }
        }
        throw new AssertionError("still running after 30 seconds: " + running.keySet());
    }

    private void recordNotifications() {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Missing extras show as null and 0, so the saver's icon-only notification reads "null
            // null 0/0".
            notifications.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
    }

    /**
     * The actions of the broadcasts so far, without the package prefix.
     */
    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Every recorded action begins with PREFIX, since the filter only takes those.
            actions.add(intent.getAction().substring(PREFIX.length()));
        }
        return actions;
    }

    Intent last(final String action) {
        // Newest first, so the latest broadcast of that action wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PREFIX + action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError(action + " not among " + actions());
    }
}
