package com.mivorio.dev335074.app381999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.mivorio.dev335074.app381999.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** AudioCacheMap's rules, and HttpUtils' progress, cancel and errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void statesMakeEntriesAndReachTheListener() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        List<String> told = new ArrayList<>();
        map.statusListener = (uri, status) -> told.add(uri + " " + status);

        assertFalse(map.isKnown("a"));
        assertEquals(CacheState.NONE, map.getItem("a").state);
        map.setStatus("a", CacheState.QUEUED);
        map.setFilePath("a", "/f/a.wav");
        assertTrue(map.isKnown("a"));
        assertFalse(map.isCached("a"));
        map.setComplete("a", true);
        assertTrue(map.isCached("a"));
        map.setProgress("b", 7);
        map.setProgressAndStatus("a", 3, CacheState.PAUSED);
        assertEquals(Arrays.asList("a QUEUED", "a PAUSED"), told);
        assertEquals(3, map.getItem("a").progress);
        assertEquals("/f/a.wav", map.getItem("a").filePath);
        assertEquals(7, map.getItem("b").progress);
    }

    @Test
    public void pastItsSizeTheLeastUsedEntryGoesWithItsFile() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        File a = new File(files, "a.wav");
        assertTrue(a.createNewFile());
        map.setFilePath("a", a.getPath());
        map.setComplete("a", true);
        map.setStatus("b", CacheState.QUEUED);
        map.getItem("a");
        // "a" was used last, so "b" goes, with no file to delete.
        map.setStatus("c", CacheState.QUEUED);
        assertFalse(map.isKnown("b"));
        assertTrue(map.isKnown("a"));
        map.setStatus("d", CacheState.QUEUED);
        shadowOf(getMainLooper()).idle();
        assertFalse(map.isKnown("a"));
        assertFalse(a.exists());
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
        map.mergeFrom(newer);
        assertEquals(CacheState.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheState.DOWNLOADING, map.getStatus("b"));
        assertEquals(CacheState.ERROR, map.getStatus("c"));
        // Later changes to one map leave the other as it is.
        newer.setStatus("b", CacheState.CANCELLED);
        assertEquals(CacheState.DOWNLOADING, map.getStatus("b"));
    }

    @Test
    public void filePathsLieInTheCacheFolder() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        String dir = map.getDirectory();
        String one = map.createFilePath("http://127.0.0.1/a/track.wav");
        String two = map.createFilePath("http://127.0.0.1/b/track.wav");
        assertEquals(dir, new File(one).getParent());
        assertTrue(one.endsWith("track.wav"));
        assertNotEquals(one, two);
        assertEquals(one, map.getItemPath(one));
        assertEquals(new File(dir, "x.wav").getPath(), map.getItemPath("x.wav"));
    }

    /** Reports each progress; cancels when told to at cancelAt bytes or more. */
    private static HttpUtils.ProgressListener listener(final List<Long> reports, final long cancelAt) {
        return new HttpUtils.ProgressListener() {
            @Override
            public boolean onProgress(long currentBytes) {
                reports.add(currentBytes);
                return currentBytes >= cancelAt;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                reports.add(-totalBytes);
            }

            @Override
            public int getProgressInterval() {
                return 1000;
            }
        };
    }

    @Test
    public void downloadToFileReportsProgressAndLeavesNoFileOnCancelOrError() throws Exception {
        StubServer.start();
        byte[] body = Files.readAllBytes(new File(StubServer.FILES, "cache/track1.wav").toPath());
        File file = new File(files, "track.wav");
        List<Long> reports = new ArrayList<>();
        HttpUtils.downloadToFile(HttpUtils.openConnection(StubServer.url("/cache/track1.wav"), "audio/*", null, 5000, 5000),
                file, listener(reports, Long.MAX_VALUE));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(-body.length, (long) reports.get(0));
        assertEquals(body.length, (long) reports.get(reports.size() - 1));
        for (int i = 2; i < reports.size(); i++) {
            assertTrue(reports.get(i) >= reports.get(i - 1));
        }

        File cancelled = new File(files, "cancelled.wav");
        HttpUtils.downloadToFile(HttpUtils.openConnection(StubServer.url("/cache/track1.wav"), "audio/*", null, 5000, 5000),
                cancelled, listener(new ArrayList<Long>(), 0));
        assertFalse(cancelled.exists());

        File missing = new File(files, "missing.wav");
        try {
            HttpUtils.downloadToFile(HttpUtils.openConnection(StubServer.url("/cache/missing.wav"), "audio/*", null, 5000, 5000),
                    missing, listener(new ArrayList<Long>(), Long.MAX_VALUE));
            fail();
        } catch (IOException expected) {
        }
        assertFalse(missing.exists());
        assertEquals(Arrays.asList("track.wav"), Arrays.asList(files.list()));
    }
}
