/*
 * Records a finished download as a DOWNLOADED, pinned entry in the named cache. onHandleIntent
 * takes the registered map if there is one, else reads the file, else starts an empty map. It then
 * updates the entry for the URI with the path from the request and writes the map through
 * AudioCacheSaver.write unless cancelled. Like AudioCacheSaver it runs in the foreground under the
 * shared notification.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velnovex.HaschakSistersSongsOffline.CacheItem.Status;

import java.io.FileNotFoundException;

/**
 * Records a download that ended after AudioCacheService switched to another cache in the cache
 * file it was started under, and broadcasts SAVED with the extras it was given, ERROR or, when
 * stopped mid-run, CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {
    static private final String EXTRA_AUDIO_CACHE_FILENAME = "com.velnovex.HaschakSistersSongsOffline.extra.AUDIO_CACHE_FILENAME";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            // the registered map, else the file, else a new cache
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // Any read error other than a missing file ends as ERROR with nothing updated.
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            // An existing entry is changed in place, so with a registered map the change is live
            // before anything is written.
            final CacheItem item = (cache.hasEntry(fromURI) ? cache.getItem(fromURI) : new CacheItem(fromURI));
            item.path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
            item.status = Status.DOWNLOADED;
            item.pinned = true;
            // Makes the entry the most recently used; trim spares it as the entry just used and,
            // being pinned, on later trims too.
            cache.put(item);
            // Checked only after the map changed, so a registered map keeps the update even when
            // CANCELLED.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, cache);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.velnovex.HaschakSistersSongsOffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get the file name, URI and path.
        broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }
}
