/*
 * Downloads one URL per intent over HTTP to a local file, one intent at a time on the service's
 * worker thread. An existing file is kept unless overwriting is asked for; otherwise the
 * response's status and content type are checked and the body is copied in 16 KiB chunks, with a
 * PROGRESS broadcast after each. The outcome goes out as a local broadcast built from the starting
 * intent, so receivers can tell downloads apart by their extras. onDestroy sets the stopped flag
 * that the copy loop checks.
 */
package com.calrovel.dev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a URL to a file by the given path.
 * Notifies listeners about progress and completion with local broadcasts,
 * each carrying the extras that the download was started with.
 */
public class FileDownloader extends IntentService {
    /// Set when the service is stopped, to end a running download
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends a local broadcast with the extras of the intent that started a service.
     *
     * @param context A context to get the broadcast manager from.
     * @param action The broadcast action.
     * @param extras The intent whose extras are handed on.
     */
    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the starting intent lets a receiver match the broadcast to its
        // request, for example by FROM_URI or TO_PATH.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.calrovel.dev.extra.TO_PATH"));
        // Without OVERWRITE an existing file counts as done: DOWNLOADED is sent at once and
        // nothing is fetched.
        if (!intent.getBooleanExtra("com.calrovel.dev.extra.OVERWRITE", false) && file.exists()) {
            broadcast(this, "com.calrovel.dev.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        broadcast(this, "com.calrovel.dev.FileDownloader.broadcast.DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.calrovel.dev.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.calrovel.dev.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Codes of 400 and above become an IOException, so they take the same ERROR path as a
            // failed connection, and the target file is deleted.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.calrovel.dev.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=UTF-8"
            // is checked as "text/html".
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long bytesRead = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // The loop ends at end of stream, when read returns -1, or as soon as stopped is
                // set.
                for (int count = in.read(buffer); count >= 0 && !stopped; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // A fresh copy per chunk keeps the progress extras out of the original intent,
                    // which is used for the final broadcast.
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.calrovel.dev.extra.PROGRESS_BYTES", bytesRead);
                    progress.putExtra("com.calrovel.dev.extra.TOTAL_BYTES", totalBytes);
                    broadcast(this, "com.calrovel.dev.FileDownloader.broadcast.PROGRESS", progress);
                }
            }
            if (stopped) {
                // A cancelled download leaves a partial file, which is removed before CANCELLED is
                // sent.
                file.delete();
                broadcast(this, "com.calrovel.dev.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                broadcast(this, "com.calrovel.dev.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        } catch (IOException e) {
            file.delete();
            Intent error = new Intent(intent);
            error.putExtra("com.calrovel.dev.extra.ERROR_MESSAGE", e.toString());
            broadcast(this, "com.calrovel.dev.FileDownloader.broadcast.ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before the superclass shuts down, so that the copy loop, which checks it once per
        // chunk, ends a running download.
        stopped = true;
        super.onDestroy();
    }
}
