package com.calrovel.dev;

/**
 * Controller of the audio cache, implemented by AudioCacheService.
 */
public interface AudioCacheController {
    /**
     * Listener for status changes of cache items.
     */
    interface StatusListener {
        /**
         * Called only when an item's status really changes, with the item's key and its new
         * status.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Sets the external listener for status changes.
     *
     * @param listener The listener, or null for none.
     */
    void setStatusListener(StatusListener listener);
}
