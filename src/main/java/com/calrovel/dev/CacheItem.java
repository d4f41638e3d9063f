package com.calrovel.dev;

import java.io.Serializable;

/**
 * Values of a cached audio file: its local path, download progress and status.
 */
public class CacheItem implements Serializable {
    /**
     * Kept apart from the downloaded flag. AudioCacheMap.merge goes by downloaded only.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /// Local path of the downloaded file
    public String path = "";
    /// Download progress
    public int progress;
    public Status status = Status.READY;
    /// True if the file has been downloaded
    public boolean downloaded;

    /**
     * Returns a new item each time, so changing one never affects the map or other callers.
     */
    static CacheItem createEmpty() {
        return new CacheItem();
    }
}
