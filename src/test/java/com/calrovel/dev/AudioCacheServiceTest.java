/*
 * Tests downloads, cache queries and deletion through a bound AudioCacheService against a local
 * HTTP server. Work is started with onStartCommand as Android would, and the FileDownloader it
 * starts is run by runNext. Each test waits for the service's local broadcasts, recorded in setUp,
 * then checks the item's status, the file on disk, the foreground state and which service was
 * started next.
 */
package com.calrovel.dev;

import static com.calrovel.dev.Host.app;
import static com.calrovel.dev.Host.await;
import static com.calrovel.dev.Host.record;
import static com.calrovel.dev.Host.runNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads, the cache's answers and deletion through AudioCacheService, started and bound as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are prefixes for the service's actions and broadcasts; a full name is the prefix plus
     * a word such as DOWNLOAD or DOWNLOADED.
     */
    static final String ACTION = "com.calrovel.dev.AudioCache.action.";
    static final String BROADCAST = "com.calrovel.dev.AudioCache.broadcast.";
    static final String FROM_URI = "com.calrovel.dev.extra.FROM_URI";
    static final String TO_PATH = "com.calrovel.dev.extra.TO_PATH";

    private String server;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Downloads are refused unless external storage reports mounted, as the last check of the
        // HTML test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = Host.serve();
        received = record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE");
    }

    static Intent intent(String action, String fromUri) {
        return new Intent(ACTION + action).putExtra(FROM_URI, fromUri);
    }

    /**
     * Asks the service to download the URL and runs the downloader that it starts.
     *
     * @return The broadcast that ended the download.
     */
    static Intent download(AudioCacheService service, String url, List<Intent> received, String end) throws Exception {
        service.onStartCommand(intent("DOWNLOAD", url), 0, 2);
        runNext(FileDownloader.class);
        // Waits among the recorded broadcasts for the one named by end, for example DOWNLOADED or
        // ERROR.
        return await(received, BROADCAST + end);
    }

    @Test
    public void downloadFetchesIntoCacheAndSavesAfterLastDownload() throws Exception {
        AudioCacheService service = Host.bindCacheService();
        // Switching to j1 and running its loader gives the service a current file, which the saver
        // is later expected to be started for.
        service.switchCache("j1", false);
        runNext(AudioCacheLoader.class);
        String url = server + "/song.mp3";
        // The pending intent stands for playback; its "play" broadcast is how the test sees that
        // autoplay fired.
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(intent("DOWNLOAD", url).putExtra("com.calrovel.dev.extra.AUTOPLAY", true)
                .putExtra("com.calrovel.dev.extra.AUTOPLAY_INTENT", play), 0, 2);
        // While the download is pending the service is expected to stay in the foreground, leaving
        // it only after the last download ends.
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext(FileDownloader.class);
        await(received, BROADCAST + "DOWNLOADING");
        Intent downloaded = await(received, BROADCAST + "DOWNLOADED");

        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        String path = downloaded.getStringExtra(TO_PATH);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        // The file's bytes must equal what the server serves for the path, which shows the copy is
        // complete.
        assertArrayEquals(Host.audio("/song.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isItemCached(url));
        assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // After the last download the service is expected to start AudioCacheSaver for the current
        // file, j1.
        Intent saver = shadowOf(app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("j1", saver.getStringExtra("com.calrovel.dev.extra.FILENAME"));
    }

    @Test
    public void downloadOfHtmlEndsInErrorAndUnmountedStorageRefuses() throws Exception {
        AudioCacheService service = Host.bindCacheService();
        String url = server + "/page.html";

        // An HTML page is expected to be rejected, ending in ERROR rather than DOWNLOADED.
        download(service, url, received, "ERROR");

        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isItemCached(url));
        // FileDownloader deletes the target file on any IOException, so no partial page remains at
        // the item's path.
        assertFalse(new File(service.getItemPath(url)).exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, downloadFile refuses and returns false.
        assertFalse(service.downloadFile(server + "/other.mp3"));
    }

    @Test
    public void downloadOfCachedUrlFetchesNothing() throws Exception {
        AudioCacheService service = Host.bindCacheService();
        String url = server + "/cached.mp3";
        String path = download(service, url, received, "DOWNLOADED").getStringExtra(TO_PATH);
        // This is the server's request count before the second request, and it must not change.
        int hits = Host.hits.get();

        service.onStartCommand(intent("DOWNLOAD", url), 0, 3);

        assertEquals(path, await(received, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // A request for a URL already cached is expected to answer ALREADY_IN_CACHE with the
        // stored path and leave the status READY, without starting any service.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertEquals(hits, Host.hits.get());
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = Host.bindCacheService();
        String url = server + "/delete.mp3", stuck = server + "/stuck.mp3";
        String path = download(service, url, received, "DOWNLOADED").getStringExtra(TO_PATH);
        // Clearing drops the first download's broadcasts, so the next await cannot match one of
        // them.
        received.clear();
        String stuckPath = download(service, stuck, received, "DOWNLOADED").getStringExtra(TO_PATH);

        service.onStartCommand(intent("DELETE", url), 0, 4);

        assertEquals(path, await(received, BROADCAST + "DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        // Once deleted the item is no longer cached, and a second delete returns false.
        assertFalse(service.deleteFile(url));
        // A non-empty folder in place of the file can't be deleted
        new File(stuckPath).delete();
        // A folder with content at the path makes File.delete fail, so the service is expected to
        // accept the request with true and then report ERROR, with the path in its message.
        new File(stuckPath, "inside").mkdirs();
        assertTrue(service.deleteFile(stuck));
        Intent error = await(received, BROADCAST + "ERROR");
        assertEquals(app().getString(R.string.unable_to_delete_file, stuckPath),
                error.getStringExtra("com.calrovel.dev.extra.ERROR_MESSAGE"));
        assertTrue(service.isItemCached(stuck));
    }

    @Test
    public void boundServiceAnswersForItemsAndReportsStatusChanges() throws Exception {
        AudioCacheService service = Host.bindCacheService();
        List<String> changes = new ArrayList<>();
        service.setStatusListener((key, status) -> changes.add(key + " " + status));
        String url = server + "/item.mp3";

        assertFalse(service.isItemTracked(url));
        service.setItemStatus(url, CacheItem.Status.QUEUED);
        service.setItemProgress(url, 10);
        service.setItemStatus(url, 40, CacheItem.Status.DOWNLOADING);
        service.setItemDownloaded(url, true);

        // Only status changes are reported, and setItemProgress and setItemDownloaded leave the
        // status alone, so just two of the four calls count.
        assertEquals(List.of(url + " QUEUED", url + " DOWNLOADING"), changes);
        await(received, BROADCAST + "STATUS_CHANGE");
        List<String> broadcast = new ArrayList<>();
        for (Intent intent : received) {
            broadcast.add(intent.getStringExtra("com.calrovel.dev.extra.FILE") + " " + intent.getStringExtra("com.calrovel.dev.extra.STATUS"));
        }
        // Each STATUS_CHANGE broadcast carries the same key and status, in the same order, as the
        // listener calls.
        assertEquals(changes, broadcast);
        assertTrue(service.isItemTracked(url));
        assertTrue(service.isItemCached(url));
        // The three-argument setItemStatus also set the progress, replacing the earlier 10 with
        // 40.
        assertEquals(40, service.getItem(url).progress);
        String other = server + "/path/other.mp3";
        assertTrue(service.downloadFile(other));
        assertTrue(service.getItemPath(other).startsWith(service.getCacheDirectory() + "/"));
        // The file name is expected to be a random part, an underscore and the URL's last path
        // segment, so "/path/other.mp3" gives a name ending in "_other.mp3".
        assertTrue(service.getItemFileName(other).endsWith("_other.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(other).status);
    }
}
