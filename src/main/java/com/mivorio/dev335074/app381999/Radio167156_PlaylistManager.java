/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. Callers build intents with an action and extras. onHandleIntent
 * handles them one at a time: it calls loadPlaylist or savePlaylist, or builds an expanded list.
 * onStartCommand acts on cancel requests as soon as they arrive. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static status queries
 * can read progress without a service instance. The loaded or expanded list is kept in the static
 * currentPlaylist, which the save and expand actions read and which is set before its broadcast
 * goes out.
 */
package com.mivorio.dev335074.app381999;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio167156_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent, except CANCEL, which is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.action.CANCEL";

    // appended to getActionPrefix()
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * The source and target filename extras share one key string, so a filename stored under
     * either constant is read back by both.
     */
    private static final String EXTRA_SOURCE_FILENAME = "com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TARGET_FILENAME = "com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or below turns off the staleness check in loadPlaylist. When the extra is
     * absent, DEFAULT_MAX_PLAYLIST_AGE_MS is used instead.
     */
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.mivorio.dev335074.app381999.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev335074.app381999.PlaylistManager.extra.STATUS";
    private static final String EXTRA_NEW_PLAYLIST_ID = "com.mivorio.dev335074.app381999.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_FILES_RESID = "com.mivorio.dev335074.app381999.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RESID = "com.mivorio.dev335074.app381999.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCS_RESID = "com.mivorio.dev335074.app381999.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RESID = "com.mivorio.dev335074.app381999.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app381999.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // SharedPreferences keys
    private static final String PREFS_NAME = "com.mivorio.dev335074.app381999.Radio167156.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * 24 hours (24 × 60 × 60 × 1000 = 86400000 ms), used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MS = 86400000L;

    /**
     * Holds the work in progress so that the main-thread onStartCommand and onDestroy can cancel
     * it. Volatile because the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the list outlives the service instance and is shared with getCurrentPlaylist
     * callers and with later expand and save intents.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio167156_PlaylistManager() {
        super("Radio167156_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String sourceFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio167156_PlaylistManager.class);
        i.putExtra(EXTRA_SOURCE_FILENAME, sourceFilename);
        i.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the file through a new loader and builds a Playlist, returning null on cancel,
     * failure, staleness or I/O error. The time is taken before loading. Example: with
     * maxAgeMillis 86400000 and a file modified 90000000 ms before now, age 90000000 exceeds the
     * max, so status becomes STALE and null is returned. A negative age, from a timestamp ahead of
     * the clock, also counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist.PlaylistLoader pl;
        Playlist playlistToLoad = null;
        loader = pl = new Playlist.PlaylistLoader();
        if (pl == null) {
            return null;
        }
        PlaylistStatus status;
        try {
            long now = System.currentTimeMillis();
            pl.load(this, filename);
            // Status is left unchanged here, so a failed load still reads LOADING when
            // onHandleIntent reports it.
            if (pl.isCancelled() || pl.isFailed()) {
                return null; // cancelled
            }
            long age = now - pl.lastModified;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlistToLoad = pl.build(this);
            // FRESH is stored before the audio service is notified. The caller publishes the list
            // afterwards.
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlistToLoad);
            return playlistToLoad;
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, separate from other read errors, for receivers
            // of the status extra.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return playlistToLoad;
    }

    /**
     * Reads only the stored preference, so it reflects the last setStatus from any instance. An
     * absent key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_KEY_STATUS)) {
                String status = sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(status);
            }
        }
        return ret;
    }

    /**
     * Broadcast actions are this prefix plus a broadcast.* suffix, so receivers must filter on the
     * joined string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.";
    }

    /**
     * Keeps the field, which broadcasts copy, in step with the stored copy. commit writes
     * synchronously, so a status query made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREFS_KEY_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Saves through a loader that wraps the playlist and is stored in loader, so a cancel reaches
     * it, though onDestroy skips it while status is SAVING. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader pl = new Playlist.PlaylistLoader(playlist);
            loader = pl;
            if (pl == null) {
                return;
            }
            try {
                pl.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status field, so setStatus must run first. The filename and id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_SOURCE_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_NEW_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SOURCE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
     * the loader reported failure.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_SOURCE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio167156_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the stored status, so they work from any context without reaching the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager is created here because every handler branch ends in a local broadcast
     * sent through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get a broadcastManager instance
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled. Only a loading or pending loader and a running or
        // pending expander are stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isPending()) {
                    // The loader is cancelled by setting its state field directly.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so load, expand and save
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding holds for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_SOURCE_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag takes precedence over a result, so a list loaded just as a
                // cancel arrived is dropped and not made current.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so a receiver that calls
                        // getCurrentPlaylist gets this list.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_SOURCE_FILENAME, filename);
                        // this is the loaded playlist's ID
                        broadcast.putExtra(EXTRA_NEW_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = Radio167156_PlaylistManager.currentPlaylist;
                // Expanding needs a loaded list as its base. Without one, the action fails at
                // once.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist;
                String oldPlaylistId = oldPlaylist.playlistId;
                // Each of the four resource id extras is passed straight to getStringArray, so a
                // caller must supply all of them.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESID, 0);
                final int playlistTitlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESID, 0);
                final int playlistDescsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCS_RESID, 0);
                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RESID, 0);
                final String filename = intent.getStringExtra(EXTRA_TARGET_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty. A
                // missing filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived earlier is reported here. Because cancelled stays true,
                // the final error branch below is skipped.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.playlistId);
                    newPlaylist = null;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        Playlist.PlaylistExpander pb;
                        // The new playlist is built from the old playlist's id and name, and
                        // path, source, folder and flag are copied over, so only the tracks come
                        // from the resource arrays.
                        expander = pb = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.name);
                        if (pb != null) {
                            String files[] = res.getStringArray(playlistFilesResId);
                            String titles[] = res.getStringArray(playlistTitlesResId);
                            String descriptions[] = res.getStringArray(playlistDescsResId);
                            String trackTypes[] = res.getStringArray(playlistTrackTypesResId);
                            pb.path = oldPlaylist.path;
                            pb.source = oldPlaylist.source;
                            pb.folder = oldPlaylist.folder;
                            pb.flag = oldPlaylist.flag;
                            newPlaylist = pb.withSources(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }
                // A cancel made while the list was being built takes precedence over the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (newPlaylist != null) { // expand successful
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded list before currentPlaylist is replaced
                    // by it.
                    AudioService.notifyPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // set a new current playlist
                        currentPlaylist = newPlaylist;
                        // this is the expanded playlist's ID
                        broadcast.putExtra(EXTRA_NEW_PLAYLIST_ID, newPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving moves status on from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist leads to ERROR_SAVING and
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_TARGET_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
     * work already running on the worker thread. The intent is still passed on and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop. onDestroy then repeats the cancel checks on
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
