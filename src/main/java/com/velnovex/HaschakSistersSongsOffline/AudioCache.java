/*
 * Declares what a bound client can do with the audio cache, every call keyed by the URI a file is
 * downloaded from: look up an entry, its file name and cached path, set its status, size and
 * pinning, start or run a download, delete its file and get the cache folder.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.app.PendingIntent;

import com.velnovex.HaschakSistersSongsOffline.CacheItem.Status;

/**
 * The audio cache as bound clients see it: AudioCacheService implements it and ServiceBinder
 * hands it over.
 */
public interface AudioCache {
    String getFilename(String fromURI);
    CacheItem getItem(String fromURI);
    boolean hasEntry(String fromURI);
    boolean isFileCached(String fromURI);
    String getCachedPath(String fromURI);
    void setItemStatusWithSize(String fromURI, int contentLength, Status status);
    void setPinned(String fromURI, boolean pinned);
    void setStatus(String fromURI, Status status);
    void setCacheSize(String fromURI, int contentLength);
    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean download(String fromURI);
    boolean deleteCachedFile(String fromURI);
    String getCacheDirectory();
}
