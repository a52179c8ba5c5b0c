/*
 * Tests Playlist and its nested builder, expander and loader without running any service. The
 * tests cover building from resource arrays, telling which array sets need expanding, parsing .pls
 * and .m3u text, and expanding remote lists through the stub server. They also cover saving and
 * reloading with PlaylistLoader, and stepping through tracks with advance and previous under each
 * mode and repeat setting. list() rebuilds Radio167155's four-entry list on each call, so changes
 * made in one test never reach another.
 */
package com.mivorio.dev335074.app381999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Radio167155's list as its screen builds it from the arrays, unexpanded. */
    private Playlist list() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folderName = "Radio167155/radio_playlist_22";
        Playlist.PlaylistBuilder b = builder.withResources(app, R.array.Radio167155_track_files,
                R.array.Radio167155_track_titles, R.array.Radio167155_track_descriptions,
                R.array.Radio167155_track_types);
        // Source, mode and id are set on the builder that withResources returns, after the arrays
        // are read.
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.mode = Playlist.PlaylistMode.SHUFFLE;
        b.id = "com.mivorio.dev335074.app381999.Radio167155";
        return b.build();
    }

    @Test
    public void buildsFromArraysAndTellsWhichListsNeedExpanding() {
        Playlist list = list();
        // Four entries, because nothing is expanded yet; the expanded form of the same arrays has
        // five.
        assertEquals(4, list.size());
        assertEquals("Radio167155/radio_playlist_22", list.folder);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, list.mode);
        // -1 means no track is chosen; the first advance in the stepping test moves it to 0.
        assertEquals(-1, list.getCurrentIndex());
        AudioItem live = list.getItem(0);
        assertTrue(live.type.isLive());
        assertEquals("Live Radio", live.title);
        assertEquals("The station's live broadcast", live.description);
        AudioItem remote = list.getItem(1);
        // A remote track is downloadable, has a URL and is not live; the asset at index 3 has
        // neither a URL nor a download.
        assertTrue(remote.isDownloadable() && remote.hasUrl() && !remote.type.isLive());
        AudioItem asset = list.getItem(3);
        assertTrue(asset.isAsset());
        assertFalse(asset.hasUrl() || asset.isDownloadable());

        // Radio167155's arrays need expanding and Radio167156's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Radio167155_track_types,
                R.array.Radio167155_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio167156_track_types,
                R.array.Radio167156_track_files));
    }

    @Test
    public void expandsEachPlaylistFormatAndFailsOnAListItCannotRead() throws Exception {
        // The text mixes \n and \r\n, lists File2 before File1 and adds other keys. Entries come
        // back ordered by number, as pairs of URL and title.
        List<String[]> pls = Playlist.PlaylistExpander.parsePls("http://h/a/list.pls",
                "[playlist]\nNumberOfEntries=2\nFile2=http://h/two.wav\nTitle2=Two\r\n"
                        + "File1=one.wav\nLength1=-1\nVersion=2\n");
        assertEquals(2, pls.size());
        assertEquals("http://h/a/one.wav", pls.get(0)[0]);
        assertNull(pls.get(0)[1]);
        assertEquals("Two", pls.get(1)[1]);

        List<String[]> m3u = Playlist.PlaylistExpander.parseM3u("http://h/a/list.m3u",
                "#EXTM3U\n\n#EXTINF:-1,Live One\nhttp://h/live\n# comment\n../b/c.wav\n");
        assertEquals(2, m3u.size());
        assertEquals("Live One", m3u.get(0)[1]);
        assertEquals("http://h/b/c.wav", m3u.get(1)[0]);
        assertNull(m3u.get(1)[1]);

        // A track that a remote playlist lists takes its kind and description from that entry.
        StubServer.start();
        // withSources takes parallel arrays of URL, title, description and kind; here the single
        // source is an .m3u list on the stub server.
        Playlist expanded = new Playlist.PlaylistExpander("id", "name").withSources(
                new String[] {StubServer.url("/audio/radio.m3u")}, new String[] {"Tones"},
                new String[] {"From the list"}, new String[] {"live"}).build();
        AudioItem item = expanded.getItem(0);
        // The URL and title come from the entry inside the remote list, not from the source
        // arrays.
        assertEquals(StubServer.url("/audio/tone_c.wav"), item.url);
        assertEquals("Tone C", item.title);
        assertTrue(item.type.isLive());
        assertEquals("From the list", item.description);

        // build returns null when a source list cannot be read, as with this .pls.
        assertNull(new Playlist.PlaylistExpander("id", "name").withSources(
                new String[] {StubServer.url("/audio/missing.pls")}, new String[] {"t"},
                new String[] {"d"}, new String[] {"remote"}).build());
    }

    @Test
    public void savedListLoadsBackWithItsTracksModesAndCurrentTrack() throws Exception {
        Playlist list = list();
        // Repeat, current index and an item's album are changed before saving, so the test can
        // check that each one is written and read back.
        list.repeat = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.getItem(1).album = "Tones";
        // Taken before the save, so the saved file's lastModified must be at or after it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).save(app, "list.json");

        // A loader made without a playlist reads the file, and build(app) then creates the
        // Playlist from what was read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        assertFalse(loader.isCancelled() || loader.isFailed());
        assertTrue(loader.lastModified >= before);
        Playlist loaded = loader.build(app);
        // The loaded list matches the original by content, while isSameList is false for it.
        assertTrue(loaded.matches(list));
        assertFalse(loaded.isSameList(list));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.mode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeat);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
        assertEquals("Radio167155/radio_playlist_22", loaded.folder);
        assertEquals("Tones", loaded.getItem(1).album);
        assertTrue(loaded.getItem(3).isAsset());

        // A cancel made while loading stays, so the manager drops what was read.
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // CANCELLED is set before load runs, and load must leave it in place.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.load(app, "list.json");
        assertTrue(cancelled.isCancelled());

        try {
            // A missing file throws FileNotFoundException instead of returning an empty result.
            new Playlist.PlaylistLoader().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is MODE_PRIVATE. Content that is not a saved list makes load throw IOException
        // and leaves the loader marked failed.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("<html>".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.isFailed());
        }
    }

    @Test
    public void advanceAndPreviousFollowModeAndRepeat() {
        Playlist list = list();
        // In SEQUENTIAL mode each MANUAL advance from -1 moves one step: 0, 1, 2, 3.
        list.mode = Playlist.PlaylistMode.SEQUENTIAL;
        for (int i = 0; i < 4; i++) {
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(i, list.getCurrentIndex());
        }
        // At the last track, a COMPLETED advance returns false and leaves the index at 3.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, list.getCurrentIndex());
        list.repeat = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 3; ALL_TRACKS then wraps from 3 to 0.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, list.getCurrentIndex());
        list.repeat = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        // previous also wraps under ALL_TRACKS, from 0 to 3 and then to 2; with repeat OFF at
        // index 0 it stays at 0.
        list.previous();
        assertEquals(3, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.repeat = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        // Shuffle plays every other track once, then the round ends the list unless repeated.
        list.mode = Playlist.PlaylistMode.SHUFFLE;
        // Starting from index 0, three advances must visit 1, 2 and 3 once each. A HashSet of
        // small Integers prints in ascending order, so the string does not depend on the shuffle
        // order.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            seen.add(list.getCurrentIndex());
        }
        assertEquals("[1, 2, 3]", seen.toString());
        int last = list.getCurrentIndex();
        // A fourth advance finds the round used up, and with repeat OFF it returns false.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        list.repeat = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS a new round starts, and its first track differs from the last track of
        // the round before.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(list.getCurrentIndex() != last);
    }
}
