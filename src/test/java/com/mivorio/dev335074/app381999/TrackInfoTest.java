/*
 * Robolectric tests of reading a SHOUTcast v1 status page into a PlayerEvent and of the track-info
 * tasks for a remote file and an asset. AsyncTask work runs inline on the test thread through an
 * overridden executor, so each test only idles the main looper to deliver the result to the
 * listener, which records it in the result or error field. The tags come from
 * ShadowMediaMetadataRetriever, registered per data source before each task runs.
 */
package com.mivorio.dev335074.app381999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * Track info of a live stream (the stub station's SHOUTcast v1 status), of a remote file and of an
 * asset (their tags).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the listener was told: the TrackInfo, or the exception. */
    private Object result;
    private Exception error;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Runnable::run does the background work on the calling thread; onPostExecute is still
        // posted to the main looper, hence the idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private final TrackInfoListener trackInfoListener = new TrackInfoListener() {
        @Override
        public void onSuccessfulTrackLookup(TrackInfo info, PlayerEvent event) {
            // assertSame: these lookups must report the very PlayerEvent.empty() instance, not
            // just an equal one.
            assertSame(PlayerEvent.empty(), event);
            result = info;
        }

        @Override
        public void onFailedTrackLookup(Exception ex) {
            error = ex;
        }
    };

    @Test
    public void statusPageIsReadFieldByFieldAndAnythingElseIsRefused() throws Exception {
        // Fields in order: current listeners, status, peak, max, unique listeners, bitrate, then
        // the title; everything after the sixth comma is the title, commas included, with &amp;
        // unescaped.
        PlayerEvent e = PlayerEvent.parse("<html><body>5,0,9,100,4,128,Band - Song, Live &amp; Loud</body></html>");
        assertEquals(5, e.currentListeners);
        assertEquals(0, e.status);
        assertEquals(9, e.peakListeners);
        assertEquals(100, e.maxListeners);
        assertEquals(4, e.uniqueListeners);
        assertEquals(128, e.bitrate);
        assertEquals("Band - Song, Live & Loud", e.getStreamTitle());
        // An empty seventh field gives an empty title, not null.
        assertEquals("", PlayerEvent.parse("<html><body>1,1,1,10,1,64,</body></html>").getStreamTitle());

        // Too few fields, no commas, a non-numeric field and an empty string must each throw
        // IOException.
        for (String bad : new String[]{"<html><body>5,1,9</body></html>", "<html><body>Not Found</body></html>",
                "<html><body>five,1,9,100,4,128,Song</body></html>", ""}) {
            try {
                PlayerEvent.parse(bad);
                throw new AssertionError("parsed " + bad);
            } catch (java.io.IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void tagsOfARemoteFileAndOfAnAssetAreRead() throws Exception {
        String url = StubServer.url("/audio/tone_a.wav");
        // Registered under the URL string, which the task must pass to the retriever unchanged.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        new StreamMetadataTask(trackInfoListener).execute(url);
        shadowOf(getMainLooper()).idle();
        TrackInfo remote = (TrackInfo) result;
        assertEquals("Station Band", remote.artist);
        assertEquals("Tones", remote.album);
        assertEquals("2019", remote.year);

        AssetFileDescriptor afd = app.getAssets().openFd("Radio167155/radio_playlist_22/chime.wav");
        // The fd, start offset and length must be the ones AssetInfoTask sets, or the metadata is
        // not found.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "App Chimes");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        new AssetInfoTask(trackInfoListener).execute(afd);
        shadowOf(getMainLooper()).idle();
        TrackInfo tags = (TrackInfo) result;
        assertEquals("App Chimes", tags.artist);
        // No album was registered for the asset, so it reads as null.
        assertNull(tags.album);
        assertEquals("2020", tags.year);

        // A file that the decoder cannot open is a failed lookup.
        String broken = StubServer.url("/audio/broken.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("setDataSource failed"));
        // Cleared so that assertNull proves no success reached the listener.
        result = null;
        new StreamMetadataTask(trackInfoListener).execute(broken);
        shadowOf(getMainLooper()).idle();
        assertNull(result);
        assertTrue(error instanceof IllegalArgumentException);
    }
}
