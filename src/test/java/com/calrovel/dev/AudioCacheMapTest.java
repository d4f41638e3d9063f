/*
 * Checks the cache map directly, with no service: eviction past capacity in least-recently-used
 * order, and the rule that merge does not replace a downloaded item with one that is not.
 */
package com.calrovel.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache's rules: eviction of the least recently used item past capacity, and merging.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pastCapacityLeastRecentlyUsedItemIsDroppedAndItsFileDeleted() throws Exception {
        List<String> reports = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reports.add(key + " " + deleted));
        File a = folder.newFile("a.mp3"), b = folder.newFile("b.mp3");
        map.setPath("a", a.getPath());
        map.setDownloaded("a", true);
        map.setPath("b", b.getPath());
        map.setDownloaded("b", true);
        // Reading "a" makes it the most recently used, so "b" is now the eldest entry.
        map.getItem("a");

        // Adding a third key makes the size 3, over the capacity of 2, so "b" is dropped, its file
        // deleted and "b true" reported.
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertFalse(map.hasEntry("b"));
        assertFalse(b.exists());
        assertEquals(List.of("b true"), reports);
        assertTrue(map.isCached("a"));
        assertTrue(a.exists());
    }

    @Test
    public void mergeTakesOtherItemsButKeepsDownloads() {
        AudioCacheMap map = new AudioCacheMap(10, null), other = new AudioCacheMap(10, null);
        map.setDownloaded("kept", true);
        map.setStatus("replaced", CacheItem.Status.ERROR);
        other.setStatus("kept", CacheItem.Status.ERROR);
        other.setDownloaded("replaced", true);
        other.setStatus("new", CacheItem.Status.QUEUED);

        map.merge(other);

        assertTrue(map.isCached("kept"));
        // The other map's "kept" item is not downloaded, so the map keeps its own item, whose
        // status was never set and is still READY.
        assertEquals(CacheItem.Status.READY, map.getItem("kept").status);
        assertTrue(map.isCached("replaced"));
        assertEquals(CacheItem.Status.QUEUED, map.getItem("new").status);
    }
}
