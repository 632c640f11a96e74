/*
 * Saves the registered audio cache of a file name on the IntentService worker thread.
 * onStartCommand puts the service in the foreground before queuing each request, and
 * onHandleIntent writes the map through write unless onDestroy has set cancelled, then broadcasts
 * the result with the file name. AudioCacheUpdater calls write and startForeground too, and
 * AudioCacheLoader.read parses what write produces.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Started in the foreground by AudioCacheService: writes AudioCacheService.getCache(filename) to
 * the app's file of that name and broadcasts SAVED, ERROR or, when stopped mid-run, CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    static private final String EXTRA_FILENAME = "com.velnovex.HaschakSistersSongsOffline.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Before super queues the intent, so the notification is up as soon as the start command
        // arrives.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        try {
            // Checked before writing, so a request handled after onDestroy writes nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // When nothing is registered under that name, write gets null and the result is
                // ERROR.
                write(this, filename, AudioCacheService.getCache(filename));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.velnovex.HaschakSistersSongsOffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Services started with startForegroundService go into the foreground at once with this.
     */
    static void startForeground(final Service service) {
        final Notification notification = new NotificationCompat.Builder(service, AudioCacheService.NOTIFY_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // AudioCacheUpdater uses the same id, so the two share one notification slot.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    /**
     * Writes the cache to the app's file of that name as a JSON array of its entries, least
     * recently used first.
     */
    static void write(final Context context, final String filename, final AudioCacheMap cache) throws IOException, JSONException {
        final JSONArray entries = new JSONArray();
        // items() is a copy taken under the map's lock, so the JSON is built without holding it.
        for (CacheItem item : cache.items()) {
            entries.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("size", item.size));
        }
        // MODE_PRIVATE replaces any earlier content; the JSON text has no line breaks, so read
        // gets it all with one readLine.
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
