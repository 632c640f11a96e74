package com.velnovex.HaschakSistersSongsOffline;

import android.webkit.URLUtil;

import com.velnovex.HaschakSistersSongsOffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The entries of the audio cache by URI, least recently used first. It keeps at most its size of
 * entries: past it the least recently used entry that is not pinned goes, and its file with it.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String fromURI, String toPath, boolean success);
    }

    static public final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int size, final DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The folder of the cached files. A map has no Context, so this is java.io.tmpdir, which
     * Android sets to the app's cache directory when it starts the app.
     */
    public String getDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    public synchronized boolean hasEntry(final String fromURI) {
        return items.containsKey(fromURI);
    }

    /**
     * The entry itself, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(final String fromURI) {
        final CacheItem item = items.get(fromURI);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized String getPath(final String fromURI) {
        return getItem(fromURI).path;
    }

    public String getFilename(final String fromURI) {
        return new File(getPath(fromURI)).getName();
    }

    public synchronized void setPath(final String fromURI, final String path) {
        entry(fromURI).path = path;
    }

    /**
     * A file is cached when its entry is pinned and has a path.
     */
    public synchronized boolean isFileCached(final String fromURI) {
        final CacheItem item = items.get(fromURI);
        return item != null && item.pinned && item.path.length() > 0;
    }

    /**
     * The path of a new file in getDirectory() named after the URI, numbered where another
     * entry has that path already.
     */
    public synchronized String createFilename(final String fromURI) {
        final String name = URLUtil.guessFileName(fromURI, null, null);
        String path = new File(getDirectory(), name).getPath();
        for (int i = 1; isTaken(path, fromURI); i++) {
            path = new File(getDirectory(), i + "-" + name).getPath();
        }
        return path;
    }

    private boolean isTaken(final String path, final String fromURI) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path) && !item.uri.equals(fromURI)) {
                return true;
            }
        }
        return false;
    }

    public void setStatus(final String fromURI, final Status status) {
        synchronized (this) {
            entry(fromURI).status = status;
        }
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromURI, status);
        }
    }

    public synchronized void setPinned(final String fromURI, final boolean pinned) {
        entry(fromURI).pinned = pinned;
    }

    public void setItemStatusWithSize(final String fromURI, final int contentLength, final Status status) {
        setCacheSize(fromURI, contentLength);
        setStatus(fromURI, status);
    }

    public synchronized void setCacheSize(final String fromURI, final int contentLength) {
        entry(fromURI).size = contentLength;
    }

    /**
     * Takes over the other map's entries; where both have a URI, the other map's entry wins.
     */
    public void mergeFrom(final AudioCacheMap other) {
        for (CacheItem item : other.items()) {
            put(item);
        }
    }

    /**
     * The entries, least recently used first.
     */
    synchronized List<CacheItem> items() {
        return new ArrayList<>(items.values());
    }

    synchronized void put(final CacheItem item) {
        items.put(item.uri, item);
        trim(item.uri);
    }

    private CacheItem entry(final String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem(fromURI);
            put(item);
        }
        return item;
    }

    /**
     * Drops the least recently used unpinned entries other than the one just used while there
     * are more than size, deleting their files in the background.
     */
    private void trim(final String keep) {
        for (CacheItem item : new ArrayList<>(items.values())) {
            if (items.size() <= size) {
                break;
            }
            if (!item.pinned && !item.uri.equals(keep)) {
                items.remove(item.uri);
                final String fromURI = item.uri;
                final String toPath = item.path;
                if (toPath.length() > 0 && new File(toPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(final boolean success) {
                            final DeleteCallback callback = deleteCallback;
                            if (callback != null) {
                                callback.onDelete(fromURI, toPath, success);
                            }
                        }
                    }).execute(toPath);
                }
            }
        }
    }
}
