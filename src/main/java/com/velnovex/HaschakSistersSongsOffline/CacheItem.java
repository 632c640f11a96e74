package com.velnovex.HaschakSistersSongsOffline;

/**
 * One entry of the audio cache: the URI it was downloaded from, the path of its file, its status,
 * whether its file is pinned in the cache, and its size in bytes.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String uri;
    public String path = "";
    public Status status = Status.READY;
    public boolean pinned;
    public int size;

    CacheItem(final String uri) {
        this.uri = uri;
    }

    /**
     * A new item for no URI, for callers that need one when there is no entry.
     */
    static public CacheItem empty() {
        return new CacheItem("");
    }
}
