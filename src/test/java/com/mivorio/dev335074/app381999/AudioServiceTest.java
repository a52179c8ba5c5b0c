/*
 * Drives AudioService directly under Robolectric, with the test acting as the device's decoder,
 * and records each local broadcast the service sends as one short string so that whole sequences
 * can be compared. The first test checks that a track whose download is known plays from the local
 * file rather than its URL. The download can be known from a DOWNLOADED broadcast, or from a cache
 * map registered before the service is created. The second test checks that a PLAY naming a
 * playlist the service does not hold waits until the manager named in the intent loads that list,
 * and only then plays.
 */
package com.mivorio.dev335074.app381999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name used here; each is built as P plus a suffix
     * such as "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev335074.app381999.";
    /**
     * URL of a track in Radio167156's list, and the key under which the cache links that track to
     * a local file.
     */
    private static final String TONE_C = "http://127.0.0.1:8631/audio/tone_c.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, in arrival order: the state name, the formatted position, "error",
     * or the now-playing text.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by the create listener, so assertions read the data source of whichever player the
     * service created last.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    @Before
    public void setUp() {
        // The test is the device's decoder: every source is half a second of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The listener has to be in place before any player exists, which is why setUp installs it
        // before building the service.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the service is built, so everything the service sends
        // from then on is recorded.
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // through broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The text after the last dot picks the kind; for example P +
                // "broadcast.STATE_CHANGED" gives "STATE_CHANGED".
                String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                events.add(name.equals("STATE_CHANGED") ? i.getStringExtra(P + "extra.STATE")
                        : name.equals("POSITION_CHANGED")
                        ? TimeFormat.format(i.getIntExtra(P + "extra.SEEK_POSITION", -1))
                        : name.equals("ERROR") ? "error" : i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        // The service is only created here; each test starts it through onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Radio167156's list, built as the screen builds it. */
    private Playlist screenList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folderName = "Radio167156/radio_playlist_21";
        // withResources reads Radio167156's four parallel arrays of files, titles, descriptions
        // and types into the builder.
        Playlist.PlaylistBuilder b = builder.withResources(app, R.array.Radio167156_track_files,
                R.array.Radio167156_track_titles, R.array.Radio167156_track_descriptions,
                R.array.Radio167156_track_types);
        b.id = "com.mivorio.dev335074.app381999.Radio167156";
        return b.build();
    }

    /**
     * Starts the service with flags 0 and start id 1, then idles the main looper so that posted
     * work, such as broadcasts, runs before the caller asserts.
     */
    private void send(String action, int track) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", track);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedFilePlaysInsteadOfTheStream() throws Exception {
        // The file can be empty, because the media info provider gives every source the same
        // length whatever its content.
        File file = new File(app.getFilesDir(), "tone_c.wav");
        assertTrue(file.createNewFile());
        // What AudioCacheService broadcasts when its download is done.
        Intent done = new Intent(P + "AudioCache.broadcast.DOWNLOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI and TO_PATH pair the stream URL with the local file, and this pairing is sent
        // before any playlist is set.
        done.putExtra(P + "extra.FROM_URI", TONE_C);
        done.putExtra(P + "extra.TO_PATH", file.getPath());
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        // Idling delivers the broadcast to the service before the playlist and the PLAY arrive.
        shadowOf(Looper.getMainLooper()).idle();

        service.setPlaylist(screenList());
        send(service.getPlayAction(), 0);
        // Equality with the path's DataSource shows that the file, not TONE_C, was opened for
        // track 0.
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());

        // A file downloaded before this service was created: the cache's map records it.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(TONE_C, file.getPath());
        map.setComplete(TONE_C, true);
        // The map is registered before the second service is created; that service has seen no
        // broadcast, so the registry is its only record of the file.
        AudioCacheService.registerCache("audio_cache.dat", map);
        AudioService restarted = Robolectric.buildService(AudioService.class).create().get();
        restarted.setPlaylist(screenList());
        // No looper idle follows, so the check below reads the data source as it stands after
        // onStartCommand returns.
        restarted.onStartCommand(new Intent(restarted.getPlayAction(), null, app, AudioService.class), 0, 1);
        // Clearing the static registry keeps this entry out of later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());
    }

    @Test
    public void playOfAListItDoesNotHoldWaitsForItsManager() throws Exception {
        Playlist saved = screenList();
        // The list is saved under the file name that the load intent below asks the manager to
        // read.
        new Playlist.PlaylistLoader(saved).save(app, "Radio167156_playlist.json");

        // The screen's "download and play" intent, sent once the download is done.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        // The id names a list the newly created service does not hold, so the service cannot play
        // yet.
        play.putExtra(P + "extra.PLAYLIST_ID", saved.playlistId);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX",
                Radio167156_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Live Radio");
        // This pending intent is what the service fires to have its list loaded; it uses request
        // code 1 and no flags.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Radio167156_PlaylistManager.createLoadIntent(app, "Radio167156_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Until the list arrives, only the title is announced as now-playing text and no state
        // change is sent.
        assertEquals("[Live Radio]", events.toString());

        // The host runs the manager that the pending intent started.
        Intent load = shadowOf(app).getNextStartedService();
        // The load intent is the one the pending intent started; Robolectric only records it, so
        // the test builds the manager and hands it the intent.
        Radio167156_PlaylistManager manager =
                Robolectric.buildService(Radio167156_PlaylistManager.class).create().get();
        // onHandleIntent runs on the test thread, so loading is done when it returns; idling then
        // delivers the manager's broadcast to the service.
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(saved.matches(service.getPlaylist()));
        // The track index 2 from the PLAY intent is kept through the wait.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Once loaded, the sequence continues with Preparing, the title again, and Playing.
        assertEquals("[Live Radio, Preparing, Live Radio, Playing]", events.toString());
    }
}
