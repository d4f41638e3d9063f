/*
 * Marks one item downloaded, with the path from the intent, in the cache of a named file and
 * writes that cache back to the file. It then broadcasts SAVED, or ERROR on any IOException,
 * carrying the starting intent's extras.
 */
package com.calrovel.dev;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Marks an item downloaded in a persistent cache that is no longer the current one, and saves that cache.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.putInForeground(this);
    }

    /**
     * Handles com.calrovel.dev.AudioCacheUpdater.action.SET_DOWNLOADED, the only action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calrovel.dev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calrovel.dev.extra.KEY");
        String action = "com.calrovel.dev.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // Null means no cache is registered under the name, so the file itself is read
            // instead; a missing file throws and the result is ERROR.
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            map.setPath(key, intent.getStringExtra("com.calrovel.dev.extra.PATH"));
            map.setDownloaded(key, true);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            action = "com.calrovel.dev.AudioCacheUpdater.broadcast.ERROR";
        }
        FileDownloader.broadcast(this, action, intent);
    }
}
