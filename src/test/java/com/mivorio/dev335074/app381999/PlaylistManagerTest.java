/*
 * Runs the Radio167155 and Radio167156 playlist managers by calling onHandleIntent directly, and
 * records their local broadcasts as "NAME STATUS" strings. An EXPAND takes a seed list and the
 * screen's arrays, expands remote lists through the stub server, saves the result and makes it the
 * manager's current playlist. A LOAD reads the saved file back and reports it stale when it is
 * older than the requested maximum age. A CANCEL given to the manager before its EXPAND is handled
 * turns that expand into a CANCELLED_EXPANDING error. Each manager keeps a status read with
 * readStatus and a static current playlist, which is why each expand first seeds it with
 * setCurrentPlaylist.
 */
package com.mivorio.dev335074.app381999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the extras both managers read, including the STATUS extra of their
     * broadcasts.
     */
    private static final String X = "com.mivorio.dev335074.app381999.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, because expansion fetches the remote lists from this server.
        StubServer.start();
    }

    /** Records "BROADCAST STATUS" for each broadcast of the manager with that prefix. */
    private void listen(String prefix) {
        // Listens for the five broadcast kinds under one manager's prefix; called once per prefix,
        // so two managers can be recorded into the same list.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String status = i.getStringExtra(X + "STATUS");
                // prefix.length() + 10 skips the prefix and "broadcast.", which is ten characters;
                // for example prefix + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
                events.add(i.getAction().substring(prefix.length() + 10)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** The seed list that a screen's expandPlaylist hands to its manager. */
    private Playlist seed(String screen, String folder) {
        // Built without withResources; it carries the folder, the AUTOMATIC source and the
        // screen's id, and the first test checks that the expanded list keeps the folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folderName = folder;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = "com.mivorio.dev335074.app381999." + screen;
        return builder.build();
    }

    /** The EXPAND request of a screen's expandPlaylist, with that screen's arrays. */
    private Intent expandRequest(String prefix, Class<?> manager, int files, int titles,
            int descriptions, int types, String filename) {
        // The arrays travel as resource ids for the manager to read; SAVE_AFTER_EXPANDING is why
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(X + "FILES_RES_ID", files);
        intent.putExtra(X + "TITLES_RES_ID", titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(X + "FILENAME", filename);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent expand55() {
        // The static current playlist is set before the request is built, so the manager finds the
        // seed when it handles the request.
        Radio167155_PlaylistManager.setCurrentPlaylist(seed("Radio167155", "Radio167155/radio_playlist_22"));
        return expandRequest(Radio167155_PlaylistManager.getActionPrefix(),
                Radio167155_PlaylistManager.class, R.array.Radio167155_track_files,
                R.array.Radio167155_track_titles, R.array.Radio167155_track_descriptions,
                R.array.Radio167155_track_types, "Radio167155_playlist.json");
    }

    private Intent expand56() {
        Radio167156_PlaylistManager.setCurrentPlaylist(seed("Radio167156", "Radio167156/radio_playlist_21"));
        return expandRequest(Radio167156_PlaylistManager.getActionPrefix(),
                Radio167156_PlaylistManager.class, R.array.Radio167156_track_files,
                R.array.Radio167156_track_titles, R.array.Radio167156_track_descriptions,
                R.array.Radio167156_track_types, "Radio167156_playlist.json");
    }

    private Intent loadRequest(String prefix, Class<?> manager, String file) {
        Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
        intent.putExtra(X + "FILENAME", file);
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, so a file saved moments
        // earlier counts as fresh.
        intent.putExtra(X + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        return intent;
    }

    @Test
    public void expandsSavesThenLoadsFreshAndLaterStale() throws Exception {
        listen(Radio167155_PlaylistManager.getActionPrefix());
        Radio167155_PlaylistManager manager =
                Robolectric.buildService(Radio167155_PlaylistManager.class).create().get();

        // Handled on the test thread; the broadcasts it sends are delivered only when the main
        // looper is idled.
        manager.onHandleIntent(expand55());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(PlaylistStatus.SAVED, Radio167155_PlaylistManager.readStatus(app));
        Playlist expanded = Radio167155_PlaylistManager.getCurrentPlaylist();
        // The screen's four array entries become five tracks: each remote list is replaced by the
        // entries it lists, and the relative name chime.wav is kept as given.
        String[] urls = {"http://127.0.0.1:8631/live/stream", "http://127.0.0.1:8631/audio/tone_a.wav",
                "http://127.0.0.1:8631/audio/tone_b.wav", "http://127.0.0.1:8631/audio/tone_c.wav",
                "chime.wav"};
        assertEquals(urls.length, expanded.size());
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], expanded.getItemUrl(i));
        }
        assertEquals("Tone B", expanded.getItem(2).title);
        assertEquals("Radio167155/radio_playlist_22", expanded.folder);

        events.clear();
        // The load reads the file that the expand just wrote, under the same FILENAME.
        manager.onHandleIntent(loadRequest(Radio167155_PlaylistManager.getActionPrefix(),
                Radio167155_PlaylistManager.class, "Radio167155_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[PLAYLIST_LOADED]", events.toString());
        assertEquals(PlaylistStatus.FRESH, Radio167155_PlaylistManager.readStatus(app));
        Playlist loaded = Radio167155_PlaylistManager.getCurrentPlaylist();
        // A load builds a new Playlist from the file: it must match by content but be a different
        // object.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));

        // Later, the saved list is older than the max age asked for.
        events.clear();
        // After 20 ms the file is older than the 10 ms maximum age set below, so this load must
        // find it stale.
        Thread.sleep(20);
        Intent late = loadRequest(Radio167155_PlaylistManager.getActionPrefix(),
                Radio167155_PlaylistManager.class, "Radio167155_playlist.json");
        late.putExtra(X + "MAX_AGE_MILLISECS", 10L);
        manager.onHandleIntent(late);
        shadowOf(Looper.getMainLooper()).idle();
        // A stale file is reported as PLAYLIST_NOT_LOADED with STATUS "STALE".
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", events.toString());
        // A stale load leaves the current playlist as it was.
        assertEquals(loaded, Radio167155_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void radio167156ManagerExpandsSavesAndLoads() {
        listen(Radio167156_PlaylistManager.getActionPrefix());
        Radio167156_PlaylistManager manager =
                Robolectric.buildService(Radio167156_PlaylistManager.class).create().get();

        manager.onHandleIntent(expand56());
        shadowOf(Looper.getMainLooper()).idle();
        Playlist expanded = Radio167156_PlaylistManager.getCurrentPlaylist();
        // Radio167156's arrays yield three tracks.
        assertEquals(3, expanded.size());

        manager.onHandleIntent(loadRequest(Radio167156_PlaylistManager.getActionPrefix(),
                Radio167156_PlaylistManager.class, "Radio167156_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        // The events are not cleared between the two requests, so all three broadcasts appear in
        // order.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", events.toString());
        assertEquals(PlaylistStatus.FRESH, Radio167156_PlaylistManager.readStatus(app));
        Playlist loaded = Radio167156_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals("Radio167156/radio_playlist_21", loaded.folder);
    }

    @Test
    public void cancelledExpandEndsCancelledExpanding() {
        listen(Radio167155_PlaylistManager.getActionPrefix());
        listen(Radio167156_PlaylistManager.getActionPrefix());
        // The CANCEL arrives while the EXPAND waits in the manager's queue.
        ServiceController<Radio167155_PlaylistManager> pa =
                Robolectric.buildService(Radio167155_PlaylistManager.class,
                        new Intent(Radio167155_PlaylistManager.ACTION_CANCEL)).create().startCommand(0, 1);
        // The CANCEL went in through startCommand before this EXPAND is handled, so the manager
        // ends the expand as cancelled rather than saving anything.
        pa.get().onHandleIntent(expand55());
        // Radio167156's cancel action is spelled from its prefix, while Radio167155's uses its
        // ACTION_CANCEL constant; both routes must lead to a cancel.
        ServiceController<Radio167156_PlaylistManager> pb =
                Robolectric.buildService(Radio167156_PlaylistManager.class, new Intent(
                        Radio167156_PlaylistManager.getActionPrefix() + "action.CANCEL"))
                        .create().startCommand(0, 1);
        pb.get().onHandleIntent(expand56());
        shadowOf(Looper.getMainLooper()).idle();

        // Each manager sends exactly one ERROR with STATUS CANCELLED_EXPANDING, and neither sends
        // EXPANDED or SAVED.
        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_EXPANDING]", events.toString());
        // The status is stored per manager, and both read back as CANCELLED_EXPANDING.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio167155_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio167156_PlaylistManager.readStatus(app));
    }
}
