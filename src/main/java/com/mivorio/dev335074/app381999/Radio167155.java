/*
 * Shows a list of radio tracks and drives their playback through a bound audio service, and their
 * downloads through a bound cache service. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes all of it. Playback itself is left running in the
 * service. The list is either built on the spot from resource arrays or loaded, expanded and saved
 * by a playlist manager service, which reports back by broadcast and hands the list over through a
 * static current-playlist slot. Audio service broadcasts keep the seek bar, time text, title and
 * play/pause buttons in step. Cache broadcasts start a background task that brings each row's
 * cache state in line with the files on disk and with the player.
 */
package com.mivorio.dev335074.app381999;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio167155 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean showProgress = true;

    /**
     * Receives results from the set-ringtone service that setAsSound starts. Both the success
     * action and the error action are matched, but neither one changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev335074.app381999.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to update once the sound has been set
            } else if ("com.mivorio.dev335074.app381999.SetRingtoneService.ERROR".equals(action)) {
                // errors are not shown here
            }
        }
    }

    /**
     * Registered in onStart and set back to null in onStop. While it is null no receiver is
     * registered, which is how onStart knows to register one.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Mirrors audio service broadcasts onto the controls, the track title and the list rows. While
     * the service is playing some other list, the broadcasts are dropped, so that list cannot move
     * this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // This early return covers every action, error messages and now-playing text included.
            // It is taken when no service is bound yet, when there is no playlist, or when the
            // service's list does not match this one.
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev335074.app381999.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must hold the exact name of an AudioService.PlayerState
                // constant. Enum.valueOf throws for any other string, and for a missing extra.
                String state = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app381999.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {

                    case Stopped:
                        // onStop sets seekBar to null, so the first broadcast after a restart has
                        // to look the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // On Stopped the time goes back to 0:00 and the play button shows. The
                        // title is cleared unless it already reads the no-track string, so that
                        // message is kept.
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The blink runnable toggles visibility on each run and could stop while
                        // the time is hidden. The view is therefore made visible again after every
                        // stop.
                        if (currentTimeView != null && blinkHelper != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlaying also posts progressUpdater, so from here the seek bar
                        // and the time advance once a second.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && blinkHelper != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        // set now playing text
                        if (audioService != null) {
                            String title = audioService.getTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && blinkHelper != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blinking. Each other state here
                        // stops it and leaves the time visible.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each row shows whether it is the current item and in which state, so the whole
                // list is redrawn after any state change. recyclerView is set in onCreate and is
                // not checked for null.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev335074.app381999.broadcast.POSITION_CHANGED".equals(action)) {

                // The position uses the same units as AudioService.getPosition, whose getDuration
                // value progressUpdater sets as the seek bar maximum. The time text is updated
                // even when no seek bar is present.
                int pos = intent.getIntExtra("com.mivorio.dev335074.app381999.extra.SEEK_POSITION", 0);

                if (seekBar != null) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    setTimeText(TimeFormat.format(pos));
                }

            } else if ("com.mivorio.dev335074.app381999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. Non-empty text becomes "" while
                // the service is stopped and the title is not already the no-track string, so a
                // stopped player shows a blank title rather than an old track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev335074.app381999.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev335074.app381999.broadcast.ERROR".equals(action)) {
                // The error message takes the place of the track title. A missing message leaves
                // the title as it was.
                String errMsg = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Listens to the cache service for both status changes and completed loads of its cache data.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded map is checked against the files and the player again. A status change does
            // not re-run the task, as the task's own status changes would start it again.
            if ("com.mivorio.dev335074.app381999.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && audioCacheService != null) {
                // Any running task is cancelled before a new one starts, so only one pass writes
                // cache states at a time. A cancelled task skips its list refresh in
                // onPostExecute.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheStateTask();
                // radio has to be set before execute, because doInBackground reaches the playlist
                // and both services only through this field.
                cacheTask.radio = Radio167155.this;
                cacheTask.execute();
            }
            // The rows show each item's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the results of the playlist manager service. A loaded or expanded list is read from
     * the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced, since it compares the service's list
                // with the old one. It is true when the service has no list or is on a list
                // matching the old one, so taking over the new list disturbs nothing else.
                boolean serviceIsActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // A freshly loaded list always starts with repeat OFF. Its mode carries over
                // through getPlaylistMode, which here still reads the old playlist, then the
                // service, then falls back to SEQUENTIAL.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio167155_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeat = repeat;
                    playlist.mode = mode;

                    // The service state is copied before the rows are rebuilt, so the adapter
                    // already sees the carried-over current index and player state.
                    copyServiceState(playlist);
                    refreshList();
                    // The list that was just loaded is written back through the manager. The
                    // manager's PLAYLIST_SAVED broadcast is matched below but changes nothing.
                    savePlaylist();

                    // The new list goes to the service only if the service was idle or on the old
                    // list. copyServiceState may already have handed it over.
                    if (serviceIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Once the title and buttons are refreshed, a paused service gets the blinking
                    // time again, since the receiver skips Paused broadcasts until the lists
                    // match.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The manager found no usable saved list, so the list is expanded from the
                // resource arrays. That answer comes back as PLAYLIST_EXPANDED or as ERROR.
                expandPlaylist();

            } else if ("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // This branch handles an expanded list the same way as a loaded one, but does not
                // save it here, because expandPlaylist asks the manager to save after expanding.
                // The refresh animation stops even when no list came back.
                boolean serviceIsActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio167155_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeat = repeat;
                    playlist.mode = mode;

                    copyServiceState(playlist);
                    refreshList();

                    if (serviceIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING
                // stops the refresh animation, and every other status leaves it running.
                String error = intent.getStringExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the new playlist to the audio service, keeping the service's current track and state
    private void copyServiceState(Playlist newPlaylist) {

        // Nothing happens without a bound service or a new list. When the service has no list, the
        // new one is handed over with its own index and state.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.resetCachedState();

                // When isSameList reports that the service list differs from the activity's list,
                // the service's current track is carried over. This happens only if the service
                // list matches the new list. Otherwise the method returns before setPlaylist, and
                // the service keeps its own list.
                if (!servicePlaylist.isSameList(playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own current index is trusted only if the item at that
                    // index is the one the service is playing. For example, if it points at index
                    // 2 while the playing item sits at index 4 of the new list, indexOf returns 4.
                    // If indexOf fails, the lookup falls back to the item's URL.
                    int newTrackPos = servicePlaylist.getCurrentIndex();
                    if (newTrackPos == -1 ||
                            !AudioItem.isSame(
                                    servicePlaylist.getItem(newTrackPos),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {

                            newTrackPos = newPlaylist.indexOf(nowPlaying);
                            if (newTrackPos == -1) {
                                newTrackPos = newPlaylist.indexOfUrl(nowPlaying.url);
                            }
                        } else {
                            newTrackPos = -1;
                        }
                    }

                    // A position left at -1, or one outside the new list, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(newTrackPos)) {
                        newPlaylist.setCurrentIndex(newTrackPos);
                    }
                }

                // copy player state
                newPlaylist.state = audioService.getState();
            }

            // Reached either with an empty service list or after the state copy. The fixed player
            // type 3 is set on every handover, here and elsewhere in the class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for an item. For example, title "Song", album "A", no artist, year
     * "1999" and URL "u" give "Song (A, 1999) u". An item with no title gives its URL alone. The
     * result is always wrapped in the listening_to string, even when it is empty.
     */
    private String describeItem(AudioItem item) {

        String result = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty. Whatever present fields come after the first are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {

                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                result = title;
            } else {
                if (item.url != null && item.url.length() > 0) {
                    result = item.url;
                }
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Together these carry one set-as-sound request across the rationale dialog, the runtime
     * permission callback and the write-settings screen. pendingPermRequest holds the sound type
     * 1, 2 or 3, and pendingTrackIndex holds the list position. -1 in either means no request is
     * pending.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;

    private void setAsSoundWithPermission(int type, int pos) {

        // pendingPermRequest holds the sound type (1 ringtone, 2 notification, 3 alarm), which is
        // also used as the permission request code. pendingTrackIndex holds the list position.
        // onRequestPermissionsResult and onActivityResult read both back.
        pendingPermRequest = type;
        pendingTrackIndex = pos;

        // Without storage write permission nothing is set yet. The request finishes in
        // onRequestPermissionsResult, which reads the type back as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for a rationale, it is shown first. OK requests the
            // permission using the stored type, while the negative button or cancelling drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio167155.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        dialogClick,
                        dialogCancel);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // This return leaves both pending values set, so the permission callback can still
            // find the track.
            return;
        }

        // Maps the menu's sound type onto a RingtoneManager constant. Any other type sets nothing,
        // and the pending values are cleared all the same.
        switch (type) {
            case 1: setAsSound(pos, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(pos, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first, then opens the system write-settings screen. onActivityResult picks
     * the request up again under request code 50 and continues with the storage permission check.
     */
    private void requestWriteSettingsPermission(int type, int pos) {

        pendingPermRequest = type;
        pendingTrackIndex = pos;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev335074.app381999"));
                                // the result comes back in onActivityResult with request code 50
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types from setAsSoundWithPermission. An empty grant
     * array, as when the request is interrupted, counts as denied. The pending values are cleared
     * for every request code, including the ones passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // If writing settings is allowed now, the stored request re-enters
            // setAsSoundWithPermission, which goes on to check storage permission. If it is still
            // not allowed, the request is dropped. Other request codes go straight to super.
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermRequest, pendingTrackIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list behind the rows. Receivers can replace it, and on connect the service's matching
     * instance can take its place, so this field and the service may end up holding the same
     * object.
     */
    private Playlist playlist;
    private PlayerMode playerType = PlayerMode.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * One helper is shared by every instance of the activity because the field is static.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio167155_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Carries all broadcasts this activity listens to. It is obtained in onCreate, before onStart
     * registers any receiver.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheStateTask cacheTask;

    /**
     * serviceBound turns true in onServiceConnected. bindingPending turns true when bindService is
     * called and is only cleared in onStop. Together they stop onStart from binding twice and let
     * onStop unbind a bind that never connected.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean bindingPending = false;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is cast to LocalBinder, and its serviceRef gives the service. The result
            // may still be null, which is why the steps below check audioService.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

            serviceBound = true;

            // The controls are refreshed first so that they show whatever the service is already
            // playing as soon as it connects.
            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // An empty service takes this list with auto start off. A service on a matching list
            // keeps it, and this activity and the adapter switch to the service's instance so both
            // share one current index and state. A service on some other non-empty list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // use service's version
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins. Failing that, a fresh
                // launch that did not come from a notification plays the first track. Either flag
                // is used up once it has run.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindingPending;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();

            cacheBound = true;

            // The cache service is pointed at its shared cache file and preloads this activity's
            // own one. A reconciliation pass then runs against the current list.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio167155_cache.dat");

            // Brings the rows' cache states in line with the files and the player.
            cacheTask = new CacheStateTask();
            cacheTask.radio = Radio167155.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            currentLoader = null;
        }
    };

    /**
     * Each run flips the time text between visible and invisible. textBlinkState holds the value
     * the next run will apply, so repeated runs make the time of a paused track blink.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    private AudioCache currentLoader;
    private boolean textBlinkState = false;

    /**
     * These flags gate the matching context menu entries both when the menu is built and when an
     * entry is handled. The ringtone entry also needs a phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean configChanging;

    /**
     * Everything shown in track info dialog 2. onSaveInstanceState saves it and onCreate restores
     * it, so the dialog comes back with the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    private boolean startProgressWhenReady;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up. It is non-null while progress dialog 3 is running,
     * and it is saved so a recreated activity can restart the lookup.
     */
    AudioItem contextItem;
    /**
     * The lookup task in flight. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoLoader infoTask;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Set when the list can be
     * expanded, and restored from saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * True when the resource arrays call for the manager to expand the list. It chooses between
     * the manager path and building from resources in onCreate, and it enables the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Asks for the first track to be played once both the list and the service are ready.
     * Whichever of refreshList or onServiceConnected gets there with both ready uses it up.
     */
    private boolean autoPlayPending;

    // the last live stream whose track info could not be read
    volatile String lastBadHtml;

    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio167155_activity_title);

        // Fills the controls placeholder with the radio control layout. View.NO_ID keeps the id
        // that the inflated root already has in that layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Letting go of the seek bar moves playback of this list there.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    // A seek is sent only while the service plays this list. The position goes as
                    // an extra on the service's own seek action, in the units that progressUpdater
                    // set as the seek bar maximum.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getSeekAction(), null,
                                Radio167155.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev335074.app381999.extra.SEEK_POSITION", bar.getProgress());
                        startService(intent);
                    }
                }
            });
        }

        // Each control gets a click listener only if its view exists in the inflated layout.
        // updatePlayPauseButtons repeats the same lookups.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The code below and many handlers use recyclerView without a null check, so the
        // audio_main layout has to contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor is looked up once per instance and passed along when the app name is used
        // in share text.
        if (defaultColor == -1) {
            defaultColor = ActivityIntents.getDefaultColor(this);
        }

        Intent intent;
        boolean fromNotification;

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {

            // A restored contextItem means a lookup was running, and that counts as restoring
            // track info. The list load below then gets max age 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            contextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (contextItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back on screen at once, before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is the index to play once the service and the list are ready, with -1
            // meaning none. Coming from a notification only suppresses the automatic first track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is neither loading nor expanding, this instance starts the list itself.
        // Otherwise it waits for the manager's broadcasts.
        if (!Radio167155_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio167155_track_types,
                    R.array.Radio167155_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // if the activity wasn't showing the track info then preserve the list,
                // so don't load if it is recent
                long maxAge =
                        !showingTrackInfo && !restoringTrackInfo ?
                                24 * 60 * 60 * 1000L :
                                0L;
                loadPlaylist(maxAge);

            } else {

                // A list that cannot be expanded is built synchronously from the four resource
                // arrays under a fixed folder name. It starts with repeat OFF and with the class
                // name as its id, then refreshList shows it and may start auto play.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folderName = "Radio167155/radio_playlist_22";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio167155_track_files,
                        R.array.Radio167155_track_titles,
                        R.array.Radio167155_track_descriptions,
                        R.array.Radio167155_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.mode = getPlaylistMode();
                resourceBuilder.repeat = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }

        } else {

            // only the first time through use the playlist type to
            // decide whether to show the refresh action
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio167155_track_types,
                        R.array.Radio167155_track_files);
                needRefreshAction = playlistExpandable;
            }

            // startRefreshAnimation only records the request if the menu is not built yet.
            // onCreateOptionsMenu then starts the animation.
            if (Radio167155_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAdWithPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the text color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAdWithPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    int defaultColor = -1;
    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a shared file name. This is separate from the
     * activity-private preferences that hold the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app381999.AudioActivity", MODE_PRIVATE);
    }

    private final Handler handler = new Handler();
    private int autoPlayTrack = -1;

    /**
     * Scrolls back to the row saved by saveListState, or to row 0 when nothing is saved.
     */
    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. When no row is fully visible, NO_POSITION becomes 0. With
     * a playlist, its player state name and current index are saved too. commit writes
     * synchronously before returning.
     */
    private void saveListState() {

        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is bound, a list exists and the two lists match. Most controls
        // use this to tell this list's playback apart from any other.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {

        // Before API 23 (M), writing system settings needs no user grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio() {

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE blocks
        // ringtones.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String statusText;

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it still gets saved and
        // compared against the no-track string.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only when the caller reports playing and the service is playing
        // this list. Exactly one of play and pause is visible whenever both views exist.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * While the service is playing, posts itself again every 1000 ms. The chain ends on the first
     * run that finds the service not playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    seekBar.setMax(audioService.getDuration());
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updateNowPlaying() {

        // Does nothing unless this list is the one playing. The title is set here only while
        // trackTitleView is null, which is the case after onStop or playTrack.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }
                int pos = audioService.getPosition();
                String time = "0:00";
                if (pos != -1) {
                    time = TimeFormat.format(pos);
                }
                setTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void applyTheme(int color) {

        // -1 means use the text color of the toolbar theme attribute. If that attribute resolves
        // to 0, the previous toolbarTextColor stays.
        if (color != -1) {
            toolbarTextColor = color;
        } else {
            int toolbarTheme = ThemeAttrs.getStyleAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                toolbarTextColor = color;
            }
        }

        // default tint color to toolbar text color
        toolbarTintColor = toolbarTextColor;

        // The tint is computed from the toolbar theme with the text color as its fallback. The
        // controls below are all colored with the text color.
        int toolbarTheme = ThemeAttrs.getStyleAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeAttrs.getTintColor(ThemeAttrs.getThemedContext(this, toolbarTheme),
                    toolbarTextColor);
        }

        // adjust controls
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the controls' background as it was. The text color goes to
        // applyTheme, where -1 falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    private void setAsSound(int pos, int type) {

        // Checks run in order: mounted storage, a playlist, a valid index, a track that is not a
        // live stream, and a phone radio when setting a ringtone. Each failure shows a long toast
        // and stops there.
        if (isStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {

                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // SetRingtoneService does the actual work from the item, the list's folder and
                    // the RingtoneManager type. Its outcome comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev335074.app381999.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev335074.app381999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev335074.app381999.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private String getSoundTypeName(int soundType) {

        int stringRes;
        // Only the three RingtoneManager types are accepted, and anything else throws
        // IllegalArgumentException. setAsSound passes only values that setAsSoundWithPermission
        // mapped from those types.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringRes);
    }

    private static String getEventName() {
        // "Radio" lowercased plus the suffix gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {

        // This intent starts the Playlist Manager expand action
        Intent intent = new Intent("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio167155_PlaylistManager.class
        );

        // The list template passed through the static slot carries the folder, mode, repeat OFF
        // and id. The manager fills it from the resource ids in the intent, saves it, and answers
        // with PLAYLIST_EXPANDED or ERROR, both of which stop the animation started below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folderName = "Radio167155/radio_playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.mode = getPlaylistMode();
        builder.repeat = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Have the activity provide the playlist so it doesn't need to be transferred in the Intent
        Radio167155_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio167155_track_files);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio167155_track_titles);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio167155_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio167155_track_types);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME",
                "Radio167155_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void refreshList() {

        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as its click and context menu
        // listener. Later calls only swap in the current list.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio167155);
            recyclerView.setAdapter(adapter);

        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Auto play waits for the service. A track is played only if the service is stopped, or
        // paused on another list. Once there is a service the flags are used up whether or not a
        // track was played, so a list arriving later cannot start playback again.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.PlaylistMode getPlaylistMode() {

        Playlist.PlaylistMode result = null;
        if (result == null) {
            // The mode comes from the activity's list first, then from the service, and falls back
            // to SEQUENTIAL.
            if (playlist != null) {
                result = playlist.mode;
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private static boolean isStorageMounted() {

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. A read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public final void onItemClick(int pos) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio167155");
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.action.SAVE",
                null,
                this,
                Radio167155_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME",
                "Radio167155_playlist.json");

        // pass the playlist to the PlaylistManager so it doesn't need to fetch it from Storage
        Radio167155_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void playTrack(int pos) {

        if (playlist != null) {
            // The index is set before the service gets the list, so the list is already pointing
            // at the track. It is set even when nothing gets played below.
            playlist.setCurrentIndex(pos);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.mivorio.dev335074.app381999.extra.TRACK_INDEX", pos);
            startService(intent);

            // Clearing the cached view makes updateNowPlaying set the title again from the
            // service.
            trackTitleView = null;
            // With no connection yet, the service is bound with the same play intent, and
            // onServiceConnected refreshes the controls. With a connection, the controls are
            // refreshed straight away.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Each menu entry's group id names the action and its item id carries the list position,
        // which onContextItemSelected reads back. An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(pos)) {

            AudioItem item = playlist.getItem(pos);
            if (item != null) {

                menu.setHeaderTitle(item.title);

                // group 6: track info
                menu.add(
                        6,
                        pos,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {

                menu.add(
                        1,
                        pos,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (notificationSoundEnabled) {

                menu.add(
                        2,
                        pos,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmSoundEnabled) {

                menu.add(
                        3,
                        pos,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareEnabled) {

                menu.add(
                        4,
                        pos,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        // An item id of -1 carries no list position and goes to super unhandled.
        if (id != -1) {

            switch (item.getGroupId()) {

                // ringtone
                case 1:
                    // The write-settings grant is checked first, then storage permission inside
                    // setAsSoundWithPermission. Each grant may route through a dialog and come
                    // back through a callback.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                // notification sound
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                // alarm sound
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // share
                case 4: {

                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem listItem = playlist.getItem(id);
                            if (listItem != null) {
                                String extra = describeItem(listItem);
                                // If the description is empty, the share text names the app
                                // instead.
                                if (extra.length() == 0) {
                                    extra = getString(R.string.listening_to,
                                            ActivityIntents.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extra);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).
                                        show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // track info
                case 6:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(id);
                        if (listItem != null) {
                            // The item is stored before dialog 3 is shown, because onPrepareDialog
                            // for that dialog reads it to start the lookup.
                            contextItem = listItem;

                            showDialog(3);
                        }
                    }
                    break;

                // play from beginning / play
                case 14:
                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio167155");
                    break;

                // play/pause
                case 16:
                    // Pause is sent only when this list is playing and the chosen row is its
                    // current item. The same test guards stop below.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // stop
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // stop and rewind
                case 18:
                    // Stopping the current item also resets its saved progress in the cache to 0.
                    // Any other item only gets its progress reset, which needs a bound cache
                    // service. The rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // download and play
                case 11: {

                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(id);
                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isLive()) {

                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // being matched with an earlier one that uses the same code and an
                            // equal intent.
                            int reqId = IdGenerator.next();

                            String title = listItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev335074.app381999.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );

                            playIntent.putExtra("com.mivorio.dev335074.app381999.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio167155_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev335074.app381999.extra.TITLE", title);
                            }

                            // and create a pending intent to have the loaded playlist sent back to the AudioService
                            Intent loadIntent = Radio167155_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio167155_playlist.json"
                            );
                            playIntent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPending = PendingIntent.getService(this, reqId, playIntent, 0);

                            if (playPending != null) {

                                // The cache service fires playPending once the download finishes.
                                // If that service is not bound, the same request goes as a start
                                // command carrying the autoplay extras.
                                if (audioCacheService != null) {

                                    audioCacheService.enqueueDownload(listItem.url, false, true, playPending);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev335074.app381999.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", listItem.url);
                                    intent.putExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY_INTENT", playPending);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio167155");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // download in background
                case 12: {

                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(id);
                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isLive()) {
                            Intent intent;

                            // Same download path as above without autoplay. A bound service is
                            // called directly, otherwise a start command is sent.
                            if (audioCacheService != null) {

                                audioCacheService.download(listItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev335074.app381999.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", listItem.url);
                                intent.putExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // cancel download
                case 13:
                    // Cancelling works only through a bound cache service. Without one the entry
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem listItem = playlist.getItem(id);
                        if (listItem != null) {
                            audioCacheService.cancelDownload(listItem.url);
                        }
                    }
                    break;

                // delete downloaded file
                case 19: {

                    Intent intent;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(id);
                        if (listItem != null) {
                            // Deletion works either way: directly on a bound service, or through a
                            // DELETE start command.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(listItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev335074.app381999.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", listItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void startRefreshAnimation() {

        // Without a menu item yet, the request is kept in startProgressWhenReady for
        // onCreateOptionsMenu. It is saved across recreation as well.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {

        // This intent starts the Playlist Manager load action
        Intent intent = new Intent("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.action.LOAD",
                null,
                this,
                Radio167155_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME", "Radio167155_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onStart() {

        super.onStart();

        // The player mode is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed, passing player type 3 on a
        // START action. The flags skip binding while a bind is connected or pending.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev335074.app381999.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindingPending) {
            cacheBindingPending = true;
            bindService(new Intent("com.mivorio.dev335074.app381999.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.ERROR");
            // The services' broadcasts are expected to carry CATEGORY_DEFAULT, since each filter
            // here requires it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev335074.app381999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app381999.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app381999.Radio167155.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start no service is connected yet, so this matters after a restart, when
        // the connection may still be there.
        updateNowPlaying();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll position is saved on every pause, so it survives even when the activity never
        // reaches onStop.
        saveListState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // After coming back to the front, an expandable list follows the manager's last status.
        // EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other status
        // leaves the list alone.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Radio167155_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onStop() {

        super.onStop();

        // The list is saved here unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio167155_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        // The running cache pass is cancelled, and its result is dropped in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound but not stopped, so playback continues in the background. A
        // bind still waiting for its connection is undone too.
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound || cacheBindingPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart. The receivers and updateNowPlaying
        // expect them to be re-found.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // A running info lookup is cancelled so its callbacks do not outlive the activity.
        // audioService is dropped together with the binding.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        contextItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            // track info view
            case 2:

                // A new view is inflated each time the dialog is created. onPrepareDialog fills
                // this same view in. Closing with OK or by cancelling clears showingTrackInfo, so
                // the dialog is not brought back after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).
                        create();
                break;

            // track info progress
            case 3:
                // The progress dialog stands for the lookup in flight. Cancelling it cancels the
                // task and removes the dialog, so the next showDialog(3) builds it anew and runs
                // onPrepareDialog again.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            contextItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is set. Each of artist, album,
                // year, stream status and description shows its heading, line and text only when
                // non-empty, and hides all three otherwise. An empty title shows the no-title
                // string.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // restore the saved scroll position once laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll takes effect after the dialog's views are
                                // laid out. Scrolling earlier would be clamped against a view that
                                // has no height yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (contextItem != null) {

                    final AudioItem item = contextItem;

                    // A live stream is queried with a Player, unless it is the last stream that
                    // failed. Success passes the stream data to showTrackInfo. Failure records the
                    // stream in lastBadHtml and shows the item's own data.
                    if (item.type.isLive()) {

                        if (isNewHtml(item.url)) {

                            contextItem = item;

                            Player player = new Player(new PlayerListener() {

                                @Override
                                public void onInternetCheckSucceeded(String content, PlayerEvent event) {
                                    showTrackInfo(item, event);
                                }

                                @Override
                                public void onInternetCheckFailed(String htmlPath, Exception exception) {
                                    lastBadHtml = htmlPath;
                                    showTrackInfo(item, PlayerEvent.empty());
                                }
                            });

                            infoTask = player;

                            player.execute(new String[]{item.url});

                        } else {

                            // the stream is known to give no track data; show what we have now
                            showTrackInfo(item, PlayerEvent.empty());
                        }

                    } else {

                        // Other tracks are read through Radio167155_TrackInfoLookupListener, by an
                        // asset task for bundled files and by a metadata task for everything else.
                        contextItem = item;

                        // The file's tags fill artist, album and year.
                        TrackInfoListener listener = new Radio167155_TrackInfoLookupListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                // Bundled files sit under the list's folder. For example, folder
                                // "f" and URL "a.mp3" open "f/a.mp3". With no folder the URL is
                                // opened as it is.
                                String filename = item.url;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});

                            } catch (IOException e) {
                                // If the asset cannot be opened, the item's own data is shown. The
                                // call is posted because this code runs inside onPrepareDialog.
                                e.printStackTrace();

                                infoTask = null;
                                contextItem = null;

                                // run this on main thread
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, PlayerEvent.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {

                    // run this on main thread
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    private boolean isNewHtml(String fileUri) {

        // Returns false for a null URL and for the stream whose lookup failed last. Any other
        // stream is worth querying again.
        if (fileUri != null && !fileUri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    private boolean isCachedFileAvailable(String path) {
        // Maps a cache path to a file through the cache service and tests whether the file exists.
        // CacheStateTask calls this from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    void showTrackInfo(final AudioItem item, final PlayerEvent event) {

        // The task state is cleared at once, while the dialog work is posted to the main thread,
        // since lookup callbacks may arrive on other threads.
        infoTask = null;
        contextItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // run this on main thread
                    removeDialog(3);
                    if (event != null && event != PlayerEvent.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, item "S" and stream title "T" give "S", the separator
                        // twice, then "T". A status of 0 counts as offline, and any other value as
                        // online.
                        trackInfoTitle = event.getStreamTitle().length() > 0 ?
                                item.title + nl + nl + event.getStreamTitle() :
                                item.title;

                        trackInfoShoutcast = getString(
                                    event.status != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + nl +
                                            getString(R.string.metadata_current_listeners, event.currentListeners, event.uniqueListeners) + nl +
                                            getString(R.string.metadata_peak_listeners, event.peakListeners) + nl +
                                            getString(R.string.metadata_max_listeners, event.maxListeners) + nl +
                                            getString(R.string.metadata_bitrate, event.bitrate);
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }
                    // The callers here read no tags, so the artist, album and year rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (contextItem != null) {
            outState.putParcelable("GettingTrackInfo", contextItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {

            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    // The scroll offset is read from the live dialog only while it is showing.
                    // Otherwise the last stored offset is saved.
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is always shown on the toolbar with its own icon. When disabled, it
        // is taken out of the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh action
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set, and any deferred
            // animation starts now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String msg) {

        if (playlist != null) {
            // The mode is set on this list and on the service's list, which may be the same
            // object, and is stored under PLAYLIST_MODE. A toast appears only when a message is
            // given.
            playlist.mode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {

        if (audioService != null) {
            // Repeat goes to the service through setRepeatMode rather than onto its list, and is
            // stored under REPEAT_MODE.
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeat = repeat;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        boolean handled = false;

        int id = item.getItemId();
        switch (id) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio167155");

                handled = true;
                break;

            case R.id.share: {
                String shareText = "";

                // While the service has a track, its title (unless it is the no-track string) and
                // its item's URL form the share text. Without one, the list's current item is
                // described instead, and with neither the text names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityIntents.getAppName(this, defaultColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Radio167155.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        // Play starts the list's current index, or index 0 when there is no list,
                        // and hands this list to the service first.
                        intent.putExtra("com.mivorio.dev335074.app381999.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio167155");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // While this list is playing, previous and next go to the service. Otherwise
                    // they only move the list's own current index and redraw the rows.
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as shuffled, so tapping switches back
                    // to SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                        // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                        // playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
                        switch (playlist != null ? playlist.repeat : Playlist.RepeatMode.OFF) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                        getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                        getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF,
                                        getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    break;
            }

        }
    }

    // brings the cache states of the playlist items in line with the files on disk and the player
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's fields from the
         * background thread.
         */
        Radio167155 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = radio.playlist;
            boolean changed = false;
            // Runs only with both a list and a bound cache service. Storage state and download
            // permission are read once for the whole pass.
            if (list != null && radio.audioCacheService != null) {
                boolean storageReady = StorageCheck.isStorageReady();
                boolean downloadAllowed = StorageCheck.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When another list is playing, the empty item serves as current, and the
                    // state update below also requires samePlaylist.
                    AudioItem current = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(current);
                            if (radio.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // An item marked as having a file but with no readable file is
                                // marked incomplete. An item marked DOWNLOADED without a file is
                                // marked complete when its file exists and reset to NONE
                                // otherwise.
                                if (cacheItem.hasFile) {
                                    if (!(storageReady && radio.isCachedFileAvailable(cacheItem.filePath))) {
                                        radio.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.filePath)) {
                                        radio.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when downloads are allowed and
                                // the track is downloadable and not live. PLAYING or STREAMING on
                                // any item that is not this list's current one is turned into
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        radio.audioCacheService.download(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                // The current item of this list takes its state from the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused. A
                                // stopped service skips the item and leaves its state as it is.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. A file that is present
                    // and readable, or an item without a file that is not DOWNLOADED, skips to the
                    // next item.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (radio.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.hasFile) {
                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.filePath)) {
                                        radio.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Boxed into a Boolean for onPostExecute. True means at least one cache state was
            // written.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. The rows are redrawn only for a pass that was not cancelled
            // and that changed something.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
