/*
 * Tests the saving and loading of caches through a bound AudioCacheService. Each IntentService it
 * starts (loader, saver, downloader, updater) is run explicitly by runNext, so every step happens
 * at a known point. Assertions read files back with AudioCacheLoader.read or query the service,
 * after waiting for local broadcasts recorded in setUp.
 */
package com.calrovel.dev;

import static com.calrovel.dev.AudioCacheServiceTest.BROADCAST;
import static com.calrovel.dev.AudioCacheServiceTest.FROM_URI;
import static com.calrovel.dev.Host.app;
import static com.calrovel.dev.Host.await;
import static com.calrovel.dev.Host.record;
import static com.calrovel.dev.Host.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * Saving, loading, switching, merging and updating caches through AudioCacheService, with each service
 * that it starts built and run in turn as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCachePersistenceTest {
    static final String FILENAME = "com.calrovel.dev.extra.FILENAME";

    private List<Intent> received;
    private AudioCacheService service;

    @Before
    public void setUp() {
        Host.reset();
        // Both the service's own broadcasts and the downloader's DOWNLOADED are recorded; the
        // latter shows that the download has finished before the updater is run.
        received = record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "DOWNLOADED", "com.calrovel.dev.FileDownloader.broadcast.DOWNLOADED");
        service = Host.bindCacheService();
    }

    /**
     * Makes a file that holds a cache of two items, "a" downloaded.
     */
    static void writeCacheFile(String filename) throws Exception {
        // A capacity of 10 keeps both items from eviction.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/a.mp3");
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.ERROR);
        AudioCacheSaver.write(app(), filename, map);
    }

    /**
     * Makes the file the service's current one, running the loader that this starts.
     */
    private void switchTo(String filename) {
        service.switchCache(filename, false);
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void saveWritesCurrentCacheToFile() throws Exception {
        switchTo("j5");
        service.setItemDownloaded("a", true);
        service.setItemStatus("b", CacheItem.Status.ERROR);

        // The request is expected to start AudioCacheSaver, which runNext then runs to write the
        // file.
        service.onStartCommand(new Intent("com.calrovel.dev.AudioCache.action.SAVE_CACHE").putExtra(FILENAME, ""), 0, 2);
        runNext(AudioCacheSaver.class);

        assertEquals("j5", await(received, BROADCAST + "SAVED").getStringExtra(FILENAME));
        AudioCacheMap saved = AudioCacheLoader.read(app(), "j5");
        assertTrue(saved.isCached("a"));
        assertEquals(CacheItem.Status.ERROR, saved.getItem("b").status);
    }

    @Test
    public void loadMergesFileWithChangesMeanwhileOrReportsMissingFile() throws Exception {
        switchTo("j6");
        // No file named j6 exists yet, so the switch is expected to end in ERROR.
        await(received, BROADCAST + "ERROR");
        writeCacheFile("j6");
        // These changes are made in memory before the file is loaded: the file's downloaded "a" is
        // expected to win over the item that is not downloaded, while "c", absent from the file,
        // survives.
        service.setItemDownloaded("a", false);
        service.setItemStatus("c", CacheItem.Status.QUEUED);

        service.onStartCommand(new Intent("com.calrovel.dev.AudioCache.action.LOAD_CACHE"), 0, 2);
        runNext(AudioCacheLoader.class);

        assertEquals("j6", await(received, BROADCAST + "LOADED").getStringExtra(FILENAME));
        assertTrue(service.isItemCached("a"));
        assertEquals("/a.mp3", service.getItemPath("a"));
        assertEquals(CacheItem.Status.ERROR, service.getItem("b").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("c").status);
    }

    @Test
    public void switchUsesRegisteredCacheOrLoadsFile() throws Exception {
        writeCacheFile("j7");
        switchTo("j7");
        await(received, BROADCAST + "LOADED");
        assertTrue(service.isItemCached("a"));

        switchTo("j7other");
        // No file named j7other was written, so its cache is expected to lack "a".
        assertFalse(service.isItemTracked("a"));
        service.setItemStatus("c", CacheItem.Status.QUEUED);
        // Switching back with true is expected to bring back the registered j7 cache with the
        // file's "a", and also "c", which was set on the cache being left.
        service.switchCache("j7", true);

        assertTrue(service.isItemCached("a"));
        assertTrue(service.isItemTracked("c"));
    }

    @Test
    public void mergeAndDeleteTakesOverFileAndDeletesIt() throws Exception {
        writeCacheFile("j8old");
        service.setItemStatus("c", CacheItem.Status.QUEUED);

        // The loader is started directly, not through the service, with MERGE_AND_DELETE set, so
        // the old file's items are expected to join the current cache and the file to be deleted.
        Intent load = new Intent(app(), AudioCacheLoader.class).putExtra(FILENAME, "j8old")
                .putExtra("com.calrovel.dev.extra.MERGE_AND_DELETE", true);
        app().startService(load);
        runNext(AudioCacheLoader.class);

        assertEquals("j8old", await(received, BROADCAST + "LOADED").getStringExtra(FILENAME));
        await(received, BROADCAST + "DELETED");
        assertFalse(app().getFileStreamPath("j8old").exists());
        assertTrue(service.isItemCached("a"));
        assertTrue(service.isItemTracked("c"));
    }

    @Test
    public void downloadEndingAfterSwitchUpdatesItsOwnCacheFile() throws Exception {
        // Downloads need mounted external storage, where the cache folder lies.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = Host.serve() + "/late.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        switchTo("j9");
        service.onStartCommand(new Intent("com.calrovel.dev.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra("com.calrovel.dev.extra.AUTOPLAY", true)
                .putExtra("com.calrovel.dev.extra.AUTOPLAY_INTENT", play), 0, 2);
        // The path is read while j9 is current, because after the switch the item is no longer
        // tracked.
        String path = service.getItemPath(url);
        // Switching before the downloader runs makes the download end after its cache has stopped
        // being current, so AudioCacheUpdater must record it in the j9 file.
        service.switchCache("j9other", false);

        runNext(FileDownloader.class);
        await(received, "com.calrovel.dev.FileDownloader.broadcast.DOWNLOADED");
        runNext(AudioCacheUpdater.class);

        assertEquals(url, await(received, BROADCAST + "DOWNLOADED").getStringExtra(FROM_URI));
        assertFalse(service.isItemTracked(url));
        AudioCacheMap updated = AudioCacheLoader.read(app(), "j9");
        assertTrue(updated.isCached(url));
        assertEquals(path, updated.getPath(url));
        // Autoplay still fires, and the service leaves the foreground once the download is done.
        assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
