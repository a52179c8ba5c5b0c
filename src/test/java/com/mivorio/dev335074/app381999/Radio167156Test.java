/*
 * Runs Radio167156 under Robolectric with the two audio services made by the test rather than by
 * the system. setUp starts the stub server, makes async tasks run inline and gives every media
 * source a fixed duration. It creates both services and registers their bind intents, then sets up
 * the activity so that the screen's binds reach these instances. Each click or menu pick is
 * followed by runStartedServices, which pumps the main looper and hands every started intent to a
 * service until none is left. tearDown destroys the activity before the services and clears both
 * registered caches.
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
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Radio167156's jobs where its code differs from Radio167155's, through the screen as Android runs
 * it. The test is the host: it binds AudioService and AudioCacheService, runs each service that
 * the screen starts, and is the device's decoder (every source is half a second of audio).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio167156Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are kept so tearDown can destroy exactly what setUp created; audio and cache are
     * the same instances that the bindings and runStartedServices use, so state seen through the
     * screen and through the test is shared.
     */
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private ActivityController<Radio167156> controller;
    private AudioService audio;
    private AudioCacheService cache;
    private Radio167156 screen;

    @Before
    public void setUp() throws Exception {
        // Serves the /audio files whose URLs the tests use as metadata and cache keys and compare
        // byte for byte.
        StubServer.start();
        // AsyncTask bodies run on the calling thread, so their work is done before the next looper
        // idle and no assertion has to wait.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports a 500 ms duration and a preparation delay of 0, so playback can
        // start as soon as the service prepares a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // The bindings have to be registered before setup(), because the activity binds while it
        // starts; registering later would leave the screen without a binder.
        bindOnStart(audio, "audio.action.START");
        bindOnStart(cache, "AudioCache.action.START");
        controller = Robolectric.buildActivity(Radio167156.class).setup();
        screen = controller.get();
        // The first test's autoplay check relies on this draining the starts the screen issues on
        // launch.
        runStartedServices();
    }

    /** The service that the screen's bind intent (this action) reaches. */
    private void bindOnStart(Service service, String action) {
        // The intent the screen binds with has to carry this same action and component for the
        // binder from onBind to be handed back to it.
        Intent bind = new Intent("com.mivorio.dev335074.app381999." + action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), service.onBind(bind));
    }

    @After
    public void tearDown() {
        // The local broadcast manager and the cache maps are static: a new test is a new process.
        controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        // Registering null under each cache file name keeps one test's cache out of the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Radio167156_cache.dat", null);
    }

    /** Delivers what the main looper holds and runs each service started, until none is left. */
    private void runStartedServices() {
        try {
            // onHandleIntent is protected, so it is looked up once by reflection and made
            // accessible.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Idling first delivers whatever the screen posted before the first start is taken.
            shadowOf(getMainLooper()).idle();
            // After each handled intent the looper idles again, so a service started while
            // handling one is picked up on the next turn; the loop ends when the started-service
            // queue is empty.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                // Starts for the two bound services go to the test's own instances (startId 1)
                // rather than to fresh copies, so playback and cache state stay in the object the
                // screen is bound to.
                if (type == AudioService.class || type == AudioCacheService.class) {
                    (type == AudioService.class ? (Service) audio : cache).onStartCommand(next, 0, 1);
                } else {
                    // Any other started service is treated as an IntentService: built with its
                    // intent, created, and its work run synchronously here.
                    handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), next).create().get(), next);
                }
            }
        } catch (Exception e) {
            // Reflection failures and exceptions thrown by a service fail the test with the cause
            // attached.
            throw new AssertionError(e);
        }
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480x800 on every call makes the RecyclerView bind
        // its rows; without a layout findViewHolderForAdapterPosition can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowTitle(int row) {
        View item = list().findViewHolderForAdapterPosition(row).itemView;
        return ((TextView) item.findViewById(R.id.track_row_title)).getText().toString();
    }

    /** Long-presses a row and picks the entry with this title from its context menu. */
    private void pick(int row, String title) {
        // createContextMenu fills the builder the way a long press would, without a real popup.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem found = null;
        // The whole menu is scanned; if two items share the title, the later one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                found = menu.getItem(i);
            }
        }
        assertNotNull(title + " in the menu of row " + row, found);
        // The screen must report the item as handled, and whatever services the action started run
        // before the caller asserts.
        assertTrue(screen.onContextItemSelected(found));
        runStartedServices();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsItsArraysAutoplaysAndATapPlaysWithTheControlsFollowing() {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone C", rowTitle(0));
        assertEquals("Chime", rowTitle(1));
        assertEquals("Live Radio", rowTitle(2));

        // A fresh start plays the first track.
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals("Tone C", text(R.id.track_title));

        // A row tap reaches playback through a started service, so the services are run before the
        // current item is checked.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        runStartedServices();
        assertEquals("Chime", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        screen.findViewById(R.id.stop).performClick();
        runStartedServices();
        assertTrue(audio.isStopped());
        // Stopping resets the elapsed-time label, not just the player state.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void indicatorsStepThroughShuffleAndRepeat() {
        // Two shuffle clicks turn shuffle on and then off, so the playlist mode ends sequential.
        for (int toast : new int[]{R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());

        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Each repeat click advances one step in the order ONE_TRACK, ALL_TRACKS, OFF; the toast
        // and the playlist's repeat field are checked after every step.
        for (int i = 0; i < modes.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getPlaylist().repeat);
        }
    }

    private String infoText(Dialog info, int id) {
        TextView view = (TextView) info.findViewById(id);
        // A hidden field yields null, so a missing tag is asserted with assertNull rather than by
        // its text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfTheFileAndTheAssetShowsTheirTags() {
        String tone = StubServer.url("/audio/tone_c.wav");
        // Tags for the first row are keyed by its stub-server URL.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Robolectric knows an asset's descriptor by the object; every descriptor is "asset" here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The second row's tags are keyed by the same "asset" source that every descriptor maps
        // to.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "App Chimes");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        pick(0, "Track info");
        Dialog info = shadowOf(screen).getDialogById(Radio167156.TRACK_INFO_DIALOG);
        assertTrue(info.isShowing());
        assertEquals("Tone C", infoText(info, R.id.title_text));
        assertEquals("Station Band", infoText(info, R.id.artist_text));
        assertEquals("Tones", infoText(info, R.id.album_text));
        assertEquals("2019", infoText(info, R.id.year_text));
        assertEquals("A tone from the station", infoText(info, R.id.description_text));
        // The track keeps its tags.
        pick(0, "Share");
        // Share text is built from title, artist, album and year in parentheses, followed by the
        // track's URL.
        assertEquals("Listening to Tone C (Station Band, Tones, 2019) " + tone,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Android prepares a managed dialog on each show; Robolectric only when it creates one.
        screen.removeDialog(Radio167156.TRACK_INFO_DIALOG);
        // Of the entries that the screen's flags gate, only share is on.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // No entry whose title starts with "Set as" may appear on the asset row.
            assertFalse(menu.getItem(i).getTitle().toString().startsWith("Set as"));
        }
        pick(1, "Track info");
        info = shadowOf(screen).getDialogById(Radio167156.TRACK_INFO_DIALOG);
        assertEquals("Chime", infoText(info, R.id.title_text));
        assertEquals("App Chimes", infoText(info, R.id.artist_text));
        // No album was registered for the asset, so the album field is hidden.
        assertNull(infoText(info, R.id.album_text));
        assertEquals("2020", infoText(info, R.id.year_text));
    }

    private boolean rowShowsState(int row) {
        View item = list().findViewHolderForAdapterPosition(row).itemView;
        // The row's state view is visible only while it shows download state.
        return item.findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void downloadAndDeleteFromTheContextMenu() throws Exception {
        String tone = StubServer.url("/audio/tone_c.wav");
        // Stopped, the row shows its download state instead of playback.
        screen.findViewById(R.id.stop).performClick();
        runStartedServices();
        assertFalse(rowShowsState(0));
        pick(0, "Download");
        assertTrue(rowShowsState(0));
        // The cache item is keyed by the track's URL.
        CacheItem done = cache.getItem(tone);
        assertTrue(done.hasFile);
        File file = new File(done.filePath);
        assertArrayEquals(Files.readAllBytes(new File(StubServer.FILES, "audio/tone_c.wav").toPath()),
                Files.readAllBytes(file.toPath()));

        // Deleting has to remove the file on disk, clear hasFile and hide the row's state again.
        pick(0, "Delete download");
        assertFalse(rowShowsState(0));
        assertFalse(file.exists());
        assertFalse(cache.getItem(tone).hasFile);
    }
}
