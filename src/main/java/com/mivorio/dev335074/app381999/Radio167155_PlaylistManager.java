/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to in-process listeners through local broadcasts. A load reads stored playlist
 * info, rejects it as stale when it is older than the requested age, and otherwise builds the
 * playlist and makes it current. An expand combines the current playlist with string-array
 * resources and may then save the result; a save writes the current playlist to a file. Each step
 * records a status both in a volatile field and in private shared preferences, so other components
 * can poll it through the static query methods. Cancel requests are acted on as they arrive and
 * mark the active loader or expander as cancelled.
 */
package com.mivorio.dev335074.app381999;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService calls onHandleIntent for queued requests one after another on a single worker
 * thread, while onStartCommand and onDestroy run on the main thread, which is why the fields both
 * sides touch are volatile.
 */
public class Radio167155_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.";
    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ string defined here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Load request: expects EXTRA_FILENAME and optionally EXTRA_MAX_AGE in milliseconds, where
     * zero or less disables the age check.
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     * Expand request: reads the four resource-id extras and, optionally, EXTRA_FILENAME with
     * EXTRA_SAVE_AFTER_EXPANDING to write the result.
     */
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Save request: writes the current playlist to the file named in EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel request: acted on in onStartCommand as soon as it arrives, so it can interrupt work
     * already running on the worker thread; onHandleIntent does nothing with it when its turn
     * comes.
     */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /*****************************************************
     * Intent extras
     ---
     * Extras used in requests and broadcasts.
     *****************************************************/

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A long in milliseconds giving the oldest stored playlist info a load accepts.
     */
    public static final String EXTRA_MAX_AGE =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the name of the PlaylistStatus constant in effect when the broadcast was sent.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.STATUS";
    /**
     * Ids of string arrays, read with a default of 0 when absent; the four arrays are handed
     * together to the expander.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean, honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev335074.app381999.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*****************************************************
     * Intent actions for broadcasting events
     ---
     * Error and not-loaded events carry EXTRA_STATUS,
     * a String representation of the current status.
     *****************************************************/

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when loading ended without a playlist and without a cancel, for example because the
     * data was stale or the file was not found; EXTRA_STATUS tells which.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries EXTRA_PLAYLIST_ID of the expanded playlist, which has already become the current
     * one.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for failed or cancelled requests; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only
     * when known.
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader of the request in progress, replaced at each load or save; kept in a field so
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander of the expand in progress, kept so a cancel or destroy can stop it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request; checked after a load and before and after an expand.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio167155_PlaylistManager() {
        super("Radio167155_PlaylistManager");
    }

    /**
     * A max age of 0 means the stored data is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Radio167155_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status stored in shared preferences, so it answers without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome is reported through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled, but the loader is left alone while saving, so a
        // save in progress is not abandoned.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null) {
            if (playlistStore.isLoading() ||
                    playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() ||
                    playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Each branch first sets an in-progress status so pollers see the work as running, then ends
     * with a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When EXTRA_MAX_AGE is absent the limit defaults to 86400000 ms, one day (24 × 60
                // × 60 × 1000).
                final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A null or empty name gives ERROR_LOADING; the error broadcast then carries no
                // filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMsecs);

                    // Cancellation wins over any result: even if a playlist was built, a cancel
                    // flag on the service, loader or expander reports CANCELLED_LOADING instead.
                    if (cancelRequested ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so the rest of the branch works on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                final Playlist baseList = currentPlaylist;

                if (baseList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = baseList.playlistId;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveFilename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test; savePlaylist then refuses it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Playlist expandedList;

                    // Checked before the resources are read, so a cancel that arrived earlier
                    // skips the work.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.playlistId);
                        expandedList = null;
                    }
                    else if (baseList == null) {
                        expandedList = null;
                    }
                    else {
                        final Resources res = getResources();

                        if (res != null) {
                            // The expander starts from the base list's id and name and takes over
                            // its path, source, folder and flag below, so the expanded list keeps
                            // the base list's identity.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            baseList.playlistId,
                                            baseList.name);
                            if (playlistExpander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] types =
                                        res.getStringArray(typesResId);

                                playlistExpander.path = baseList.path;
                                playlistExpander.source = baseList.source;
                                playlistExpander.folder = baseList.folder;
                                playlistExpander.flag = baseList.flag;
                                // withSources receives the four arrays in files, titles,
                                // descriptions, types order; build produces the expanded playlist.
                                expandedList = playlistExpander.withSources(files, titles,
                                        descriptions, types).build();
                            }
                            else {
                                expandedList = null;
                            }
                        }
                        else {
                            expandedList = null;
                        }
                    }
                    // A cancelled expander reports CANCELLED_EXPANDING even when a list was built;
                    // otherwise a built list becomes current and is announced to AudioService and
                    // to listeners before any save.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(expandedList);
                        broadcastPlaylistExpanded(expandedList);
                        // Saving runs after the expanded broadcast, so listeners see EXPANDED
                        // before SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, saveFilename);
                        }
                    }
                    else if (!cancelRequested) {
                        // When cancelRequested is set, the cancel was already reported at the
                        // start of the branch, so no second error is sent here.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // savePlaylist reports ERROR_SAVING itself when there is no current playlist or no
                // filename.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * request that is already running. The cancel intent is still passed on to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the built playlist only when the stored data was read, was neither cancelled nor
     * failed, and is within the age limit; otherwise it returns null, leaving the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist playlist = null;

        // Stored in the field before reading, so a cancel that arrives during the read can mark
        // it.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before the read, so the time the read takes does not count toward the age.
                final long nowMsecs = System.currentTimeMillis();

                // Retrieve the stored playlist info.
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() &&
                        !playlistStore.isFailed()) {
                    // The stored playlist info was read successfully.

                    final long ageMsecs =
                            nowMsecs - playlistStore.lastModified;

                    // Age is checked only when maxAgeMsecs > 0. Example: with a limit of 86400000
                    // and lastModified 90000000 ms ago, the age exceeds the limit, so the status
                    // becomes STALE and no playlist is built; a lastModified in the future gives a
                    // negative age, which is also STALE.
                    if (maxAgeMsecs > 0 && (ageMsecs < 0 ||
                            ageMsecs > maxAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistStore.build(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by writeStatus from the same preferences file, or UNKNOWN when
     * none is stored. valueOf turns the stored string back into a constant, so it must be one of
     * PlaylistStatus's names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev335074.app381999.Radio167155.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains("STATUS")) {
                playlistStatus =
                        PlaylistStatus.valueOf(
                                settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * Replaces the static current playlist used by expand and save requests.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast when the
     * playlist or filename is missing or empty or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // This writing loader also becomes playlistStore, which onDestroy leaves alone while
            // the status is SAVING.
            playlistStore =
                    new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, so broadcasts sent right after report the new status; it is then
     * persisted for readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev335074.app381999.Radio167155.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist becomes current before the broadcast, so receivers calling
            // getCurrentPlaylist get it.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.playlistId);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Made current before sending, as with a loaded playlist, so receivers can fetch it at
            // once.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.playlistId);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Callers set the failure status first, and its name travels in EXTRA_STATUS. A null filename
     * or id is left out rather than sent as a null extra.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
