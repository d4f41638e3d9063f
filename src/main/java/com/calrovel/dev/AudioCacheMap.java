package com.calrovel.dev;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache of audio files, with one item for each source URL.
 *
 * It holds at most its capacity of items: past that, the least recently used item is dropped
 * and its downloaded file deleted, with the result reported to the delete listener.
 * AudioCacheSaver stores the map as it is (Serializable); the listeners are not stored.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    /// Placeholder for a cache that is not set up yet
    static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    /**
     * Listener for the result of deleting the file of a dropped item.
     */
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Maximum number of items. Once the size goes past it, removeEldestEntry drops the least
     * recently used item.
     */
    private final int capacity;
    /**
     * Both listeners are transient, so a map read back from a file has none until they are set
     * again.
     */
    transient AudioCacheController.StatusListener statusListener;
    transient DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        // Access order (true) makes get and put move an item to the end, so the eldest entry is
        // the least recently used one.
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Checked after every put. With capacity 3, adding a fourth item drops the eldest.
        if (size() <= capacity) {
            return false;
        }
        CacheItem item = eldest.getValue();
        // Only a downloaded item has a file to delete. The entry itself is removed either way.
        if (item.downloaded) {
            boolean deleted = new File(item.path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(eldest.getKey(), item.path, deleted);
            }
        }
        return true;
    }

    /**
     * @return The item of the key, added if there is none.
     */
    private CacheItem obtain(String key) {
        // get counts as an access too, so it moves the item to the most recent place.
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding can push the map over capacity and drop the least recently used item.
            put(key, item);
        }
        return item;
    }

    synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        obtain(key).progress = progress;
        // The lock is held across both steps, so no other thread sees the new progress together
        // with the old status.
        setStatus(key, status);
    }

    /**
     * Sets the status of an item and tells the status listener when it changes.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Setting the same status again sends no notification.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * @return The item of the key, or an empty item if there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = get(key);
        // The empty item is not stored, so changes made to it never reach the map.
        return item != null ? item : CacheItem.createEmpty();
    }

    synchronized boolean hasEntry(String key) {
        return containsKey(key);
    }

    /**
     * @return True if the item has been downloaded.
     */
    synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * @return The folder of the downloaded files, on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * @return A new file path in the cache folder for the URL, ending in the URL's file name.
     */
    String newItemPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // The UUID keeps paths unique when two URLs end in the same file name, as in
        // ".../AudioCache/<uuid>_song.mp3". A URL with no path segment gets the UUID alone.
        return new File(getDirectory(), UUID.randomUUID() + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * Takes over the items of another cache, except that an item downloaded here
     * is not replaced by one that is not.
     */
    synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
            CacheItem item = get(entry.getKey());
            // Another item replaces one that is missing or not downloaded, and any item when its
            // own is downloaded. The same CacheItem objects are put in, so both maps then share
            // them, and put may drop the eldest entry.
            if (item == null || !item.downloaded || entry.getValue().downloaded) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }
}
