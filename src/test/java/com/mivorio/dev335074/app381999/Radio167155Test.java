/*
 * Runs Radio167155 through its views: rows, play controls, seek bar, mode indicators, context
 * menu, track info dialog, share and downloads. setUp creates AudioService and AudioCacheService
 * and makes them the targets of the screen's binds, so the screen and the assertions see the same
 * instances. run() takes each started service intent in turn. It sends the intent to one of the
 * two bound instances, or, for any other IntentService, handles it on a new instance and idles the
 * looper between intents. The row helpers lay out the RecyclerView before reading it. tearDown
 * clears the static cache registry so that downloads do not carry over.
 */
package com.mivorio.dev335074.app381999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Radio167155 as a user runs it. The test is the host: it binds and runs the services that the
 * screen binds and starts, and it is the device's decoder (every source plays half a second).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio167155Test {
    private static final String P = "com.mivorio.dev335074.app381999.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the cache's DELETED broadcasts, in arrival order.
     */
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction());
        }
    };
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    private ShadowMediaPlayer lastPlayer;
    private ActivityController<Radio167155> controller;
    private Radio167155 screen;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // AsyncTask work runs inline on the calling thread, so the screen's background tasks
        // finish within the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // The screen's bind to AudioService receives this instance's binder, so whatever the
        // screen changes can be read straight from audio.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
        startCacheService();
        // Only the cache's DELETED broadcast is recorded; it needs CATEGORY_DEFAULT in the filter
        // to match.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The local broadcast manager and the cache service's registry are static: a new test is a
        // new process.
        if (controller != null) {
            // Set only once a test has opened the screen.
            controller.close();
        }
        audioController.destroy();
        cacheController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Both cache maps are cleared, because the registry is static and would otherwise hold one
        // test's downloads into the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Radio167155_cache.dat", null);
    }

    /** A new AudioCacheService, which the screen's bind reaches. */
    private void startCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // The binder is tied to the START intent, so only a bind made with that intent reaches
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent(app, AudioCacheService.class)));
    }

    /** Opens the screen afresh, as from the home screen, and runs what it starts. */
    private void open() throws Exception {
        // setup takes the activity through creation to resumed, and run then handles what those
        // steps started.
        controller = Robolectric.buildActivity(Radio167155.class).setup();
        screen = controller.get();
        run();
    }

    /** Runs the services that were started, and what they start, until none is left. */
    private void run() throws Exception {
        // onHandleIntent is protected in IntentService, so it is called through reflection on
        // whichever subclass was started.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        shadowOf(getMainLooper()).idle();
        // Each started intent is taken once, and the looper is idled after it, so intents started
        // while handling one are found on the next pass; the loop ends when none are left.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            // The two bound services must get their intents on the instances the screen is bound
            // to; a new instance would not share their state.
            if (type == AudioService.class) {
                audio.onStartCommand(next, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(next, 0, 1);
            } else {
                // Any other started service, such as a playlist manager, is created with its
                // intent and handles it synchronously.
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), next).create().get(), next);
            }
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates row holders only after measure and layout; a 480 by 4000 pixel area
        // is laid out so that the rows read here have holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.track_row_title)).getText().toString();
    }

    private boolean rowShowsState(int position) {
        // The state view marks the playing row, and also a row whose track has been downloaded.
        return row(position).findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and lists the entries of its context menu. */
    private List<String> menuTitles(int position) {
        // The long press must report that it was handled; the context menu then appears as the
        // latest AlertDialog once the looper is idled.
        assertTrue(row(position).performLongClick());
        shadowOf(getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem, and its title is what contextMenu matches on.
            titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the entry of its context menu with that title. */
    private void contextMenu(int position, int title) throws Exception {
        List<String> titles = menuTitles(position);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < titles.size(); i++) {
            // Entries are matched by their string resource text, so their position in the menu
            // does not matter.
            if (titles.get(i).equals(screen.getString(title))) {
                shadowOf(entries).performItemClick(i);
                run();
                return;
            }
        }
        fail(screen.getString(title) + " not in " + titles);
    }

    /** The text of a view of the track info dialog, "" while it is hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // A hidden view yields "", so a field that is absent can be asserted as empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listShowsAndItsFirstTrackPlaysOnAFreshStart() throws Exception {
        open();
        // The .pls and .m3u entries are expanded into their tones.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Live Radio", rowTitle(0));
        assertEquals("Tone A", rowTitle(1));
        assertEquals("Tone C", rowTitle(3));
        assertEquals("Chime", rowTitle(4));

        // On a fresh start, playback begins with item 0, the live stream.
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals(DataSource.toDataSource(StubServer.url("/live/stream")), lastPlayer.getDataSource());
        assertEquals("Live Radio", text(R.id.track_title));
        assertTrue(rowShowsState(0));
        assertFalse(rowShowsState(1));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        // Tracks opened from now on last 5000 ms, long enough to seek to 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        row(3).performClick();
        run();
        assertEquals(DataSource.toDataSource(StubServer.url("/audio/tone_c.wav")), lastPlayer.getDataSource());
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(rowShowsState(3));
        assertFalse(rowShowsState(0));

        // Letting go of the seek bar moves playback there.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // After a second of posted work has run, the seek bar's maximum must equal the 5000 ms
        // duration.
        android.widget.SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        seekBar.setProgress(3000);
        // setProgress alone does not seek; calling onStopTrackingTouch by hand acts as the user
        // letting go. The 3000 to 3500 ms window allows for a little playback after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        run();
        assertTrue(audio.getPosition() >= 3000 && audio.getPosition() < 3500);
    }

    @Test
    public void pauseNextAndStopDriveThePlayer() throws Exception {
        open();
        // The foreground notification's content intent leads back to Radio167155.
        assertEquals(P + "Radio167155", shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The elapsed time blinks while paused.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // After 500 ms of idle time, the elapsed-time view is in its hidden phase.
        assertFalse(shown(R.id.time_current));

        click(R.id.next);
        // next moves from track 0 to track 1 and plays it, so pause shows again along with the
        // elapsed time.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        // stop resets the elapsed time to "0:00" and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatIndicatorsStepThroughTheirModes() throws Exception {
        open();
        Playlist list = audio.getPlaylist();
        // Each click on the shuffle indicator toggles the mode and toasts the new state; each
        // click on repeat steps ONE_TRACK, ALL_TRACKS, then OFF.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, list.mode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, list.mode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], list.repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatus() throws Exception {
        open();
        // A listener of the station, besides the screen's player.
        HttpURLConnection listener = (HttpURLConnection) new URL(StubServer.url("/live/stream")).openConnection();
        // The connection stays open while the dialog loads so that the station's status counts it;
        // finally closes it.
        assertTrue(listener.getInputStream().read() >= 0);
        try {
            contextMenu(0, R.string.audio_context_menu_track_info);
            assertEquals("Live Radio\n\nSine 440 Hz", info(R.id.title_text));
            // At least this listener is counted, all from one address.
            String status = info(R.id.shoutcast_text);
            // Listener and peak counts only have to be positive; the maximum listener count and
            // the bitrate must match exactly.
            assertTrue(status, status.matches("Stream is online\nListeners: [1-9]\\d* \\(1 unique\\)\n"
                    + "Peak listeners: [1-9]\\d*\nMax listeners: 32\nBitrate: 64 kbps"));
            assertEquals("The station's live broadcast", info(R.id.description_text));
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void aStreamWithNoStatusPageShowsBasicInfoIsRememberedAndRotationKeepsTheDialog() throws Exception {
        String relay = StubServer.url("/relay/stream");
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Radio167155.class.getName(), "Radio");
        // A saved list holding a single live relay stream is written before opening, and the
        // screen shows it as row 0.
        new Playlist.PlaylistLoader(saved.withSources(new String[]{relay}, new String[]{"Relay"},
                new String[]{"Another station"}, new String[]{"live"}).build())
                .save(app, "Radio167155_playlist.json");
        open();

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Relay", info(R.id.title_text));
        // With no status to show, the status view is hidden and reads "".
        assertEquals("", info(R.id.shoutcast_text));
        assertEquals("Another station", info(R.id.description_text));
        // screen.lastBadHtml holds the relay URL after the dialog, and still holds it after the
        // activity is recreated.
        assertEquals(relay, screen.lastBadHtml);

        // recreate destroys and rebuilds the activity; after run, the dialog must be showing again
        // with the same texts.
        controller.recreate();
        screen = controller.get();
        run();
        assertEquals("Relay", info(R.id.title_text));
        assertEquals("Another station", info(R.id.description_text));
        assertEquals(relay, screen.lastBadHtml);
    }

    @Test
    public void downloadAndPlayThenDeleteFromTheContextMenu() throws Exception {
        open();
        String toneA = StubServer.url("/audio/tone_a.wav");
        // Row 1 is downloaded and then played from the cache.
        contextMenu(1, R.string.audio_context_menu_download_and_play);

        // Once downloaded, the file plays instead of the stream.
        CacheItem item = cache.getItem(toneA);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(item.filePath).exists());
        // The player opened the downloaded file's path; track 1 is current and its title is shown.
        assertEquals(DataSource.toDataSource(item.filePath), lastPlayer.getDataSource());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(R.id.track_title));

        contextMenu(1, R.string.audio_context_menu_delete_download);
        // Deleting sends DELETED, removes the file and clears hasFile.
        assertEquals(P + "AudioCache.broadcast.DELETED", sent.get(sent.size() - 1));
        assertFalse(new File(item.filePath).exists());
        assertFalse(cache.getItem(toneA).hasFile);
    }

    @Test
    public void aDownloadedRowIsMarkedUntilTheDownloadIsDeleted() throws Exception {
        open();
        contextMenu(2, R.string.audio_context_menu_download);
        // Row 2 is not playing, so its visible state view comes from the download; deleting the
        // download hides it.
        assertTrue(rowShowsState(2));
        contextMenu(2, R.string.audio_context_menu_delete_download);
        assertFalse(rowShowsState(2));
    }

    @Test
    public void comingBackDropsADownloadWhoseFileIsGone() throws Exception {
        open();
        contextMenu(2, R.string.audio_context_menu_download);
        String toneB = StubServer.url("/audio/tone_b.wav");
        assertTrue(cache.getItem(toneB).hasFile);
        String path = cache.getItem(toneB).filePath;
        // The screen is stopped before the file is removed, so the check happens on coming back.
        controller.pause().stop();
        assertTrue(new File(path).delete());

        // restart, start and resume bring the screen back, and run handles the services that
        // resuming starts.
        controller.restart().start().resume();
        run();
        // The screen's check of its downloads against the disk.
        assertFalse(cache.getItem(toneB).hasFile);
    }

    @Test
    public void aColdStartDropsASavedDownloadWhoseFileIsGone() throws Exception {
        open();
        contextMenu(2, R.string.audio_context_menu_download);
        String toneB = StubServer.url("/audio/tone_b.wav");
        assertTrue(new File(cache.getItem(toneB).filePath).delete());

        // A new process: the cache file that the service saved is loaded after the screen connects.
        controller.pause().stop().destroy();
        // Destroying the cache service and clearing both registry entries leaves the new service
        // only the cache file it saved earlier.
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Radio167155_cache.dat", null);
        startCacheService();
        open();
        // The entry recorded as downloaded is dropped because its file no longer exists.
        assertFalse(cache.getItem(toneB).hasFile);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        open();
        // The share menu item sends the playing track as "Listening to <title> <url>".
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live Radio " + StubServer.url("/live/stream"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The context menu's share item uses the chosen row, not the playing track.
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone B " + StubServer.url("/audio/tone_b.wav"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Of the entries that the screen's flags gate, only share is on.
        for (String title : menuTitles(4)) {
            // No "Set as" entry may appear in row 4's menu.
            assertFalse(title, title.startsWith("Set as"));
        }
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsTagsAndSharingTheTrackThenIncludesThem() throws Exception {
        String toneA = StubServer.url("/audio/tone_a.wav");
        // The tags are registered for the tone's URL before the screen opens, so the metadata
        // retriever returns them when the track info is shown.
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Station Band", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2019", info(R.id.year_text));

        contextMenu(1, R.string.audio_context_menu_share);
        // With tags present, the share text puts album, artist and year in parentheses between the
        // title and the URL.
        assertEquals("Listening to Tone A (Tones, Station Band, 2019) " + toneA,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
