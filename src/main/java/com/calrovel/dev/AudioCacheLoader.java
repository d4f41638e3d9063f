package com.calrovel.dev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Does the actual reading in a cache from a file: the application file is read
 * and the cache is registered for its name, where AudioCacheService takes it from.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache from an application file.
     *
     * @param context The context of the application files.
     * @param filename The name of the file.
     * @return The cache, without listeners.
     * @throws FileNotFoundException If there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The file holds one serialized AudioCacheMap. Its transient listeners come back null.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException e) {
            // A missing class is reported as an IOException, so callers handle it like any other
            // read error.
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");
        String action = "com.calrovel.dev.AudioCacheLoader.broadcast.LOADED";
        // FileNotFoundException is a subclass of IOException, so it is caught first to get its own
        // broadcast.
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.calrovel.dev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.calrovel.dev.AudioCacheLoader.broadcast.ERROR";
        }
        // Sent on success and on failure, and always carries the extras of the starting intent.
        FileDownloader.broadcast(this, action, intent);
    }
}
