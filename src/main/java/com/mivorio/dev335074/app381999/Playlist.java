package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * The tracks of a radio screen, with the track being played and how the list moves on. A screen
 * builds its list from its four parallel arrays (PlaylistBuilder); a list that holds remote
 * playlists (.pls or .m3u) is expanded by the screen's PlaylistManager (PlaylistExpander) and
 * kept as JSON in internal storage (PlaylistLoader).
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the list moves on: the listener asked, or the track played to its end. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * The last answer of matches, shared by all lists, since the screens ask the same question on
     * every broadcast.
     */
    private static Playlist matchedList;
    private static Playlist matchedOther;
    private static boolean matchedResult;

    public final String playlistId;
    public final String name;
    public String path;
    public PlaylistSource source;
    /** The asset folder that ASSET tracks are in. */
    public String folder;
    public int flag;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeat = RepeatMode.OFF;
    /** The player's state while this list is played. */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Tracks already played in this round of shuffle. */
    private final Set<Integer> shufflePlayed = new HashSet<>();
    private final Random random = new Random();

    Playlist(String playlistId, String name, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.name = name;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** True when a track of the arrays is a remote playlist, which the manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET
                    && isPlaylistUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistUrl(String url) {
        String path = url.replaceFirst("[?#].*$", "").toLowerCase(Locale.US);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /** Forgets the last answer of matches. */
    public static void resetCachedState() {
        synchronized (Playlist.class) {
            matchedList = null;
            matchedOther = null;
        }
    }

    public int size() {
        return items.size();
    }

    /** Null when there is no track at that index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of an equal track (AudioItem.isSame), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other has the same content: the same id and equal tracks in the same order. */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        synchronized (Playlist.class) {
            if (matchedList == this && matchedOther == other) {
                return matchedResult;
            }
        }
        boolean same = TextUtils.equals(playlistId, other.playlistId)
                && items.size() == other.items.size();
        for (int i = 0; same && i < items.size(); i++) {
            same = AudioItem.isSame(items.get(i), other.items.get(i));
        }
        synchronized (Playlist.class) {
            matchedList = this;
            matchedOther = other;
            matchedResult = same;
        }
        return same;
    }

    /** True when other is this very list object. */
    public boolean isSameList(Playlist other) {
        return other == this;
    }

    /**
     * Moves the current index to the track that plays next, as mode and repeat say. A track that
     * ends under ONE_TRACK is played again. Returns false at the end of the list (repeat not
     * ALL_TRACKS), leaving the index where it is.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeat == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        if (mode == PlaylistMode.SHUFFLE) {
            return advanceShuffled();
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeat == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Each track plays once a round, in random order; a round ends the list unless repeated. */
    private boolean advanceShuffled() {
        if (isValidIndex(currentIndex)) {
            shufflePlayed.add(currentIndex);
        }
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!shufflePlayed.contains(i)) {
                left.add(i);
            }
        }
        if (left.isEmpty()) {
            shufflePlayed.clear();
            if (repeat != RepeatMode.ALL_TRACKS) {
                return false;
            }
            for (int i = 0; i < items.size(); i++) {
                if (i != currentIndex || items.size() == 1) {
                    left.add(i);
                }
            }
        }
        currentIndex = left.get(random.nextInt(left.size()));
        return true;
    }

    /** Moves to the track before the current one; the first track wraps only under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeat == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /** Adds a track for each entry of the parallel arrays. */
    private static void addTracks(List<AudioItem> out, String[] files, String[] titles,
            String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            out.add(new AudioItem(files[i], AudioItem.TrackType.parse(types[i]), titles[i],
                    descriptions[i]));
        }
    }

    /**
     * Builds a screen's list from its arrays as they are, on the calling thread. Remote playlists
     * among them are left to the manager's PlaylistExpander.
     */
    public static class PlaylistBuilder {
        public String folderName;
        public PlaylistSource source;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;
        public String id;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            addTracks(tracks, res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, null, tracks);
            playlist.folder = folderName;
            playlist.source = source;
            playlist.mode = mode;
            playlist.repeat = repeat;
            return playlist;
        }
    }

    /**
     * Builds a list from the arrays on a manager's worker thread, replacing each remote playlist
     * with the tracks it lists, fetched from its server. A cancel from another thread stops it.
     */
    public static class PlaylistExpander {
        public String path;
        public PlaylistSource source;
        public String folder;
        public int flag;
        private final String playlistId;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander withSources(String[] files, String[] titles,
                String[] descriptions, String[] types) {
            addTracks(tracks, files, titles, descriptions, types);
            return this;
        }

        /** The expanded list, or null when a remote playlist could not be read or on cancel. */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> expanded = new ArrayList<>();
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    if (track.isAsset() || !isPlaylistUrl(track.url)) {
                        expanded.add(track);
                        continue;
                    }
                    for (String[] entry : readEntries(track.url)) {
                        expanded.add(new AudioItem(entry[0], track.type,
                                entry[1] != null ? entry[1] : track.title, track.description));
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(playlistId, name, expanded);
                playlist.path = path;
                playlist.source = source;
                playlist.folder = folder;
                playlist.flag = flag;
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                finished = true;
            }
        }

        /** The {url, title} entries of a .pls or .m3u file; title is null where it has none. */
        private List<String[]> readEntries(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                String text = readText(c.getInputStream());
                return url.replaceFirst("[?#].*$", "").toLowerCase(Locale.US).endsWith(".pls")
                        ? parsePls(url, text) : parseM3u(url, text);
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** PLS: FileN=url and TitleN=title lines, in the order of N. */
        static List<String[]> parsePls(String baseUrl, String text) throws IOException {
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                String lower = line.trim().toLowerCase(Locale.US);
                boolean file = lower.startsWith("file");
                int eq = lower.indexOf('=');
                if ((!file && !lower.startsWith("title")) || eq < 0) {
                    continue;
                }
                try {
                    int n = Integer.parseInt(lower.substring(file ? 4 : 5, eq));
                    String value = line.trim().substring(eq + 1).trim();
                    String[] entry = entries.get(n);
                    if (entry == null) {
                        entry = new String[2];
                        entries.put(n, entry);
                    }
                    entry[file ? 0 : 1] = file ? new URL(new URL(baseUrl), value).toString() : value;
                } catch (NumberFormatException e) {
                    // not an entry line
                }
            }
            List<String[]> result = new ArrayList<>();
            for (String[] entry : entries.values()) {
                if (entry[0] != null) {
                    result.add(entry);
                }
            }
            return result;
        }

        /** M3U: a URL a line; "#EXTINF:length,title" names the URL after it. */
        static List<String[]> parseM3u(String baseUrl, String text) throws IOException {
            List<String[]> result = new ArrayList<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    result.add(new String[] {new URL(new URL(baseUrl), line).toString(), title});
                    title = null;
                }
            }
            return result;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Keeps a list as JSON in a private file of internal storage, with the time it was saved.
     * A manager's main thread may set state to CANCELLED while a load runs on its worker thread.
     */
    public static class PlaylistLoader {
        public enum State {
            PENDING,
            LOADING,
            SAVING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the loaded or saved list was saved, in ms since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that is not a list, IOException. */
        public void load(Context context, String filename) throws IOException {
            setState(State.LOADING);
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                lastModified = json.getLong("saved");
                Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("name", null), readTracks(json.getJSONArray("tracks")));
                loaded.path = json.optString("path", null);
                loaded.source = json.has("source")
                        ? PlaylistSource.valueOf(json.getString("source")) : null;
                loaded.folder = json.optString("folder", null);
                loaded.flag = json.optInt("flag");
                loaded.mode = PlaylistMode.valueOf(json.getString("mode"));
                loaded.repeat = RepeatMode.valueOf(json.getString("repeat"));
                loaded.currentIndex = json.getInt("current");
                playlist = loaded;
                setState(State.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                throw new IOException("not a playlist: " + filename, e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        private static List<AudioItem> readTracks(JSONArray array) throws JSONException {
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject t = array.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("url"),
                        AudioItem.TrackType.valueOf(t.getString("type")),
                        t.optString("title", null), t.optString("description", null));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                tracks.add(item);
            }
            return tracks;
        }

        /** The list that load read. */
        public Playlist build(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(State.SAVING);
            try {
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist)
                            .put("year", item.year));
                }
                JSONObject json = new JSONObject().put("saved", now)
                        .put("id", playlist.playlistId).put("name", playlist.name)
                        .put("path", playlist.path)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("folder", playlist.folder).put("flag", playlist.flag)
                        .put("mode", playlist.mode.name()).put("repeat", playlist.repeat.name())
                        .put("current", playlist.currentIndex).put("tracks", tracks);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                lastModified = now;
                setState(State.FINISHED);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /** A cancel stays: the worker thread does not overwrite it. */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        /** True once the loader has been cancelled: what it read is to be dropped. */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
