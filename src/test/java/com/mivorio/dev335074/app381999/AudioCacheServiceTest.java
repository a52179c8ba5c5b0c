/*
 * Each test binds an AudioCacheService with audio_cache.dat selected, drives it through start
 * commands or direct calls, and runs every started IntentService in-line, draining the main looper
 * between them. Results are checked in item state, files on disk, the saved cache file and the
 * local broadcasts the recorder collects. A stub HTTP server supplies a real audio file and an
 * HTML page, while the cancel test holds a raw socket open to keep a download in flight. The
 * service's registered maps are static, so tearDown clears them along with the recorder and the
 * bound services.
 */
package com.mivorio.dev335074.app381999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev335074.app381999.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The cache jobs through AudioCacheService as a screen binds it. The test does the host's part: it
 * runs each service that the code starts and delivers the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev335074.app381999.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * An older cache file name, written by the legacy test and merged in by preloadFile.
     */
    private static final String LEGACY = "Radio167155_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service bound by bind(), destroyed in tearDown unless a test destroys it first.
     */
    private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();
    /**
     * Recorded local broadcasts in delivery order; last() picks from it, and tests clear it to
     * ignore earlier ones.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private String track;
    private byte[] trackBytes;

    @Before
    public void setUp() throws Exception {
        // Started first, so track and the other stub URLs point at a running server.
        StubServer.start();
        track = StubServer.url("/cache/track1.wav");
        trackBytes = Files.readAllBytes(new File(StubServer.FILES, "cache/track1.wav").toPath());
        // FileDeleteTask deletes at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // The service's five cache broadcasts, each named P + AudioCache.broadcast. + the suffix.
        for (String a : new String[]{"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // FileDownloader's own results, checked by the cancel and missing-extras test.
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        // An intent matches a filter only if the filter lists each of its categories, so this
        // admits broadcasts carrying CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> c : bound) {
            c.destroy();
        }
        // Registered maps are static: a new test is a new process.
        for (String name : new String[]{CACHE, LEGACY, "other.dat"}) {
            // A null map for each name makes the next bind read its file again, which
            // aSavedCacheLoadsBackWithTheSameItems also does part way through.
            AudioCacheService.registerCache(name, null);
        }
    }

    /** Binds the service and selects the cache file, as the screens do once connected. */
    private AudioCacheService bind() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        bound.add(controller);
        // onBind is called directly; the returned binder's serviceRef leads back to the service
        // instance.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        // Once started services are drained, this selection ends in a LOADED broadcast naming the
        // file.
        service.selectFile(CACHE);
        return service;
    }

    /** Delivers the posted local broadcasts and runs each service started, until none is left. */
    private void runStartedServices() throws Exception {
        // onHandleIntent is protected, so reflection runs it synchronously on the test thread
        // instead of the service's worker.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Posted broadcasts are delivered first, so services their receivers start are already
        // queued.
        shadowOf(getMainLooper()).idle();
        // Each handled intent can post broadcasts that start further services, so the looper is
        // idled after each one and the loop ends only when none is queued.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            // The started intent's component names the class; asSubclass throws if it is not an
            // IntentService.
            Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            // A fresh instance per intent, built with that intent and created before it is
            // handled.
            handle.invoke(Robolectric.buildService(type, next).create().get(), next);
        }
    }

    /**
     * Latest recorded broadcast with that cache suffix, or null if there is none; the whole list
     * is scanned so later ones win.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : sent) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                found = i;
            }
        }
        return found;
    }

    private void startCommand(AudioCacheService service, String action, String uri) throws Exception {
        // Builds the command a screen would send: P + AudioCache.action. + action, with the URL in
        // FROM_URI.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    @Test
    public void downloadLeavesTheFileOnDiskAndTheItemDownloaded() throws Exception {
        AudioCacheService cache = bind();
        startCommand(cache, "DOWNLOAD", track);

        CacheItem item = cache.getItem(track);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.hasFile);
        assertArrayEquals(trackBytes, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(item.filePath, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(track, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The last download's end saved the cache file.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        try (InputStream in = app.openFileInput(CACHE)) {
            saved.readFrom(in);
        }
        assertEquals(CacheState.DOWNLOADED, saved.getItem(track).state);
    }

    @Test
    public void askingAgainForADownloadedFileAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = bind();
        cache.download(track);
        runStartedServices();
        sent.clear();

        // download answers true even though the file is already there.
        assertTrue(cache.download(track));
        runStartedServices();
        assertEquals(cache.getFilePath(track), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Served from cache, the item is READY, not DOWNLOADED.
        assertEquals(CacheState.READY, cache.getItem(track).state);
        assertNull(last("DOWNLOADED"));
        // No download started, so no downloading notification stays.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception {
        AudioCacheService cache = bind();
        // Drains the load that selecting the file started, then forgets its broadcasts.
        runStartedServices();
        sent.clear();
        String page = StubServer.url("/cache/not_audio.html");
        startCommand(cache, "DOWNLOAD", page);

        // The HTML page is refused: ERROR state, no file flag, an ERROR broadcast and nothing at
        // the item's path.
        assertEquals(CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.getItem(page).hasFile);
        assertNotNull(last("ERROR"));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void aCancelledDownloadEndsCancelledWithNoFile() throws Exception {
        AudioCacheService cache = bind();
        runStartedServices();
        sent.clear();
        // Port 0 takes any free loopback port; nothing answers on it until the test writes a
        // reply.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String slow = "http://127.0.0.1:" + host.getLocalPort() + "/slow.wav";
            cache.download(slow);
            // download only queued the FileDownloader intent; it is taken here so it can run on
            // its own thread.
            final Intent fetch = shadowOf(app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, fetch).create().get();
            // The downloader's worker thread.
            Thread worker = new Thread(() -> downloader.onHandleIntent(fetch));
            worker.start();
            // accept blocks until the worker connects, so the request is in flight from here on.
            try (Socket connection = host.accept()) {
                // The download is under way when the user cancels it.
                shadowOf(getMainLooper()).idle();
                assertEquals(CacheState.DOWNLOADING, cache.getItem(slow).state);
                // The cancel goes out as another FileDownloader intent, handed to the running
                // instance's onStartCommand while onHandleIntent is still busy.
                cache.cancelDownload(slow);
                downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
                // Only now does the host answer.
                BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), "US-ASCII"));
                // Reads the request headers up to the blank line that ends them before replying.
                while (!request.readLine().isEmpty()) {
                }
                OutputStream out = connection.getOutputStream();
                // A complete, valid audio reply, so the item can end cancelled only because of the
                // cancel, not a broken connection.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + trackBytes.length
                        + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(trackBytes);
                out.flush();
                // Waits up to ten seconds for the worker's onHandleIntent to return.
                worker.join(10000);
            }
            runStartedServices();
            assertEquals(CacheState.CANCELLED, cache.getItem(slow).state);
            assertFalse(new File(cache.getFilePath(slow)).exists());
            assertNull(last("ERROR"));
        }
    }

    @Test
    public void aCancelAndARequestWithoutExtrasAreBroadcast() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel with no URI cancels whatever is running.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 1);
        // An intent with no extras is rejected with the invalid-parameters message.
        downloader.onHandleIntent(new Intent(app, FileDownloader.class));
        shadowOf(getMainLooper()).idle();
        // Order matters: the cancel's broadcast comes first, the error second.
        assertEquals(FileDownloader.BROADCAST_CANCELLED, sent.get(0).getAction());
        assertEquals(FileDownloader.BROADCAST_ERROR, sent.get(1).getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                sent.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = bind();
        cache.download(track);
        runStartedServices();
        String path = cache.getFilePath(track);
        assertTrue(new File(path).exists());

        // DELETE removes the file but keeps the entry, back in READY with no file flag.
        startCommand(cache, "DELETE", track);
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.getItem(track).hasFile);
        assertEquals(CacheState.READY, cache.getItem(track).state);
    }

    @Test
    public void aSavedCacheLoadsBackWithTheSameItems() throws Exception {
        AudioCacheService first = bind();
        runStartedServices();
        // Progress 42 with PAUSED, and marked complete so the reloaded item reports a file.
        first.setProgressWithStatus(track, 42, CacheState.PAUSED);
        first.setItemComplete(track, true);
        // Destroying the service saves what changed.
        bound.remove(0).destroy();
        runStartedServices();
        // Drops the registered map so the second service must read the saved file.
        AudioCacheService.registerCache(CACHE, null);

        AudioCacheService second = bind();
        runStartedServices();
        CacheItem item = second.getItem(track);
        assertEquals(CacheState.PAUSED, item.state);
        assertEquals(42, item.progress);
        assertTrue(item.hasFile);
        assertEquals(CACHE, last("LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void aLegacyCacheFileIsMergedInAndRemoved() throws Exception {
        String old = StubServer.url("/cache/old.wav");
        AudioCacheMap legacy = new AudioCacheMap(8, null);
        legacy.setFilePath(old, "/files/old.wav");
        legacy.setComplete(old, true);
        legacy.setStatus(old, CacheState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput(LEGACY, Context.MODE_PRIVATE)) {
            legacy.writeTo(out);
        }

        AudioCacheService cache = bind();
        // An entry made before the merge, which the merge must leave as it is.
        cache.setItemStatus(track, CacheState.QUEUED);
        // Asks for the legacy file to be read and merged into the selected cache.
        cache.preloadFile(LEGACY);
        runStartedServices();
        assertEquals(CacheState.DOWNLOADED, cache.getItem(old).state);
        assertEquals("/files/old.wav", cache.getItem(old).filePath);
        assertEquals(CacheState.QUEUED, cache.getItem(track).state);
        assertFalse(app.getFileStreamPath(LEGACY).exists());
        assertEquals(LEGACY, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        // It is not asked for again.
        cache.preloadFile(LEGACY);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = bind();
        runStartedServices();
        // A plain broadcast PendingIntent, so its sending shows among the application's
        // broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        cache.enqueueDownload(track, false, true, play);
        // The screen moves to another cache file before the download ends.
        cache.selectFile("other.dat");
        runStartedServices();

        assertFalse(cache.isKnown(track));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        // The download was written to the cache file that was selected when it was enqueued.
        try (InputStream in = app.openFileInput(CACHE)) {
            saved.readFrom(in);
        }
        assertEquals(CacheState.DOWNLOADED, saved.getItem(track).state);
        assertTrue(saved.getItem(track).hasFile);
        assertArrayEquals(trackBytes, Files.readAllBytes(new File(saved.getFilePath(track)).toPath()));
        assertEquals(track, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
