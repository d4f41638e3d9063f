package com.calrovel.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager service for audio cache operations.
 *
 * cacheMaps: Maps cache keys to cache instances, ensuring that there is one instance
 * only of a cache per key.
 *
 * downloadFile: Starts a download and notifies listeners about the status change
 * with a broadcast intent and callback.
 *
 * FileDownloader: Downloads a URL to a file by the given path.
 * Notifies listeners about progress and completion.
 *
 * startSaver: Saves (or updates) an external cache in the background.
 * Notifies listeners about completion.
 * AudioCacheSaver: Does the actual writing out a cache to a file.
 *
 * loadFile: Loads an external cache in the background.
 * Notifies listeners about completion.
 * AudioCacheLoader: Does the actual reading in a cache from a file.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /// Cache for audio file paths (one map for each persistent file)
    AudioCacheMap cache;
    /// Name of the current persistent file
    String currentFileName = "";
    /// File name for a pending load operation till a pending save operation completes
    private String deferredFilename = "";
    /// Currently loading file name
    private String loadingFilename;
    /// Currently saving name of persistent cache
    private String savingFilename;
    /// Set of URLs marked as being currently downloaded
    private Set<String> pendingUrls;
    /// Receiver for handling downloads
    private FileDownloaderReceiver downloaderReceiver;
    /// Receiver for handling file save requests
    private AudioCacheSaverReceiver saverReceiver;
    /// Receiver for handling file load requests
    private AudioCacheLoaderReceiver loaderReceiver;
    /// Receiver for auxiliary update operations
    private AudioCacheUpdaterReceiver updaterReceiver;
    /// Manager to send broadcast intents to related receivers
    LocalBroadcastManager localBroadcastManager;
    /// Internal call back for cache value changes
    private AudioCacheController.StatusListener cacheListener;
    /// Time stamp of last change in the current cache
    private long lastChangeTime;
    /// Time stamp of last saving of the current cache
    private long lastSaveTime;
    /// Number of downloads in progress
    private int downloadCount;
    /// External listener for status changes
    private AudioCacheController.StatusListener statusListener;
    /// Map of caches for persistent storage, used to reuse values from a reloaded cache without overwriting earlier downloads
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Callback reporting the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            // Delete results from the cache map are forwarded as DELETED or ERROR broadcasts.
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService() {
        super();

        // Every cache the service creates uses the same capacity and delete callback.
        cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        // Set own internal status listener
        cacheListener = new AudioCacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                // On change of status
                lastChangeTime = System.currentTimeMillis();

                // Broadcast notification
                Intent intent = new Intent();
                intent.setAction("com.calrovel.dev.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.calrovel.dev.extra.STATUS", status.name());
                intent.putExtra("com.calrovel.dev.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);

                // Notify external listener
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Puts a notification to the front and counts one more download in progress.
     *
     * @param initialNotification An OS notification.
     */
    private void startForegroundNotification(Notification initialNotification) {
        // Each call counts one more running download. A repeated startForeground with the same id
        // replaces the shown notification.
        ++downloadCount;
        startForeground(R.id.audio_download_notification, initialNotification);
    }

    /**
     * Add a cache (internal function to ensure one instance per key)
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored; a null cache removes the entry for the key.
        if (key != null && key.length() > 0) {
            // Lazy creation of static map of caches
            if (cacheMaps == null) {
                // ConcurrentHashMap accepts no null keys or values; the checks around put and
                // remove keep nulls out.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Saves in the application preferences that the cache was not found.
     *
     * @param context A context to get preferences from.
     * @param filename A persistent filename for the cache.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // One flag per file name is stored in the "AudioCacheService" preferences, e.g.
            // filename "songs" sets "notfound_songs" to true. apply() writes asynchronously.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save a cache to a file in the background.
     *
     * @param filename The key and name of the file where the cache is persisted.
     * @param map The cache to save.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Only one save per file name runs at a time; a request for the name already being saved
        // is dropped. Null or empty names and a null map are ignored.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            // The saver intent carries only the file name, so the map is registered under that
            // name for the saver to find with getCache.
            registerCache(filename, map);
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.calrovel.dev.extra.FILENAME", filename);
            savingFilename = filename;
            // Started as a foreground service; on Android O and later the started service must
            // call startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Find a cache (internal function to ensure one instance per key)
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;

        if (key != null && key.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(key);
        }

        return cache;
    }

    /**
     * If there is a change in the cache, save it in the background.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * True if there has been at least one change since the last saving.
     *
     * @return True if the current cache is different than the saved cache.
     */
    private boolean hasUnsavedChanges() {
        // Both stamps are System.currentTimeMillis values. A change at 1000 and a save at 1000
        // counts as saved; a change at 1001 does not.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates a base notification builder or retrieves an existing one.
     *
     * @return A notification builder, initialized with default values.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Values set for one notification, such as
        // progress, stay on the builder for later builds unless they are set again.
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Add URL to the set of current downloads.
     * @param url The source URL of the download.
     */
    private void addPendingUrl(String url) {
        // pendingUrls is created lazily and set back to null when it becomes empty; isPendingUrl
        // treats null as empty.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Start AudioCacheSaver
     *
     * Asynchronously saves the current cache (from RAM) by a file name to persistent store
     *
     * @param filename The key and name of the file where the cache is persisted.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Update the progress of a new or an existing item in the current cache.
     * @param key Location of the original audio file; unique key
     * @param progress Progress value
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Updates the progress and status of a new or an existing item in the current cache.
     * @param key Location of the original audio file; unique key
     * @param progress Progress value
     * @param status Item status to set
     */
    public final void setItemStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Updates the status of a new or an existing item in the current cache.
     * @param key Location of the original audio file; unique key
     * @param status Item status to set
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Broadcasts that an item has successfully been added to the cache
     *
     * @param fromUri Location of the original audio file. This is the unique key in the cache table.
     * @param toPath Location of the file downloaded to be played back.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calrovel.dev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrovel.dev.extra.FROM_URI", fromUri);
        intent.putExtra("com.calrovel.dev.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a requested item is already in the cache
     *
     * @param fromUri Location of the original audio file. This is the unique key in the cache table.
     * @param toPath Location of the cached file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calrovel.dev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrovel.dev.extra.FROM_URI", fromUri);
        intent.putExtra("com.calrovel.dev.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch cache: use or create the cache registered for a key.
     * If no cache is registered for the key, a new one is created and loading is started.
     * @param key Filename for identifying the cache in app data storage (unique).
     * @param merge Merge the current cache into the one associated with the key.
     */
    final void switchCache(String key, boolean merge) {
        AudioCacheMap existing = getCache(key);

        if (existing == null) {
            // The new cache is registered before loading starts, so getCache finds this instance
            // while the load runs.
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cache.statusListener = cacheListener;
            registerCache(key, cache);
            loadFile(key);
        } else {
            // Set the listeners on the registered cache and use it instead of the current one
            existing.deleteListener = deleteCallback;
            existing.statusListener = cacheListener;
            // Skipped when both references are the same instance, which would merge a cache into
            // itself.
            if (merge && cache != null && existing != cache) {
                existing.merge(cache);
            }
            cache = existing;
        }
        // currentFileName changes in both branches. Downloads already running still carry the
        // previous name, and their results are then routed through AudioCacheUpdater.
        currentFileName = key;
    }

    /**
     * Starts a background task to download an audio file and saves it to the location specified for the audio file manager.
     *
     * If the file with this URL already exists and overwrite is false, nothing will be downloaded.
     *
     * @param fromUrl The source URL to download the file.
     * @param overwrite If true, downloads the file even if it already exists locally.
     * @param autoplay If true, plays the audio file after completion.
     * @param autoplayIntent The pending intent to play the file.
     * @return True if the file is already cached, already being downloaded or the download was started, otherwise false.
     * True doesn't mean the file will be downloaded, only that the process has started.
     */
    public final boolean downloadFile(final String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Nothing to do if a download from this URL is already running
        if (isPendingUrl(fromUrl)) {
            return true;
        }
        if (cache != null
                && fromUrl != null && fromUrl.length() > 0
                ) {
            if (!overwrite && cache.isCached(fromUrl)) {
                String cachedPath = cache.getPath(fromUrl);
                // A cached entry whose file no longer exists on disk is downloaded again.
                if (new File(cachedPath).exists()) {
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                    // Download request satisfied
                    broadcastAlreadyInCache(fromUrl, cachedPath);
                    return true;
                }
            }
            // With storage unavailable nothing is changed and false is returned.
            if (StorageCheck.isAvailable()) {
                cache.setStatus(fromUrl, CacheItem.Status.QUEUED);

                // Ensure that the destination directory exists
                new File(cache.getDirectory()).mkdirs();

                // The path is stored in the cache first and then read back for the downloader, so
                // the downloader gets exactly what the cache holds for the URL.
                final String tempPath = cache.newItemPath(fromUrl);

                // Store the download location for the item
                cache.setPath(fromUrl, tempPath);

                // Start downloading
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.calrovel.dev.extra.FROM_URI", fromUrl);
                downloaderIntent.putExtra("com.calrovel.dev.extra.TO_PATH", cache.getPath(fromUrl));
                downloaderIntent.putExtra("com.calrovel.dev.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.calrovel.dev.extra.AUTOPLAY", autoplay);
                // Records which persistent file was current when the download started;
                // FileDownloaderReceiver compares it with currentFileName to route the result.
                downloaderIntent.putExtra("com.calrovel.dev.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.calrovel.dev.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.calrovel.dev.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.calrovel.dev.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.calrovel.dev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground notification and the download count are raised before the
                // downloader starts. Every started download must later be matched by exactly one
                // counted end event.
                startForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build()
                );
                startService(downloaderIntent);
                // Adding the URL to pendingUrls makes repeated requests for it return true right
                // away until the download ends.
                addPendingUrl(fromUrl);
                return true;
            }
        }

        return false;
    }

    /**
     * Directory of the cache folder.
     *
     * @return Path of the cache directory, or an empty string if there is no cache.
     */
    public final String getCacheDirectory() {
        String dir = "";

        if (cache != null) {
            dir = cache.getDirectory();
        }
        return dir;
    }

    /**
     * Load a cache from a file in the background.
     * @param filename The key and name of the file where the cache is persisted.
     */
    final void loadFile(String filename) {
        // A load of the file already being loaded is ignored. Starting a load also clears it as
        // the deferred file, so it is not started a second time after a save.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.calrovel.dev.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(deferredFilename)) {
                deferredFilename = "";
            }
        }
    }

    /**
     * Broadcasts that an item has successfully been deleted from the cache
     *
     * @param fromUri Location of the original audio file. This is the unique key in the cache table.
     * @param toPath Location of the file downloaded to be played back.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calrovel.dev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrovel.dev.extra.FROM_URI", fromUri);
        intent.putExtra("com.calrovel.dev.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set whether an item has been downloaded
     *
     * @param key Location of the original audio file; unique key
     * @param downloaded True if the item has already been downloaded
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Broadcast that an error has occurred
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calrovel.dev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrovel.dev.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error has occurred on a file
     */
    final void broadcastErrorMessage(String errorKey, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.calrovel.dev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrovel.dev.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.calrovel.dev.extra.FILE", errorKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Check if URL has a pending download.
     * @param fromUrl The source URL of the download to verify.
     * @return True if a download from this URL is already running, otherwise false.
     */
    final boolean isPendingUrl(String fromUrl) {
        return
                pendingUrls != null
                        && fromUrl != null
                        && pendingUrls.contains(fromUrl);
    }

    /**
     * Starts a background task to download an audio file and saves it to the location specified for the audio file manager.
     *
     * If the file with this URL already exists, nothing will be downloaded.
     *
     * @param fromUrl The source URL to download the file.
     * @return True if the file is already cached, already being downloaded or the download was started, otherwise false.
     * True doesn't mean the file will be downloaded, only that the process has started.
     */
    public final boolean downloadFile(final String fromUrl) {
        return downloadFile(fromUrl, false, false, null);
    }

    /**
     * Deletes an audio file from the current cache.
     *
     * An existing file will be physically deleted in the background.
     * The cache item will be changed to a status of being ready. A broadcast occurs with status on the result.
     *
     * @param fromUrl The source URL of the file.
     * @return True if the prerequisites were met to start deleting, otherwise false.
     * False is returned if storage is unavailable or the item is not cached.
     * True doesn't mean the file will be deleted, only that the process has started.
     */
    public final boolean deleteFile(final String fromUrl) {
        if (cache != null
                && fromUrl != null && fromUrl.length() > 0
                && StorageCheck.isAvailable()
                && cache.isCached(fromUrl)
                ) {
            final String path = cache.getPath(fromUrl);
            // An empty stored path still returns true, without touching the item.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // No file on disk: the item is reset at once, without a DELETED broadcast.
                if (!file.exists()) {
                    cache.setDownloaded(fromUrl, false);
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                } else {
                    // There is a physical file to delete first
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean isDeleted) {
                            if (isDeleted) {
                                cache.setDownloaded(fromUrl, false);
                                cache.setStatus(fromUrl, CacheItem.Status.READY);
                                broadcastDeleted(fromUrl, path);
                            } else {
                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * CacheItem object with values specific to a cached audio file (query)
     *
     * @param key Location of the original audio file; unique key
     * @return Cached item by key
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.createEmpty();
        }
    }

    /**
     * Query method for checking if a URL has an entry in the cache.
     *
     * @param key Location of the original audio file; unique key
     * @return True if the cache has an internal entry for the item.
     */
    public final boolean isItemTracked(String key) {
        if (cache != null) {
            return cache.hasEntry(key);
        }
        return false;
    }

    /**
     * Query method for checking if a URL has a local file added to the cache.
     *
     * @param key Location of the original audio file; unique key
     * @return True if the cache reports the item as cached.
     */
    public final boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Path of audio file
     *
     * @param key Location of the original audio file; unique key
     * @return Full local path of the item, or an empty string if there is no cache.
     */
    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Filename of audio file
     *
     * @param key Location of the original audio file; unique key
     * @return Filename of the item, or an empty string if there is no cache.
     */
    public final String getItemFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Broadcast on successfully loaded file
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrovel.dev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrovel.dev.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast on cancelled load or save
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrovel.dev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrovel.dev.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void setStatusListener(AudioCacheController.StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel id "audio_cache" must match the id used in getNotificationBuilder. Low
            // importance with lights and vibration off keeps progress updates silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replace a missing or default cache with a properly initialized one
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // The status listener is attached here rather than in the constructor, where the first
        // cache was created without it.
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            // Create and register receiver on downloader actions
            IntentFilter filter = new IntentFilter("com.calrovel.dev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calrovel.dev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calrovel.dev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calrovel.dev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calrovel.dev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Create and register receiver on cache save actions
            IntentFilter filter = new IntentFilter("com.calrovel.dev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calrovel.dev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calrovel.dev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
            }
            // No save is in flight for a freshly registered receiver.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            // Create and register receiver on cache load actions
            IntentFilter filter = new IntentFilter("com.calrovel.dev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calrovel.dev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calrovel.dev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calrovel.dev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
            }
            // No load is in flight for a freshly registered receiver.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            // Create and register receiver on cache update actions
            IntentFilter filter = new IntentFilter("com.calrovel.dev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calrovel.dev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calrovel.dev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must start while cache is still set, because startSaver needs the map. The
        // receivers are already unregistered, so the result of this save is not reported back to
        // this instance.
        saveCurrentIfChanged();
        if (cache != null) {
            // Detaching the listeners keeps the registered instance, which can outlive the service
            // in the static map, from calling back into it.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String action = intent.getAction();

        if (action.equals("com.calrovel.dev.AudioCache.action.START")) {
            // No implementation
        } else if (action.equals("com.calrovel.dev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");
            // A missing or empty file name falls back to the current persistent file.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0
                    ) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only if something changed since the last
            // completed save.
            if (!intent.getBooleanExtra("com.calrovel.dev.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.calrovel.dev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0
                    ) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.calrovel.dev.AudioCache.action.SET_ITEM")) {
            // No implementation
        } else if (action.equals("com.calrovel.dev.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.calrovel.dev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calrovel.dev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calrovel.dev.extra.AUTOPLAY", false);
            PendingIntent pendingIntentData = intent.getParcelableExtra("com.calrovel.dev.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, pendingIntentData);
        } else if (action.equals("com.calrovel.dev.AudioCache.action.DELETE")) {
            // Delete locally cached audio file and cache entry
            String fromUri = intent.getStringExtra("com.calrovel.dev.extra.FROM_URI");
            deleteFile(fromUri);
        } else {
            // No implementation
        }

        // Stop when killed, and don't restart
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Local receiver to get pushed status updates from the cache saver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calrovel.dev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");

                // Saver events are matched against the one save in flight, and events for other
                // names are ignored. Setting lastSaveTime makes hasUnsavedChanges false until the
                // next status change.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast notification
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.calrovel.dev.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.calrovel.dev.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFilename = "";

                    // A load deferred during a save starts once the save ends, whether it was
                    // saved, cancelled or failed.
                    if (deferredFilename != null && deferredFilename.length() > 0) {
                        loadFile(deferredFilename);
                        deferredFilename = "";
                    }
                }
            } else if ("com.calrovel.dev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (deferredFilename != null && deferredFilename.length() > 0) {
                        loadFile(deferredFilename);
                        deferredFilename = "";
                    }
                }
            } else if ("com.calrovel.dev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (deferredFilename != null && deferredFilename.length() > 0) {
                        loadFile(deferredFilename);
                        deferredFilename = "";
                    }
                }
            } else {
                // No implementation
            }
        }
    }

    /**
     * Local receiver to get pushed status updates from the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.calrovel.dev.extra.AUDIO_CACHE_FILENAME");
            // A download belongs to the cache that was current when it started. It is handled here
            // directly when that persistent file is still current, or when the current cache
            // happens to track the same URL; otherwise the outcome is forwarded to
            // AudioCacheUpdater below.
            boolean cacheStillOpen = filename != null && filename.equals(currentFileName);

            // Handle status that service is starting to download from URL
            if ("com.calrovel.dev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Register downloading item
                String fromUri = intent.getStringExtra("com.calrovel.dev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStillOpen || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.calrovel.dev.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUri);

                        // Broadcast notification
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.calrovel.dev.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.calrovel.dev.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.calrovel.dev.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            // Handle that the file is downloaded
            if ("com.calrovel.dev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calrovel.dev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean markDownloaded = false;

                    if (cacheStillOpen || cache.hasEntry(fromUri)) {
                        // Mark the item in the current cache as downloaded
                        String toPath = intent.getStringExtra("com.calrovel.dev.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.calrovel.dev.extra.AUTOPLAY", false)) {
                            PendingIntent intentPlay = intent.getParcelableExtra("com.calrovel.dev.extra.AUTOPLAY_INTENT");
                            if (intentPlay != null) {
                                try {
                                    intentPlay.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Only downloads counted by this service instance decrement downloadCount.
                        // These are the ones still pending here, or any download for the current
                        // file.
                        markDownloaded = cacheStillOpen || isPendingUrl(fromUri);
                        // Remove from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            // An empty set is dropped so the field is null whenever nothing is
                            // pending.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Broadcast downloaded
                        broadcastDownloaded(fromUri, toPath);

                        // downloadCount is incremented once per started download in
                        // startForegroundNotification and decremented once per finished, cancelled
                        // or failed one. The foreground notification is removed, and a pending
                        // save is started, only when the last one ends. Clamping at zero keeps
                        // unmatched end events from driving the count negative.
                        if (markDownloaded) {
                            --downloadCount;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download was started for a persistent file that is no longer current, so
                    // AudioCacheUpdater is asked to mark the item downloaded in that file. This
                    // runs even if the block above also updated the current cache because it
                    // tracks the same URL.
                    if (!cacheStillOpen) {
                        // Set downloaded in the persistent cache the download was started for,
                        // since that is not the current cache

                        String toPath = intent.getStringExtra("com.calrovel.dev.extra.TO_PATH");

                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent intentUpdate =
                                    new Intent("com.calrovel.dev.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied first,
                                // including AUTOPLAY and AUTOPLAY_INTENT, so
                                // AudioCacheUpdaterReceiver can start playback once the update is
                                // saved. The explicit puts that follow then override any extras
                                // with the same names.
                                intentUpdate.putExtras(intent.getExtras());
                            }
                            intentUpdate.putExtra("com.calrovel.dev.extra.AUDIO_CACHE_FILENAME", filename);
                            intentUpdate.putExtra("com.calrovel.dev.extra.KEY", fromUri);
                            intentUpdate.putExtra("com.calrovel.dev.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
            }

            // Handle that the download is in progress in the service
            if ("com.calrovel.dev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calrovel.dev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (cacheStillOpen || cache.hasEntry(fromUri))) {
                    long bytesRead = intent.getLongExtra("com.calrovel.dev.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.calrovel.dev.extra.TOTAL_BYTES", 0);
                    String path = "";
                    String filePath = intent.getStringExtra("com.calrovel.dev.extra.TO_PATH");
                    if (filePath != null) {
                        path = filePath;
                        // Only the last path segment is shown, e.g. "/files/audio/a1.mp3" gives
                        // "a1.mp3". A backslash is looked for only when there is no slash.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            path = path.substring(pos + 1);
                        }
                    }
                    Notification notification =
                    getNotificationBuilder()
                                    .setContentText(path)
                                    .setProgress((int) totalSize, (int) bytesRead, false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.calrovel.dev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calrovel.dev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (cacheStillOpen || cache.hasEntry(fromUri))) {

                    // The item is marked cancelled for any tracked URL, counted here or not.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Same counting rule as for DOWNLOADED: only a download counted here releases
                    // the pending URL and the foreground count.
                    boolean markReady = cacheStillOpen || isPendingUrl(fromUri);

                    if (markReady) {
                        // Remove from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.calrovel.dev.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calrovel.dev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (cacheStillOpen || cache.hasEntry(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String text = intent.getStringExtra("com.calrovel.dev.extra.ERROR_MESSAGE");

                    // A non-empty error text is sent in the FILE extra; otherwise a plain error
                    // broadcast without a message is sent.
                    if (text != null && text.length() > 0) {
                        // Broadcast the error message
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.calrovel.dev.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.calrovel.dev.extra.FILE", text);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        // Just broadcast that there is an error
                        broadcastError();
                    }

                    // Same counting rule as for DOWNLOADED and CANCELLED.
                    boolean markReady = cacheStillOpen || isPendingUrl(fromUri);

                    if (markReady) {
                        // Remove from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calrovel.dev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete load: the loaded file's cache takes in the current cache
                    // and becomes the current one. The file is then deleted, marked not found and
                    // removed from the registry, so its items now live only under currentFileName.
                    if (intent.getBooleanExtra("com.calrovel.dev.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        AudioCacheService service = AudioCacheService.this;
                        // A file cannot be merged into itself, so the current file name is skipped
                        // and nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFileName)) {
                            AudioCacheMap loaded = AudioCacheService.getCache(filename);
                            if (loaded != null) {
                                if (loaded != null) {
                                    loaded.deleteListener = service.deleteCallback;
                                    loaded.statusListener = service.cacheListener;
                                    if (loaded != service.cache && service.cache != null) {
                                        loaded.merge(service.cache);
                                    }
                                    service.cache = loaded;
                                    // The merged instance is registered under the current file
                                    // name, not the loaded one, so getCache(currentFileName)
                                    // returns it from now on.
                                    registerCache(service.currentFileName, service.cache);
                                }
                                File file = service.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Asynchronous deletion using the callback
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean isDeleted) {
                                            if (isDeleted) {
                                                service.broadcastDeleted("", path);
                                            } else {
                                                service.broadcastErrorMessage("", service.getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                }
                                // Recording the file as not found happens whether or not the
                                // asynchronous delete succeeds.
                                AudioCacheService.markNotFound(service, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // The merge counts as a change, so the merged cache is saved by the
                            // next save-if-changed.
                            service.lastChangeTime = System.currentTimeMillis();
                            service.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The current in-memory cache is merged into the registered instance for
                        // this name, so items added while the load was running are kept.
                        switchCache(filename, true);
                        if (filename.equals(deferredFilename)) {
                            deferredFilename = "";
                        }

                        // Marking a change makes the merged cache eligible for the next
                        // save-if-changed.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clearing the in-flight name lets the same file be loaded again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.calrovel.dev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");

                // Only the load currently in flight is reported; events for other file names are
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.calrovel.dev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");
                // For merge loads, a missing file is only recorded in preferences; no error is
                // broadcast and loadingFilename stays as it is.
                if (intent.getBooleanExtra("com.calrovel.dev.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.calrovel.dev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calrovel.dev.extra.FILENAME");
                // Errors of merge loads are not broadcast.
                if (!intent.getBooleanExtra("com.calrovel.dev.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else {
                // No implementation
            }
        }
    }

    /**
     * Receiver for updates of a persistent cache that is not the current one
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calrovel.dev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calrovel.dev.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.calrovel.dev.extra.PATH");
                    if (intent.getBooleanExtra("com.calrovel.dev.extra.AUTOPLAY", false)) {
                        PendingIntent intentPlay = intent.getParcelableExtra("com.calrovel.dev.extra.AUTOPLAY_INTENT");
                        if (intentPlay != null) {
                            try {
                                intentPlay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A key that is not pending here was not counted by this instance, so only the
                    // broadcast is sent and downloadCount stays unchanged.
                    boolean markDownloaded = isPendingUrl(key);
                    if (markDownloaded) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Broadcast downloaded
                        broadcastDownloaded(key, path);

                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.calrovel.dev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calrovel.dev.extra.KEY");
                if (key != null && key.length() > 0 &&
                        isPendingUrl(key)) {
                    // Remove from the pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.calrovel.dev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calrovel.dev.extra.KEY");
                if (key != null && key.length() > 0 && isPendingUrl(key)) {
                    // Remove from the pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else {
                // No implementation
            }
        }
    }
}
