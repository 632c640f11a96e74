/*
 * Loads a saved audio cache on the IntentService worker thread. onHandleIntent rebuilds the map of
 * the requested file through read and hands it to AudioCacheService.putCache unless onDestroy has
 * set cancelled meanwhile. It then sends one result broadcast carrying the file name and the
 * request's merge-and-delete flag.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velnovex.HaschakSistersSongsOffline.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService.putCache and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or, when stopped mid-run, CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    static private final String EXTRA_FILENAME = "com.velnovex.HaschakSistersSongsOffline.extra.FILENAME";
    static private final String EXTRA_MERGE_AND_DELETE = "com.velnovex.HaschakSistersSongsOffline.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            final AudioCacheMap cache = read(this, filename);
            // Checked after read, so a map read while the service was being stopped is dropped
            // instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Passed through unchanged, false when the request had none, so the receiver sees what the
        // request asked for.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the app's cache file of that name, written by AudioCacheSaver.write: a JSON array of
     * the entries, least recently used first.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        final JSONArray entries;
        try {
            entries = new JSONArray(reader.readLine());
        } finally {
            reader.close();
        }
        // A fresh map of the service's size with no delete callback, so files of entries trimmed
        // here are deleted without anyone being told.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.getJSONObject(i);
            final CacheItem item = new CacheItem(entry.getString("uri"));
            item.path = entry.getString("path");
            // An unknown status name makes valueOf throw IllegalArgumentException, which
            // onHandleIntent reports as ERROR.
            item.status = Status.valueOf(entry.getString("status"));
            item.pinned = entry.getBoolean("pinned");
            item.size = entry.getInt("size");
            // Each put makes the entry the most recently used, so putting in file order rebuilds
            // the saved order; past the map's size, trim drops the earliest unpinned entries.
            cache.put(item);
        }
        return cache;
    }
}
