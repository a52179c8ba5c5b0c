/*
 * Shows one radio playlist as a scrolling list with play, pause, stop and seek controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies of the tracks. The list comes either straight from resource arrays or, when it is
 * expandable, from Radio167156_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver and hands the list over through its static current-playlist slot.
 * onStart binds both services and registers four local receivers, and onStop undoes all of it, so
 * the service fields can be null whenever the activity is not started. Row context menus lead to a
 * track info dialog, sharing, cache actions and a two-step permission chain for setting sounds,
 * with pendingRequestCode and pendingTrackIndex carrying that request across the system screens.
 */
package com.mivorio.dev335074.app381999;

import android.app.Activity;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity is its own listener for the control buttons, for row taps and for row context
 * menus, so the adapter built in refreshAdapter and the buttons found in onCreate all route back
 * into the methods of this class.
 */
public class Radio167156 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Static, so one checker serves every instance of the activity; its only use is in
     * isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    private static boolean enabled = true;

    /**
     * Runtime permission request codes for the storage grant. Each one names the kind of sound to
     * set, comes back unchanged in onRequestPermissionsResult and is also kept in
     * pendingRequestCode while a request is open.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission.
     * It lies outside the 1 to 3 range so onActivityResult can tell this result apart from the
     * permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 means no theme color has been chosen yet; onCreate then replaces it with the default
     * color, and the share fallback text passes it to getAppName.
     */
    int themeColor = -1;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and painted as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * This start value stays in force until applyToolbarColor receives an explicit color or finds
     * a toolbar_theme style to read one from.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * The pending pair is always written together and cleared together to -1. -1 in either field
     * means no sound request is waiting, and onActivityResult only resumes the request when both
     * fields are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags are read twice: once when the context menu is built, so the entry is missing,
     * and again when an entry is chosen, so a stale menu item does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True shows the share entry as an always-visible toolbar action with an icon; false removes
     * it from the options menu entirely.
     */
    private boolean shareAsAction = true;

    /**
     * Local, in-process broadcast manager. It is fetched in onCreate, before onStart registers any
     * receiver with it, and every receiver is registered and unregistered through this same
     * instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Looks for the shuffle mode in the activity's own list first, then in the bound service, and
     * otherwise falls back to SEQUENTIAL. Every playlist rebuild and the shuffle toggle go through
     * it, so a reload keeps whatever shuffle setting was in force.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.mode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Builds the "listening to" share text for one item. For example, title "Song", artist "A", no
     * album, year "1999" and a url "u" give "Song (A, 1999) u", which is then passed as the format
     * argument of listening_to. A null item, or an item with neither title nor url, yields
     * listening_to with an empty argument.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null)
        {
            title = audioItem.title;

            // Without a title the url alone is used, and it gets no artist, album or year suffix.
            if ((title == null) || (title.length() == 0))
            {
                title = audioItem.url;

                if ((title == null) || (title.length() == 0))
                {
                    title = "";
                }
                else
                {
                    title = audioItem.url;
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one tag is present. Tags are joined
                // with ", " and always in the order artist, album, year, so album "B" alone gives
                // "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The url follows the tags, separated from them by one space.
                if (audioItem.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * The code and position are stored before anything else, because every later step of the chain
     * (the rationale dialog, onRequestPermissionsResult, onActivityResult) reads them from the
     * fields rather than from arguments. With the grant already held the sound is set at once;
     * otherwise the request either goes straight to the system or first through a confirm dialog.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Storage write access is the second gate; canWriteSettings has already been checked by
        // the caller before this method is reached.
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user refused once before, so the reason is explained in a confirm
            // dialog first and the system prompt only follows its OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio167156.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request so that no later callback picks it up.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Back or a tap outside the dialog counts as a refusal and clears the
                            // pending pair in the same way.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Maps each request code to its RingtoneManager type. Any other code sets nothing, yet
            // the pending pair is still cleared below.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The immediate path finished the request, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds. The answer comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second case falls back to expanding the list from resources.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.action.LOAD",
                null,
                this,
                Radio167156_PlaylistManager.class);
        // The same file name is used by savePlaylist, loadPlaylistFromResources and the
        // play-foreground load intent, so every path reads and writes one file.
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME", "Radio167156_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument, while
     * the cancel listener covers a back press or a tap outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Implements BroadcastReceiver that receives the results posted when loading playlists from
     * PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Each branch matches one of the five actions registered in onStart. LOADED and EXPANDED
         * both adopt the manager's current list, but only LOADED saves it again and refreshes the
         * playback controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the activity's list is replaced, since afterwards the
                // comparison would be made against the new list. It is true when the service is
                // bound and either holds no list or holds one that matches the activity's current
                // one.
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                // A loaded list always starts with repeat OFF and keeps the shuffle mode read just
                // now, which still comes from the old list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                // The list itself is not in the broadcast; it is read from the manager's static
                // slot. Null leaves the activity's list unchanged.
                Playlist p = Radio167156_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeat = repeatMode;
                    playlist.mode = shuffleMode;
                    // The sync comes before refreshAdapter so that the service's current track
                    // index is already carried into the new list when the rows are drawn.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // A loaded list is written back out here; an expanded one is not, because
                    // loadPlaylistFromResources already asks the manager to save after expanding.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        // syncPlaylistWithService leaves the service's list alone when it does not
                        // match the new one, so when the service was on this activity's old list
                        // the new list is handed over here anyway.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused current list makes the time text blink, just as a Paused state
                    // broadcast would.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()))
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // through the manager's EXPAND action.
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for PLAYLIST_LOADED, but without saving and without a controls
                // refresh.
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                Playlist p = Radio167156_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeat = repeatMode;
                    playlist.mode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops whether or not a list was actually delivered.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum constant name. valueOf throws
                // IllegalArgumentException for a name that PlaylistStatus does not declare.
                final String statusValue = intent.getStringExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    // Only a failed expand stops the refresh spinner; other error statuses leave
                    // the UI as it is.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a list exists, that the index
     * is valid, that an item is found, that it is not a live stream and, for ringtones only, that
     * the device has a phone. The first failed check shows a toast and ends the call; passing
     * every check starts SetRingtoneService, whose result comes back through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                // Get the selected item, if any.
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    // Live streams are refused before any service is started; the toast names the
                    // kind of sound that was requested.
                    boolean isLiveStream = audioItem.type.isLive();

                    if (isLiveStream)
                    {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still set on a device without a phone.
                    if (!hasTelephony()  && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the SetRingtoneService to set the ringtone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the list's folder and the sound type travel as extras, so the
                    // service needs nothing else from this activity.
                    intent.putExtra("com.mivorio.dev335074.app381999.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev335074.app381999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev335074.app381999.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // ringtoneTypeName throws for an unknown type, so only the three RingtoneManager types
            // may reach this method.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount, MEDIA_MOUNTED_READ_ONLY, is treated the same
     * as no storage at all.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns a RingtoneManager type into its localized name for toasts. Any other value, for
     * example TYPE_ALL, throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * The common guard for UI updates: true only when the service is bound and the list it holds
     * matches the activity's list, so playback of some other list never drives these controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the system-settings write access was granted at install, so the answer is
     * true; from Marshmallow on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean rc = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            rc = Settings.System.canWrite(this);
        }

        return rc;
    }

    /**
     * A phone type of PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, means no telephony.
     */
    private boolean hasTelephony()
    {
        boolean rc = false;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            rc = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            // Without a telephony manager the device is assumed to have a phone, so the ringtone
            // entry stays available.
            rc = true;
        }

        return rc;
    }

    /**
     * One preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        // The same named private file holds both mode keys; setRepeatMode and setShuffleMode each
        // write their own key here.
        return getSharedPreferences("com.mivorio.dev335074.app381999.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio167156_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Inflates the controls, wires the buttons and the seek bar, restores the dialog and refresh
     * state from the bundle, and then chooses one of three ways to get the playlist. Services are
     * not bound yet, so any autoplay is left to onServiceConnected or to refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers every receiver with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio167156_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the radio controls layout.
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Letting go of the seek bar moves playback of this list there.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Only the release of a drag acts, so one drag sends a single seek instead of one per
            // progress step.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                    // Seeks only while this list is the one playing. The progress is in the units
                    // of getDuration, because progressUpdater sets the bar's maximum from it.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getSeekAction(), null,
                                Radio167156.this, audioService.getClass());
                        // The seek reaches the service as a start intent with the position extra,
                        // not as a direct method call.
                        intent.putExtra("com.mivorio.dev335074.app381999.extra.SEEK_POSITION", bar.getProgress());
                        startService(intent);
                    }
                }
            });
        }

        // Each button may be missing from the inflated layout, so each one is wired only when it
        // was found.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Unlike the buttons, the list view is used without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset theme color.
        if (themeColor == -1)
        {
            themeColor = ActivityIntents.getDefaultColor(this);
        }

        // Becomes true when the info dialog was open or a lookup was running at save time; in that
        // case the playlist load further down uses an age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Brings back the url whose metadata probe failed, so a recreated activity does not
            // probe that stream again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means the "getting info" spinner was up; onPrepareDialog starts
            // the lookup again from it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status line is shown again at once, so the title survives a rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // The refresh-spinner flags are restored before the menu exists; onCreateOptionsMenu
            // reads them.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was asked for. A requested index is played once, by refreshAdapter
            // or onServiceConnected, and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay happens only on a fresh launch: not on recreation from a bundle and not when
        // opened from the notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Three startup paths. Manager idle and expandable: ask the manager to load, which comes
        // back through PlaylistManagerReceiver. Manager idle and not expandable: build the list
        // synchronously from the resource arrays. Manager still loading or expanding: only the
        // refresh flags are set here.
        if (!Radio167156_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list can be expanded is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio167156_track_types,
                    R.array.Radio167156_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 = 24 × 60 × 60 × 1000 milliseconds.
                long maxAge = 86400000;  // one day
                if (showingTrackInfo || restoringTrackInfo)
                {
                    // An open or restoring info dialog sends an age of 0 instead of one day.
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // The synchronous path builds the list directly, with the same folder, source,
                // repeat and id settings that loadPlaylistFromResources uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folderName = "Radio167156/radio_playlist_21";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio167156_track_files,
                        R.array.Radio167156_track_titles,
                        R.array.Radio167156_track_descriptions,
                        R.array.Radio167156_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.mode = getPlaylistMode();
                resourceBuilder.repeat = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // The service is normally not bound yet at this point, so this call draws the rows
                // and the autoplay part waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are derived here; on recreation the values restored from
            // the bundle stand.
            if (savedInstanceState == null)
            {
                if (Playlist.isExpandable(this, R.array.Radio167156_track_types, R.array.Radio167156_track_files))
                {
                    needRefreshAction = true;
                }

                playlistExpandable = needRefreshAction;
            }

            // If the menu does not exist yet, showRefreshAction only sets progressStartPending and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio167156_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAdWithPlacement(this, contentAdLayout, AdConfig.AdPlacement.CONTENT, false);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The parameter shadows the field of the same name, so the writes go through this. explicitly.
     * An explicit color wins; -1 reads the color from toolbar_theme, and without that style the
     * previous field value stays. The resulting color then tints the play, pause and stop icons
     * and colors the title and time text.
     */
    private void applyToolbarColor(int toolbarTextColor)
    {
        if (toolbarTextColor != -1)
        {
            this.toolbarTextColor = toolbarTextColor;
        }
        else
        {
            // Reached only for -1; a style of 0 means the theme defines no toolbar style.
            int style = ThemeAttrs.getStyleAttr(this, R.attr.toolbar_theme);
            if (style != 0)
            {
                toolbarTextColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, style));
                this.toolbarTextColor = toolbarTextColor;
            }
        }

        // The tint defaults to the text color and is refined from the themed context only when a
        // toolbar style exists.
        toolbarTintColor = this.toolbarTextColor;

        int style = ThemeAttrs.getStyleAttr(this, R.attr.toolbar_theme);
        if (style != 0)
        {
            toolbarTintColor = ThemeAttrs.getTintColor(ThemeAttrs.getThemedContext(this, style),
                    this.toolbarTextColor);
        }

        // The views are looked up afresh each time, because the palette callback can come after
        // the controls stub has been inflated.
        ImageView playImageButton = (ImageView)findViewById(R.id.play);
        if (playImageButton != null)
        {
            playImageButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageButton = (ImageView)findViewById(R.id.pause);
        if (pauseImageButton != null)
        {
            pauseImageButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(this.toolbarTextColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(this.toolbarTextColor);
        }

        ImageView stopImageButton = (ImageView)findViewById(R.id.stop);
        if (stopImageButton != null)
        {
            stopImageButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Nothing extra is restored here; onCreate already read every saved key.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match those read in onCreate, including the exact spelling
     * "LastBad7Html", or the values come back as null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only when non-null; a missing key reads back as null in onCreate.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog is open and inflated; otherwise the
        // key is missing and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * These values are context menu group ids, not item ids. onCreateItemContextMenu stores the list
     * position as the item id, so onContextItemSelected reads the action from getGroupId() and the
     * track from getItemId(). Group ids must stay distinct from each other. 1 to 3 numerically
     * equal the PERMISSION_REQUEST_* codes, but the two sets are never compared.
     */
    static final int CONTEXT_MENU_INFO = 6;
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION = 2;
    static final int CONTEXT_MENU_ALARM = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, but onCreateItemContextMenu here adds
     * only groups 1 to 4 and 6.
     */
    static final int CONTEXT_MENU_PLAY_FOREGROUND = 11;
    static final int CONTEXT_MENU_DOWNLOAD_FILE = 12;
    static final int CONTEXT_MENU_DELETE_FILE = 13;
    static final int CONTEXT_MENU_PLAY_CACHED = 14;
    static final int CONTEXT_MENU_PLAY_STREAMING = 15;
    static final int CONTEXT_MENU_PLAYER_PAUSE = 16;
    static final int CONTEXT_MENU_PLAY_STOP = 17;
    static final int CONTEXT_MENU_CANCEL_CACHE = 18;
    static final int CONTEXT_MENU_REMOVE_INVALID_TRACK = 19;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state on every pause, so restoreScrollPosition can find
     * them on the next adapter refresh.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();
        // Set to true by onRetainCustomNonConfigurationInstance and cleared again on every pause.
        retainedInstance = false;
    }

    /**
     * Binds both services and registers the four receivers. Every step is guarded, so a second
     * onStart without an onStop between them binds and registers nothing twice. updatePlaybackUi
     * at the end usually finds no service yet; onServiceConnected calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player mode preference is read afresh on every start, so a change made elsewhere
        // takes effect on return.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding)
        {
            // Marked before bindService so that onStop unbinds even if the connection has not
            // arrived yet.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev335074.app381999.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The same player type, 3, is set on every intent and service call in this class.
            intent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev335074.app381999.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver field is non-null only between its registration here and its removal in
        // onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app381999.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app381999.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app381999.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app381999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app381999.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service state is known at this point.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart in the same order of concerns: saves the list, cancels the cache sync,
     * unbinds both services and removes the four receivers. Every field is reset, so the next
     * onStart registers and binds again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes to the playlist file are
        // not started at once.
        if (playlistExpandable && !Radio167156_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) asks the sync to stop; its loops check isCancelled on each item.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes setTitleText, setTimeText and the stopped-state handler look the
        // views up again after the next start.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressStartPending.
        hideRefreshAction();
    }

    /**
     * Cancels a running track info lookup so its callback cannot show a dialog afterwards, and
     * drops the service reference before the superclass finishes.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        // Cleared so that a lookup is not started again from it.
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A swatch of -1 means no palette color was found; the controls then keep their background,
     * but the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // textColor may be -1, in which case the color is read from the toolbar theme.
        applyToolbarColor(textColor);
    }

    /**
     * Every view id this class looks up must exist in this layout or in the radio controls stub.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every entry carries the list position as its item id and its action as its group id, which
     * is how onContextItemSelected decodes them. Nothing is added for an invalid position, so no
     * menu entries appear for it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when an item was found at the position.
                menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed)
            {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The position travels as the menu item id (see onCreateItemContextMenu). -1 means no track,
        // so those items go to the superclass unhandled.
        int position = item.getItemId();
        if (position != -1)
        {
            // The action is the group id; all entries in one menu share the same item id, the
            // position.
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        // Write-settings access comes first. Without it the user is sent to the
                        // system screen, and onActivityResult resumes with the storage permission
                        // step and finally setRingtone.
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Builds a plain-text ACTION_SEND from the item's title, tags and url, or falls
                // back to the app name when that text is empty.
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        String text = "";

                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                text = buildListeningText(audioItem);

                                // The fallback uses the app name as the argument of listening_to.
                                if (text.length() == 0)
                                {
                                    String appTitle = ActivityIntents.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, appTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows the spinner. onPrepareDialog for the spinner
                // sees pendingItem and starts the lookup.
                case CONTEXT_MENU_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            // The spinner dialog's onPrepareDialog reads pendingItem, so it must
                            // be set before this call.
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Downloads the track and plays it when the download is done. The play request is
                // wrapped in a PendingIntent that the cache service fires later, together with a
                // load intent that lets playback rebuild the playlist from its saved file. Live
                // streams and tracks that cannot be downloaded are skipped.
                case CONTEXT_MENU_PLAY_FOREGROUND:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            // A fresh request code per PendingIntent keeps it from matching and
                            // replacing an earlier one, because extras are not part of
                            // PendingIntent identity.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev335074.app381999.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev335074.app381999.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            // The manager's action prefix travels with the play request alongside
                            // the playlist id.
                            playIntent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio167156_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev335074.app381999.extra.TITLE", title);
                            }

                            // The load intent is wrapped in its own PendingIntent with another
                            // fresh request code.
                            Intent loadIntent = Radio167156_PlaylistManager.createLoadIntent(this,
                                    "Radio167156_playlist.json");
                            playIntent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null)
                            {
                                // When bound, the download is queued by a direct call; otherwise
                                // the cache service is started with a DOWNLOAD intent that carries
                                // the same autoplay PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.url, false, true, pendingPlay);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev335074.app381999.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio167156");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads without autoplay, using the same filter as the play-foreground entry:
                // downloadable and not live.
                case CONTEXT_MENU_DOWNLOAD_FILE:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            Intent intent;
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev335074.app381999.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.url);
                            }
                        }
                    }
                    break;

                // Needs the cache service bound; unlike the download entry there is no intent
                // fallback when it is not.
                case CONTEXT_MENU_DELETE_FILE:
                    if ((this.playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both entries start the same playTrack call.
                case CONTEXT_MENU_PLAY_CACHED:
                case CONTEXT_MENU_PLAY_STREAMING:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio167156");
                    break;

                // Pauses only when this row is the service's current track in this list; any other
                // row leaves playback alone.
                case CONTEXT_MENU_PLAYER_PAUSE:
                    if (audioService != null)
                    {
                        // Three checks: a list exists, the service holds a matching list, and the
                        // position is that list's current index.
                        boolean isCurrent = (playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(position);

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            // Autostart is turned off before the pause is sent.
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY_STOP:
                    if (audioService != null)
                    {
                        boolean isCurrent = (playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(position);

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the cached progress of the row to 0 and redraws the rows. If the row is
                // the track playing, playback is stopped first; otherwise the reset needs the
                // cache service bound.
                case CONTEXT_MENU_CANCEL_CACHE:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(position);

                        boolean cancel = false;

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            }
                            cancel = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // A row that is not playing is reset only when the cache service is
                            // bound; otherwise nothing is done and the rows are not redrawn.
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            cancel = true;
                        }

                        if (cancel)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy by a direct call when bound, or through a DELETE intent
                // to the cache service when not.
                case CONTEXT_MENU_REMOVE_INVALID_TRACK:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.url);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.mivorio.dev335074.app381999.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Groups this class does not know go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        // A known group counts as handled even when its guards skipped the action.
        return true;
    }

    /**
     * A row tap plays that row and records a play event.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio167156");
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call, with this activity as row-tap and context-menu
     * listener, and afterwards only swaps its playlist. It then restores the scroll position and,
     * when both the list and the service exist, handles one pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created only once; later calls keep it and give it the new list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio167156));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first row saved by saveListState, or to row 0.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            // An explicit track from the intent wins over starting at the first track.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on some other list.
                // For example, a service paused on this same list stays paused, and one playing
                // anything is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // The first-track autoplay happens only once per launch.
                if (!autoPlayOnStart)
                {
                    return;
                }

                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }

            // Cleared after either branch, so no later refresh starts playback again.
            autoPlayOnStart = false;
        }
    }

    /**
     * Sets the current index first so both the rows and the service see the new track. The item is
     * read from the adapter, so the adapter must already hold the list. When the service is not
     * bound yet, the play intent is also used to bind it and the UI update waits for
     * onServiceConnected.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Without an adapter there is no item, and only the index change above takes effect.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null))
        {
            // The activity's list is handed to the service before the play request, so the index
            // in the intent refers to this list.
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app381999.extra.TRACK_INDEX", position);
            startService(intent);

            // A null title view makes updatePlaybackUi fetch the new title from the service.
            titleView = null;

            // Marked as binding so onStop unbinds it; the return skips the UI update, which
            // onServiceConnected then performs.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * The view is looked up lazily and cached. Without it the text is dropped.
     */
    private void setTimeText(String timeText)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null)
        {
            timeView.setText(timeText);
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState can
     * store it and onCreate shows it again.
     */
    private void setTitleText(String titleText)
    {
        statusText = titleText;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    /**
     * Implements BroadcastReceiver that receives the results posted when the cache state of a URI
     * has changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A loaded map is checked against the files and the player again. A status change does
            // not re-run the task, as the task's own status changes would start it again.
            if ("com.mivorio.dev335074.app381999.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (audioCacheService != null))
            {
                // Only one sync runs at a time: a still-running one is cancelled before the new
                // one starts.
                if (cacheTask != null)
                {
                    cacheTask.cancel(true);
                }
                // The task reads everything through its activity field, so the field is set before
                // execute.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio167156.this;
                cacheTask.execute();
            }
            // The rows show each item's cache state.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null))
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives playback broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the five actions registered in onStart, but only while this list is the one the
         * service is playing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about some other list's playback are dropped, so they never change these
            // controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev335074.app381999.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as an enum constant name; valueOf throws for a null or unknown
                // name.
                String stateName = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app381999.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state
                        = AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    // A new track is starting: its title is shown, the pause button appears,
                    // blinking stops and time and bar go back to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // updatePlaybackUi also schedules progressUpdater while playing.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // The play button appears and the time text starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // The bar is looked up again if onStop dropped it, and time and bar reset to
                    // zero.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears a real title but keeps the no_track text. For
                        // example, "Song" becomes an empty title.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            statusText = "";
                            setTitleText(statusText);
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change, because they show play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev335074.app381999.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position in milliseconds moves the bar and is formatted for the time text;
                // without a bar only the text changes.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app381999.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app381999.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev335074.app381999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty one arriving while the player is
                // stopped and a real title is already cleared state leaves the title blank
                // instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev335074.app381999.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev335074.app381999.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Implements BroadcastReceiver that receives the results posted when setting ringtones.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both results are received and then ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app381999.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev335074.app381999.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Connection to AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The binder is expected to be a LocalBinder whose serviceRef yields the service. After
        // marking the service bound this callback adopts or hands over the playlist, then performs
        // any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            // serviceBinding stays as it is; onStop resets both flags together.
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Without a list or a service there is nothing to hand over and no autoplay.
            if ((playlist != null) && (audioService != null))
            {
                // Only load current playlist into the service if one is not already loaded.
                // Otherwise, leave in place.
                Playlist serviceList = audioService.getPlaylist();
                // A service holding a non-empty list keeps it. The activity adopts it only when it
                // matches; a different list is left in place on both sides.
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    if (playlist.matches(serviceList))
                    {
                        // Adopting the service's own Playlist object lets the activity and the
                        // service share one current index and state. That is why later matches
                        // checks compare against this same object.
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // An empty or missing service list is replaced by the activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Unlike refreshAdapter, this autoplay does not look at the player state first, so
                // a pending track plays even if the service was busy.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The binder is expected to be a LocalBinder, and its service reference is used without a
        // null check.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // Marked bound before the database calls below.
            cacheBound = true;

            // Set the cache database names for this activity.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio167156_cache.dat");

            // Reconcile the list's cache entries with the files on disk and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio167156.this;
            cacheTask.execute();
        }

        // infoTask is also dropped when the cache service goes away.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Update the controls when playback starts or with a track has changed.
     * Must be called on main thread.
     */
    private void updatePlaybackUi() {
        // Does nothing unless this list is the one the service holds.
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            boolean hasTrack = audioService.hasTrack();

            if (hasTrack)
            {
                // The title is fetched only when no view is cached, which is why playTrack nulls
                // titleView to force a fresh title.
                if (titleView == null)
                {
                    setTitleText(audioService.getTitle());
                }

                // getPosition() returns -1 when no position is known. That shows as "0:00"
                // rather than a negative time.
                int elapsedMilliseconds = audioService.getPosition();
                if (elapsedMilliseconds != -1)
                {
                    setTimeText(TimeFormat.format(elapsedMilliseconds));
                }
                else
                {
                    setTimeText("0:00");
                }

                // One tick is scheduled a second ahead; each tick reschedules itself only while
                // playing, so ticking stops with playback.
                if (audioService.isPlaying())
                {
                    if (timeView != null)
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // updatePlayPauseButtons checks once more that this list is the one playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Keeps track of elapsed time and updates the progress bar accordingly.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Refreshes bar and time from the service once per second while playing. The maximum
            // is set again on every tick, so a track whose duration becomes known later gets the
            // right scale.
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedMilliseconds = audioService.getPosition();
                    seekBar.setMax(audioService.getDuration());

                    // -1 means no position is known. ProgressBar clamps the -1 to 0, and the text
                    // shows 0:00.
                    if (elapsedMilliseconds != -1) {
                        seekBar.setProgress(elapsedMilliseconds);
                        setTimeText(TimeFormat.format(elapsedMilliseconds));
                    } else {
                        seekBar.setProgress(elapsedMilliseconds);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on whichever view this tick used.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int elapsedMilliseconds = audioService.getPosition();

                    if (elapsedMilliseconds != -1) {
                        setTimeText(TimeFormat.format(elapsedMilliseconds));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ids of the two managed dialogs, used with showDialog, removeDialog and the create and
     * prepare callbacks.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The activity's list. It is replaced by the service's own object in onServiceConnected and by
     * the manager's list in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Read from preferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * A track index to play once the service is ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBound is true once connected; serviceBinding is true from bindService until onStop.
     * Either one makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True for a fresh launch until the first autoplay decision has been made.
     */
    private boolean autoPlayOnStart;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * The last title text, kept for saving and restoring.
     */
    private String statusText;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;

    /**
     * A null view means the title must be looked up, and updatePlaybackUi reads that as a request
     * to refresh the title.
     */
    private TextView titleView;

    /**
     * Each blink step flips the time text between visible and invisible. stop() callers set it
     * visible again, so it never stays hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility (trackInfoBlinkOn ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });

    private boolean trackInfoBlinkOn = false;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * One reused toast, so quick mode changes replace its text instead of queueing new toasts.
     */
    private Toast toast = null;

    private AudioCache infoTask;

    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * The running cache sync, if any; cancelled before a new one starts and in onStop.
     */
    private CacheSyncTask cacheTask;

    private boolean retainedInstance;
    /**
     * Null until the menu is created, and always null when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while no menu existed; onCreateOptionsMenu starts the spinner
     * when it finds this flag.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh entry in the options menu; it is set only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the list comes from the manager. onStop saves and onRestart reloads only when this
     * is true.
     */
    private boolean playlistExpandable;

    /**
     * With the menu item present the action view expands at once; otherwise the request is
     * remembered in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        boolean startRefresh = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;
        }

        progressStartPending = startRefresh;
    }

    /**
     * Collapses the spinner when there is one, and always drops a remembered request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Shows exactly one of play and pause, when both exist. Playing counts only when this list is
     * the one playing, so another list's playback shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        // The buttons are looked up again when onCreate did not find them.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the request, then asks for confirmation before opening the system write-settings
     * screen for this package. Its result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS; a refusal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The uri names this app's package, so it must match the
                                // application id or the screen opens for another package.
                                intent.setData(Uri.parse("package:com.mivorio.dev335074.app381999"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The settings screen's result code is not used; canWrite is checked again instead. With
     * access granted the request resumes with the storage step, and otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both fields must be set, so a request already dropped by the dialog is not
                // resumed.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the stored track's sound once the storage grant arrives. An empty grantResults array,
     * which an interrupted request gives, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every request code, including codes handed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Prev and next go to the service only while this list is playing;
     * otherwise they just move the list's own current index and redraw the rows. Shuffle toggles,
     * and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands the activity's list to the service and starts at its current index.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // A null list plays index 0.
                intent.putExtra("com.mivorio.dev335074.app381999.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev335074.app381999.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio167156");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Moves only the local selection; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the mode through getPlaylistMode, so it follows the list, then the
            // service, then the SEQUENTIAL default.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Steps from the list's current repeat mode; OFF without a list.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeat : Playlist.RepeatMode.OFF;
            // Each press moves one step in the cycle and shows the new mode as a toast.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text == null) || (text.length() == 0))
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh entries according to
     * shareAsAction and needRefreshAction. A spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; otherwise the field is nulled so
        // show and hide calls do nothing.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Override this method to handle item selection.
     *
     * @param item the item selected.
     * @return Returns true to indicate the menu item was handled, false
     * to continue processing the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // rc stays false for the shuffle entries, so the superclass also receives them.
        boolean rc = false;

        Playlist.RepeatMode repeatMode;
        Playlist.PlaylistMode shuffleMode;
        // Left null, so modes chosen from the menu show no toast, unlike the indicator buttons.
        String modeName = null;
        String shareText;

        switch (item.getItemId())
        {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                rc = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, modeName);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, modeName);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, modeName);
                    rc = true;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, modeName);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, modeName);
                break;

            // Shares the service's current title and url when it has a track; otherwise the list's
            // current item goes through buildListeningText; an empty result falls back to the app
            // name.
            case R.id.share:
                shareText = "";
                // The service's title counts only when it is non-empty and not the no_track text.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String titleText = audioService.getTitle();
                    if ((titleText != null)
                            && (titleText.length() > 0)
                            && !titleText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Reached only when the list has a current index.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    final String appTitle = ActivityIntents.getAppName(this, themeColor);
                    shareText = getString(R.string.listening_to, appTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                rc = true;
                break;

            // Saves the scroll position, then rebuilds the list from resources through the manager
            // and shows the spinner.
            case R.id.refresh:
                saveListState();
                loadPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio167156");

                rc = true;
                break;

            // Stops the service, if bound, and counts as handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                rc = true;
                break;

            default:
                break;
        }

        // The superclass is asked only when this method did not handle the item.
        return rc || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on the service and on the list separately, because after onServiceConnected
     * they may or may not be the same object, then stores the mode name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeName)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeat = repeatMode;
        }

        // commit writes synchronously, so the value is stored before the method returns.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((modeName != null) && (modeName.length() > 0))
        {
            showToast(modeName);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, then stores the name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String modeName)
    {
        if (playlist != null)
        {
            playlist.mode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.mode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((modeName != null) && (modeName.length() > 0))
        {
            showToast(modeName);
        }
    }

    /**
     * Hands listToSave to the service while keeping the service's current track. If the service
     * holds a different list (not matches), nothing changes and the service keeps its list. If
     * the service holds no list, listToSave is set directly.
     */
    private void syncPlaylistWithService(Playlist listToSave)
    {
        // Nothing happens without a bound service or a list to hand over.
        if ((audioService != null) && (listToSave != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.resetCachedState();

                // This compares against the activity's current list, not listToSave. When the
                // service already holds that list, the index step is skipped and only the state
                // and hand-over follow.
                if (!serviceList.isSameList(playlist))
                {
                    // A service list that does not match the new one is kept, and the method
                    // returns before the hand-over.
                    if (!serviceList.matches(listToSave))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new list.
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only when the item there is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by item and then by url; for example, a track found by url at index 3 makes
                    // 3 current.
                    if ((index == -1)
                            || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = listToSave.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = listToSave.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the list leaves listToSave's own current index
                    // as it is.
                    if (listToSave.isValidIndex(index))
                    {
                        listToSave.setCurrentIndex(index);
                    }
                }

                // The new list takes the player state, so the rows show playing or paused right
                // away.
                listToSave.state = audioService.getState();
            }

            // Reached when the lists are the same or match; the service then holds the new list.
            audioService.setPlaylist(listToSave);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles the list's cache entries with the files on disk and, when the player is bound,
     * with its play state. It runs on the AsyncTask background thread and returns true when any
     * entry changed; onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; every read goes through it.
         */
        Radio167156 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean rc = false;

            if ((activity.playlist != null)
                    && (activity.audioCacheService != null))
            {
                // When storage is not ready no file can count as present, so every entry flagged
                // with a file is marked incomplete.
                boolean saveCacheFiles = StorageCheck.isStorageReady();
                boolean playCachedFiles = StorageCheck.isDownloadAllowed();

                // With the player bound, each track's playing state is checked too; the else
                // branch only checks files.
                if (activity.audioService != null)
                {
                    final boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());

                    // For another list the current item is AudioItem.empty(), so the per-track
                    // play-state updates further down are skipped for this list.
                    AudioItem currentTrack = isCurrentList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int ct = activity.playlist.size();

                    // isCancelled is checked for every item, so a cancel from onStop or from a
                    // newer sync stops the loop early.
                    for (int j = 0; (j < ct) && !isCancelled(); j++)
                    {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track == null)
                        {
                            continue;
                        }

                        String sourceUri = track.url;

                        boolean isCurrentTrack = track.isSameAs(currentTrack);

                        // Only tracks the cache already knows are checked against disk.
                        if (activity.audioCacheService.isKnown(sourceUri))
                        {
                            CacheItem item = activity.audioCacheService.getItem(sourceUri);
                            // An entry that claims a file whose path is empty or missing on disk
                            // is marked incomplete, for example after the file was deleted.
                            if (item.hasFile)
                            {
                                boolean fileExists =
                                        saveCacheFiles
                                                && activity.audioCacheService != null
                                                && item.filePath != null
                                                && item.filePath.length() > 0
                                                && new File(activity.audioCacheService.getItemPath(item.filePath)).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemComplete(sourceUri, false);
                                    rc = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry without the file flag gets the flag when the
                                // file exists, and otherwise goes back to NONE.
                                boolean fileExists =
                                        saveCacheFiles
                                                && activity.audioCacheService != null
                                                && item.filePath != null
                                                && item.filePath.length() > 0
                                                && new File(activity.audioCacheService.getItemPath(item.filePath)).exists();
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemComplete(sourceUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                }
                                rc = true;
                            }

                            // The state is read from the item fetched before the changes above.
                            CacheItem.CacheState cacheState = item.state;
                            if (playCachedFiles && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (track.isDownloadable() && !track.type.isLive())
                                {
                                    activity.audioCacheService.download(track.url);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.STREAMING)
                                    || (cacheState == CacheItem.CacheState.PLAYING))
                            {
                                // A track marked streaming or playing that is not the current
                                // track of this list is left over from earlier playback and
                                // becomes STOPPED.
                                if (!isCurrentList || !isCurrentTrack)
                                {
                                    activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    rc = true;
                                }
                            }
                        }

                        // The current track gets the player's live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isCurrentList && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                }
                                rc = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                rc = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the disk checks run.
                    int ct = activity.playlist.size();
                    for (int j = 0; (j < ct) && !isCancelled(); j++)
                    {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track == null)
                        {
                            continue;
                        }

                        String sourceUri = track.url;
                        if (activity.audioCacheService.isKnown(sourceUri))
                        {
                            CacheItem item = activity.audioCacheService.getItem(sourceUri);
                            if (item.hasFile)
                            {
                                boolean fileExists =
                                        saveCacheFiles
                                                && activity.audioCacheService != null
                                                && item.filePath != null
                                                && item.filePath.length() > 0
                                                && new File(activity.audioCacheService.getItemPath(item.filePath)).exists();
                                // A file that exists needs no change, and rc stays as it was.
                                if (fileExists)
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemComplete(sourceUri, false);
                            }
                            else
                            {
                                // Entries without a file that are not DOWNLOADED need no change.
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                boolean fileExists = saveCacheFiles
                                        && activity.audioCacheService != null
                                        && item.filePath != null
                                        && item.filePath.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(item.filePath)).exists();
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemComplete(sourceUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                }
                            }

                            // Any entry that reached this line was changed.
                            rc = true;
                        }
                    }
                }
            }

            return rc;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The rows are redrawn only when the sync was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean isUpdated = (Boolean) result;
            if (!isCancelled() && isUpdated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Inflated in onCreateDialog and read when preparing and saving the info dialog.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the description, saved and restored so a rotated dialog reopens at the same
     * place.
     */
    int trackInfoScrollY;

    /**
     * The info dialog shows these fields; each empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. Its presence when the spinner dialog is prepared
     * starts a lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; the spinner's cancel listener uses it to stop the work.
     */
    TrackInfoLoader currentTask;
    /**
     * The url of the last live stream whose probe failed. Being volatile, a write from any thread
     * is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog should be showing; saved so a recreated activity knows.
     */
    boolean showingTrackInfo;

    /**
     * True for a non-null url that differs from the last failed one, so a failed stream is not
     * probed again.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Called from the lookup callbacks. It clears the task and pending item, then builds the
     * dialog text on the handler's thread. Live metadata adds the stream title under the station
     * title and a status block; without metadata only the item's title and description are shown.
     */
    void showTrackInfoDialog(AudioItem audioItem, PlayerEvent metadata)
    {
        // Cleared first, so preparing the spinner again does not start another lookup.
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            final AudioItem dialogItem = audioItem;
            final PlayerEvent dialogMetadata = metadata;
            // Posted through the handler, so the dialog calls run on the main thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String text = "";
                    String description = dialogItem.description;
                    String title;

                    // The empty event is compared by identity: only that exact object counts as no
                    // metadata.
                    if ((dialogMetadata != null) && (dialogMetadata != PlayerEvent.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");

                        if (dialogMetadata.getStreamTitle().length() > 0)
                        {
                            // For example, title "Station" and stream title "Song" give "Station",
                            // a blank line, then "Song".
                            title = dialogItem.title + lineSep + lineSep + dialogMetadata.getStreamTitle();
                        }
                        else
                        {
                            title = dialogItem.title;
                        }

                        // A non-zero status reads as online; the listener, peak, max and bitrate
                        // lines follow, each separated by the platform line separator.
                        text += getString(dialogMetadata.status != 0
                                ? R.string.metadata_status_online
                                :R.string.metadata_status_offline);
                        text += lineSep;

                        text +=  getString(R.string.metadata_current_listeners, dialogMetadata.currentListeners,
                                dialogMetadata.uniqueListeners);
                        text += lineSep;

                        text += getString(R.string.metadata_peak_listeners, dialogMetadata.peakListeners);
                        text += lineSep;

                        text += getString(R.string.metadata_max_listeners, dialogMetadata.maxListeners);
                        text += lineSep;

                        text += getString(R.string.metadata_bitrate, dialogMetadata.bitrate);
                    }
                    else
                    {
                        title = dialogItem.title;
                    }


                    // Artist, album and year are cleared so the tags of an earlier local track do
                    // not show up for a stream.
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = text;
                    trackInfoDescription = description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(dialogItem.url);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog and
     * the lookup spinner are built here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // OK and cancel both clear the flag, so a dialog that was closed does
                            // not reopen after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops only a running lookup, then removes the dialog so
                // the next showDialog builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing, including the one after a restore. The info dialog is filled from
     * the saved fields, and the spinner starts a lookup from pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Filled only while the dialog should be visible and its view exists.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                TextView textView;

                // The artist, album, year, shoutcast and description sections follow the same
                // pattern: heading, line and text are all shown for a non-empty value and all
                // hidden for an empty one.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear!= null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading!= null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }


                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Only the description section restores the scroll offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after layout, when the content
                            // height is known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The spinner branch below is not reached for the info dialog.
                return;
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // Without a pending item the spinner has nothing to wait for and is removed.
            if (pendingItem != null)
            {
                final AudioItem dialogItem = pendingItem;

                // Live streams are probed for metadata; other tracks have their tags read.
                if (dialogItem.type.isLive())
                {
                    String htmlUri = dialogItem.url;
                    // A url whose probe failed before goes straight to the basic dialog without
                    // another probe.
                    if (isNewHtml(htmlUri))
                    {
                        pendingItem = dialogItem;

                        PlayerListener callback = new PlayerListener()
                        {
                            // A failed probe records this uri as failed. A successful result
                            // clears the record, so a stream that recovers is queried normally
                            // next time.
                            @Override
                            public void onInternetCheckSucceeded(String content, final PlayerEvent metadata)
                            {
                                lastBadHtml = null;
                                showTrackInfoDialog(dialogItem, metadata);
                            }

                            @Override
                            public void onInternetCheckFailed(String uri, Exception exception)
                            {
                                lastBadHtml = dialogItem.url;
                                showTrackInfoDialog(dialogItem, PlayerEvent.empty());
                            }
                        };

                        // Stored so the spinner's cancel listener can stop it.
                        Player task = new Player(callback);
                        currentTask = task;
                        task.execute(dialogItem.url);
                    }
                    else
                    {
                        // Metadata for this stream could not be read before; show the basic info only.
                        showTrackInfoDialog(dialogItem, PlayerEvent.empty());
                    }
                }
                else
                {
                    // Local callback shared by the asset task and the stream task below.
                    pendingItem = dialogItem;

                    TrackInfoListener localFileCallback = new TrackInfoListener()
                    {
                        // Runs when extraction finishes. Clearing currentTask and pendingItem
                        // before removeDialog means a later prepare of the spinner dialog does
                        // not start another load. A failed lookup only dismisses the spinner and
                        // shows nothing.
                        @Override
                        public void onSuccessfulTrackLookup(TrackInfo info, PlayerEvent event)
                        {
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);

                            trackInfoTitle = dialogItem.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = dialogItem.description;
                            // The track keeps its tags, for sharing it.
                            dialogItem.artist = info.artist;
                            dialogItem.album = info.album;
                            dialogItem.year = info.year;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(TRACK_INFO_DIALOG);
                        }

                        @Override
                        public void onFailedTrackLookup(Exception ex)
                        {
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    };

                    // Assets are opened as file descriptors from the app's asset folder; other
                    // urls go to StreamMetadataTask.
                    if (dialogItem.isAsset())
                    {
                        // Kept in currentTask before execute, so a cancel can reach it.
                        AssetInfoTask task = new AssetInfoTask(localFileCallback);
                        currentTask = task;

                        try
                        {
                            String trackUri = dialogItem.url;

                            // Assets are resolved relative to the playlist's folder when it
                            // is set. For example, folder "music" and uri "a.mp3" open
                            // "music/a.mp3". Both null and "" mean the asset root. This assumes
                            // `playlist` is non-null, because pendingItem was taken from it.
                            String folder = playlist.folder;
                            if ((folder == null) || "".equals(folder))
                            {
                                task.execute(getAssets().openFd(trackUri));
                            }
                            else
                            {
                                task.execute(getAssets().openFd(folder + "/" + trackUri));
                            }
                        }
                        catch (IOException ex)
                        {
                            // A missing asset drops the lookup and removes the spinner through the
                            // handler, so the removal runs after this prepare call has returned.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                // Posted rather than removed at once, while the spinner is still
                                // being prepared.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                    }
                    else
                    {
                        // Non-asset urls are read by StreamMetadataTask through the same
                        // callbacks.
                        StreamMetadataTask task = new StreamMetadataTask(localFileCallback);
                        currentTask = task;
                        task.execute(dialogItem.url);
                    }
                }
            }
            else
            {
                // A spinner prepared without a pending item, for example after a restore with no
                // lookup running, is removed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }

        }
    }

    /**
     * Only expandable lists react. EXPANDED means the manager's list needs rebuilding from
     * resources; SAVED reloads the file with a one-day age. Any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refreshAds();

            // The manager's last status is read, not an answer to a new request.
            PlaylistStatus playlistStatus = Radio167156_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromResources();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);  // one day
            }
        }
    }

    /**
     * Puts an empty list with the current settings into the manager's static slot, then asks the
     * manager to expand it from the four resource arrays and save the result. The answer arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio167156_PlaylistManager.class);

        // The builder gets the same folder, source, repeat and id settings as the synchronous
        // build in onCreate.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folderName = "Radio167156/radio_playlist_21";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.mode = getPlaylistMode();
        playlistBuilder.repeat = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        // The slot must be filled before startService, because the intent carries only resource
        // ids and the file name.
        Radio167156_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.FILES_RES_ID", R.array.Radio167156_track_files);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio167156_track_titles);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio167156_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio167156_track_types);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME", "Radio167156_playlist.json");
        // Saving here is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Saves the activity's list to the playlist file through the manager.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev335074.app381999.Radio167156.PlaylistManager.action.SAVE",
                null,
                this,
                Radio167156_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app381999.PlaylistManager.extra.FILENAME", "Radio167156_playlist.json");

        // The list goes through the static slot, so it must be placed there before the service
        // starts; the intent holds only the file name.
        Radio167156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Delegates to the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Test if the activity is a detail activity.
     * <p/>
     * Detail activities are normally only reachable by
     * tapping an item in a parent activity.
     *
     * @return True if and only if this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the first fully visible row and, when a list exists, its player state and current
     * index. Only the row is read back, by restoreScrollPosition.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, from an empty list or no fully visible row, is stored as 0.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    // Written to this activity's own preferences file, the one getPreferences
                    // returns.
                    e.putInt("listIndex", firstVisibleItemPosition);

                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.state.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or row 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            final int positionToScrollTo = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(positionToScrollTo);
            }
        }
    }

    /**
     * Loads the content ad again into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAdWithPlacement(this, contentAdLayout, AdConfig.AdPlacement.CONTENT, false);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks this instance as retained for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
