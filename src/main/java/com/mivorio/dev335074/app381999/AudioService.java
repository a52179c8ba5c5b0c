/*
 * Runs one MediaPlayer at a time for the Playlist it holds. It is driven by start commands and by
 * the methods that bound screens call, and it reports back through local broadcasts. A PLAY for a
 * list it does not hold registers a receiver for that list's manager and sends the load
 * PendingIntent; it plays once the static loadedPlaylist carries the awaited id. playTrack
 * releases the old player, picks an asset, a downloaded file or the URL as the source, and
 * prepares it in the background; onPrepared starts it and onCompletion advances the list. A
 * failure or the end of the list leads to stop(), which leaves the foreground and stops the
 * service, and each state change is copied into the playlist and broadcast with the player type.
 */
package com.mivorio.dev335074.app381999;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a radio screen's Playlist through MediaPlayer: live streams and remote files from their
 * URLs (or from the cache's copy once it is downloaded), assets from the list's asset folder.
 * Screens bind it (LocalBinder) and drive it with the audio.action.* intents; it tells them what
 * it does with local broadcasts, and while it plays, its notification reopens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or onError; getPosition, getDuration,
     * pause and seek touch the player only in Playing or Paused.
     */
    public enum PlayerState {
        Stopped,
        Playing,
        Preparing,
        Paused
    }

    /**
     * Prefixes every action, broadcast and extra name here, and also the AudioCache broadcast
     * actions and extras that cacheReceiver and onCreate read.
     */
    private static final String PREFIX = "com.mivorio.dev335074.app381999.";

    /**
     * Start-command actions, each handled by one branch of onStartCommand; the get*Action methods
     * return them.
     */
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /** Moves playback to EXTRA_SEEK_POSITION ms. */
    static final String ACTION_SEEK = PREFIX + "audio.action.SEEK";

    /**
     * Each of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so only
     * receivers in this process get them.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * EXTRA_STATE carries PlayerState.name(), so a receiver can turn it back with
     * PlayerState.valueOf.
     */
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * A single id is passed to every startForeground call, so each showNotification replaces the
     * same notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 167155;

    /** The list that a PlaylistManager last loaded from storage. */
    private static volatile Playlist loadedPlaylist;

    /** The player type of the screen that drives the service; sent with each state change. */
    public int playerType;

    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    /** Files that AudioCacheService has downloaded, by the URL they came from. */
    private final Map<String, String> downloadedFiles = new HashMap<>();
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * The track that playTrack last chose; stop() does not clear it, so getTitle and hasTrack
     * still report it after playback ends.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * setState and setPlaylist copy this value into playlist.state.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set by playTrack: true only when the player reads the item's URL itself rather than an asset
     * or a downloaded file.
     */
    private boolean streaming;
    /**
     * Read only in setPlaylist, where it decides whether a list handed over while Stopped starts
     * at once.
     */
    private boolean autoStart;

    /** A PLAY waiting for its list from a PlaylistManager. */
    private BroadcastReceiver managerReceiver;
    /**
     * pendingPlaylistId is the list id that managerReceiver waits for, and pendingTitle stands in
     * as the now-playing text meanwhile; stopWaiting clears both but leaves pendingTrack as it is.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    private String pendingTitle;

    /**
     * Records every DOWNLOADED or ALREADY_IN_CACHE report so that playTrack can play the local
     * copy; a later report for the same URL replaces the earlier path.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
            // A broadcast that lacks either extra is ignored.
            if (fromUri != null && toPath != null) {
                downloadedFiles.put(fromUri, toPath);
            }
        }
    };

    /** Called on a manager's worker thread with a list it has loaded from storage. */
    public static void notifyPlaylistLoaded(Playlist playlist) {
        // The field is volatile, so the main thread's receiver sees a write made on the manager's
        // worker thread.
        loadedPlaylist = playlist;
    }

    /** Called on a manager's worker thread with the expanded form of a list. */
    public static void notifyPlaylistExpanded(Playlist expanded) {
        Playlist loaded = loadedPlaylist;
        // The expansion replaces only a list with the same id; an expansion of another list, or
        // one that arrives before any load, is dropped.
        if (loaded != null && expanded != null
                && TextUtils.equals(loaded.playlistId, expanded.playlistId)) {
            // It takes the place of a copy loaded before the expansion.
            loadedPlaylist = expanded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache receiver stays registered for the whole life of the service, and onDestroy
        // unregisters it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without EXTRA_PLAYER_TYPE keeps the current player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 means no track was given; play() then falls back to the list's current track, or
            // to 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The list is loaded through its manager only when the intent names a list and carries
            // a load intent, and the service holds no list or a different one; in every other case
            // the track is played from the list the service already holds.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                playWhenLoaded(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause applies only while Playing; during Preparing the request is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                showNotification();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A false from advance, or having no list at all, stops the service.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track that previous() leaves as current is started again from its beginning,
            // because playTrack always builds a new player.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_SEEK.equals(action)) {
            // Seek applies only to a prepared player; the position where it lands is broadcast
            // from onSeekComplete.
            if (state == PlayerState.Playing || state == PlayerState.Paused) {
                player.seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
            }
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends any list wait and frees the player before the cache receiver is unregistered.
        stopWaiting();
        releasePlayer();
        broadcastManager.unregisterReceiver(cacheReceiver);
        super.onDestroy();
    }

    /**
     * Plays a track of a list that the service does not hold: has the list's manager load its
     * saved copy (loadIntent), then plays the track once the manager broadcasts it.
     */
    private void playWhenLoaded(String playlistId, int index, String title, String managerPrefix,
            PendingIntent loadIntent) {
        // Only one wait exists at a time: a newer PLAY for a list the service does not hold
        // replaces the earlier receiver.
        stopWaiting();
        pendingPlaylistId = playlistId;
        pendingTrack = index;
        pendingTitle = title;
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // The action alone decides the outcome: the PLAYLIST_LOADED suffix means success,
                // and the only other action registered here, PLAYLIST_NOT_LOADED, means failure.
                boolean ok = intent.getAction().endsWith("broadcast.PLAYLIST_LOADED");
                // A load of some other list, or one not yet stored in loadedPlaylist, is ignored,
                // and the wait goes on.
                if (ok && (loaded == null || !TextUtils.equals(pendingPlaylistId, loaded.playlistId))) {
                    return;
                }
                // The track is read before stopWaiting ends the wait; play() turns an invalid
                // index such as -1 into the list's current track, or 0.
                int track = pendingTrack;
                stopWaiting();
                if (ok) {
                    setPlaylist(loaded);
                    play(track);
                } else {
                    broadcastError(getString(R.string.audio_service_playlist_unavailable));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // The action names are built from the manager prefix that the PLAY intent carried, so only
        // that manager's broadcasts match.
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
        // pendingTitle is already set at this point, so screens show the awaited track's title
        // while the list loads.
        broadcastNowPlayingText();
        try {
            // The receiver is registered before sending, so a fast reply is not missed; a
            // cancelled PendingIntent only ends the wait.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
        }
    }

    private void stopWaiting() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        pendingPlaylistId = null;
        pendingTitle = null;
    }

    /** Resumes the paused track when index is it (or -1); otherwise plays the track at index. */
    private void play(int index) {
        // With no list, or an empty one, PLAY does nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index -1 with current index 3 plays track 3; with an invalid current index it
        // plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex())
                    ? playlist.getCurrentIndex() : 0;
        }
        // Playback resumes only when the service is paused on the same item, as AudioItem.isSame
        // judges it; in any other case, including while another track plays, the track is started
        // fresh.
        if (state == PlayerState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
            showNotification();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // The old player is always released before a new one is made, so at most one MediaPlayer
        // exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Sources are tried in this order: an asset, then a downloaded file that still exists
            // on disk, then the URL itself, which marks the track as streaming.
            String downloaded = downloadedFiles.get(currentItem.url);
            // The cache map covers files downloaded before this service registered its receiver; a
            // null cache skips this step.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (downloaded == null && cache != null && cache.isCached(currentItem.url)) {
                // Downloaded before this service heard of it.
                downloaded = cache.getItemPath(cache.getFilePath(currentItem.url));
            }
            if (currentItem.isAsset()) {
                // The asset path is the list's folder, a slash and the item's url; for example,
                // folder "radio" and url "a.mp3" give "radio/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    afd.close();
                }
                streaming = false;
            } else if (downloaded != null && new File(downloaded).exists()) {
                player.setDataSource(downloaded);
                streaming = false;
            } else {
                player.setDataSource(currentItem.url);
                streaming = true;
            }
            // Preparation runs in the background; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            failed();
            return;
        }
        // Broadcast order is the state, then the track index, then the title, then the
        // notification update.
        setState(PlayerState.Preparing);
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(changed);
        broadcastNowPlayingText();
        showNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track moves on by the list's own rules for COMPLETED; false ends playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports where the seek actually landed, which can differ from the requested position.
        broadcastPosition(mp.getCurrentPosition());
    }

    private void failed() {
        // The message is built before stop(), while currentItem and any pendingTitle still name
        // the failed track, because stop clears pendingTitle.
        String error = getString(R.string.audio_service_error_playing, getTitle());
        stop();
        broadcastError(error);
    }

    private void stop() {
        // Ends any list wait, frees the player, reports Stopped and position 0, removes the
        // notification and stops the service; screens still bound keep the service alive until
        // they unbind.
        stopWaiting();
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastPosition(0);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The held list gets the same state value.
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** The ongoing notification; tapping it reopens the list's screen (its id is the class). */
    private void showNotification() {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; creating the channel again with the same id
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        if (playlist != null && playlist.playlistId != null) {
            // The playlist id is used as an activity class name in this package; with no id, the
            // intent names no component.
            open.setClassName(this, playlist.playlistId);
        }
        open.putExtra("fromNotification", true);
        // The icon shows the pause symbol while Paused and the play symbol in every other state.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlayerState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true);
        // Called on every state change, so the service stays in the foreground and its
        // notification shows the current title and icon.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The list takes the current state; with autoStart on and the service Stopped, a list
        // whose current index is valid starts playing at once.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
            if (autoStart && state == PlayerState.Stopped
                    && playlist.isValidIndex(playlist.getCurrentIndex())) {
                playTrack(playlist.getCurrentIndex());
            }
        }
    }

    /** When on, a list handed over while stopped starts playing at its current track. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * The now-playing text: the track's title (its URL if untitled), the title of a track that
     * waits for its list, or "" with no track.
     */
    public String getTitle() {
        // A waiting title comes first, even over a track that is still playing.
        if (pendingTitle != null) {
            return pendingTitle;
        }
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the URL.
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.url;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Elapsed ms of the current track, -1 when nothing is playing or paused. */
    public int getPosition() {
        // The check on state is needed because player is null when Stopped and not ready while
        // Preparing.
        return state == PlayerState.Playing || state == PlayerState.Paused
                ? player.getCurrentPosition() : -1;
    }

    /** Length in ms of the current track, 0 when it has none (a live stream) or nothing plays. */
    public int getDuration() {
        // Math.max turns the negative duration that MediaPlayer reports when none is known, as for
        // live streams, into 0.
        return state == PlayerState.Playing || state == PlayerState.Paused
                ? Math.max(player.getDuration(), 0) : 0;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** True when stopped: the service is free to play a list from the start. */
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track comes from the network rather than from a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // With no list, this reports SEQUENTIAL.
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeat) {
        if (playlist != null) {
            // Ignored when no list is held.
            playlist.repeat = repeat;
        }
    }

    /** Stops the current track at once, as the STOP action does. */
    public void stopPlayback() {
        stop();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getSeekAction() {
        return ACTION_SEEK;
    }
}
