package com.calrovel.dev;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Does the actual writing out a cache to a file: the cache registered for the file name
 * is written to the application file of that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that was started in the foreground to the front, on the audio cache channel.
     *
     * @param service The service started with startForegroundService.
     */
    static void putInForeground(Service service) {
        // Must run soon after startForegroundService. Every service that calls this uses
        // notification id 1 on the "audio_cache" channel.
        service.startForeground(1,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    /**
     * Writes a cache to an application file.
     *
     * @param context The context of the application files.
     * @param filename The name of the file.
     * @param map The cache to write.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // The map's setters lock on the map, so holding the lock keeps them from changing it
            // while it is serialized.
            synchronized (map) {
                out.writeObject(map);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so the service is in the foreground before any intent is handled.
        putInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");
        String action = "com.calrovel.dev.AudioCacheSaver.broadcast.SAVED";
        try {
            write(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            action = "com.calrovel.dev.AudioCacheSaver.broadcast.ERROR";
        }
        // Reports SAVED or ERROR, with the extras of the starting intent.
        FileDownloader.broadcast(this, action, intent);
    }
}
