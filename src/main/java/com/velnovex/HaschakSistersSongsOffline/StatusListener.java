package com.velnovex.HaschakSistersSongsOffline;

import com.velnovex.HaschakSistersSongsOffline.CacheItem.Status;

/**
 * Told of every status that is set on an entry of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fromURI, Status status);
}
