/*
 * Tests two AudioCacheMap rules. A map over its capacity drops its least recently used entry,
 * deletes that entry's file and reports the deletion to its listener. Merging copies in the other
 * map's entries, which win on shared keys, without the two maps sharing later changes.
 */
package com.mivorio.dev335074.app381999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mivorio.dev335074.app381999.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheMap's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void pastItsSizeTheLeastUsedEntryGoesWithItsFile() throws Exception {
        // Tasks the map starts run on the test thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> deleted = new ArrayList<>();
        // Capacity two; the listener records each deletion as URI, path and outcome.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        File a = new File(files, "a.wav");
        assertTrue(a.createNewFile());
        map.setFilePath("a", a.getPath());
        map.setComplete("a", true);
        map.setStatus("b", CacheState.QUEUED);
        // Reading an entry counts as a use.
        map.getItem("a");
        // "a" was used last, so "b" goes, with no file to delete.
        map.setStatus("c", CacheState.QUEUED);
        assertFalse(map.isKnown("b"));
        assertTrue(map.isKnown("a"));
        // A third entry again; of a and c, a was used first, so it goes and its file is deleted.
        map.setStatus("d", CacheState.QUEUED);
        // Delivers the deletion result to the listener.
        shadowOf(getMainLooper()).idle();
        assertFalse(map.isKnown("a"));
        assertFalse(a.exists());
        // Only one deletion: b's eviction had no file, so it reported nothing.
        assertEquals(Arrays.asList("a " + a.getPath() + " true"), deleted);
    }

    @Test
    public void mergingTakesTheOtherEntriesAndKeepsItsOwn() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("a", CacheState.DOWNLOADED);
        map.setStatus("b", CacheState.QUEUED);
        AudioCacheMap newer = new AudioCacheMap(8, null);
        newer.setStatus("b", CacheState.DOWNLOADING);
        newer.setStatus("c", CacheState.ERROR);
        // a is only in map, b is in both, c is only in newer.
        map.mergeFrom(newer);
        assertEquals(CacheState.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheState.DOWNLOADING, map.getStatus("b"));
        assertEquals(CacheState.ERROR, map.getStatus("c"));
        // Later changes to one map leave the other as it is.
        newer.setStatus("b", CacheState.CANCELLED);
        assertEquals(CacheState.DOWNLOADING, map.getStatus("b"));
    }
}
