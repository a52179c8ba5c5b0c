package com.mivorio.dev335074.app381999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Track info of a live stream (the stub station's SHOUTcast v1 status), of a remote file and of an
 * asset (their tags), and setting a track as each kind of sound.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the listener was told: the TrackInfo, or the exception. */
    private Object result;
    private Exception error;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private final TrackInfoListener trackInfoListener = new TrackInfoListener() {
        @Override
        public void onSuccessfulTrackLookup(TrackInfo info, PlayerEvent event) {
            assertSame(PlayerEvent.empty(), event);
            result = info;
        }

        @Override
        public void onFailedTrackLookup(Exception ex) {
            error = ex;
        }
    };

    @Test
    public void statusPageIsReadFieldByFieldAndAnythingElseIsRefused() throws Exception {
        PlayerEvent e = PlayerEvent.parse("<html><body>5,0,9,100,4,128,Band - Song, Live &amp; Loud</body></html>");
        assertEquals(5, e.currentListeners);
        assertEquals(0, e.status);
        assertEquals(9, e.peakListeners);
        assertEquals(100, e.maxListeners);
        assertEquals(4, e.uniqueListeners);
        assertEquals(128, e.bitrate);
        assertEquals("Band - Song, Live & Loud", e.getStreamTitle());
        assertEquals("", PlayerEvent.parse("<html><body>1,1,1,10,1,64,</body></html>").getStreamTitle());

        for (String bad : new String[]{"<html><body>5,1,9</body></html>", "<html><body>Not Found</body></html>",
                "<html><body>five,1,9,100,4,128,Song</body></html>", ""}) {
            try {
                PlayerEvent.parse(bad);
                throw new AssertionError("parsed " + bad);
            } catch (java.io.IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void tagsOfARemoteFileAndOfAnAssetAreRead() throws Exception {
        String url = StubServer.url("/audio/tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        new StreamMetadataTask(trackInfoListener).execute(url);
        shadowOf(getMainLooper()).idle();
        TrackInfo remote = (TrackInfo) result;
        assertEquals("Station Band", remote.artist);
        assertEquals("Tones", remote.album);
        assertEquals("2019", remote.year);

        AssetFileDescriptor afd = app.getAssets().openFd("Radio167155/radio_playlist_22/chime.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "App Chimes");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        new AssetInfoTask(trackInfoListener).execute(afd);
        shadowOf(getMainLooper()).idle();
        TrackInfo tags = (TrackInfo) result;
        assertEquals("App Chimes", tags.artist);
        assertNull(tags.album);
        assertEquals("2020", tags.year);

        // A file that the decoder cannot open is a failed lookup.
        String broken = StubServer.url("/audio/broken.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("setDataSource failed"));
        result = null;
        new StreamMetadataTask(trackInfoListener).execute(broken);
        shadowOf(getMainLooper()).idle();
        assertNull(result);
        assertTrue(error instanceof IllegalArgumentException);
    }

    @Test
    public void eachSoundTypeIsSetAndBroadcast() throws Exception {
        final List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        AudioItem chime = new AudioItem("chime.wav", AudioItem.TrackType.ASSET, "Chime", "");
        AudioItem tone = new AudioItem(StubServer.url("/audio/tone_a.wav"), AudioItem.TrackType.REMOTE, "Tone A", "");
        byte[] chimeBytes = readAll(app.getAssets().open("Radio167155/radio_playlist_22/chime.wav"));
        byte[] toneBytes = Files.readAllBytes(new File(StubServer.FILES, "audio/tone_a.wav").toPath());
        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, chime, chimeBytes, Environment.DIRECTORY_RINGTONES,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE, Settings.System.RINGTONE},
                {RingtoneManager.TYPE_NOTIFICATION, tone, toneBytes, Environment.DIRECTORY_NOTIFICATIONS,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND},
                {RingtoneManager.TYPE_ALARM, chime, chimeBytes, Environment.DIRECTORY_ALARMS,
                        MediaStore.Audio.AudioColumns.IS_ALARM, Settings.System.ALARM_ALERT},
        };
        for (Object[] c : cases) {
            AudioItem item = (AudioItem) c[1];
            setSound(item, (Integer) c[0]);
            assertEquals(SetRingtoneService.RINGTONE_SET, sent.get(sent.size() - 1));

            // The default sound is the track's new media store entry, in the folder for its kind.
            Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), (String) c[5]));
            assertArrayEquals((byte[]) c[2], readAll(app.getContentResolver().openInputStream(sound)));
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(item.url.substring(item.url.lastIndexOf('/') + 1), text(row, MediaStore.MediaColumns.DISPLAY_NAME));
                assertTrue(text(row, MediaStore.MediaColumns.RELATIVE_PATH).startsWith((String) c[3]));
                assertEquals(item.title, text(row, MediaStore.MediaColumns.TITLE));
                assertEquals("1", text(row, (String) c[4]));
            }
        }

        // A file the server does not have sets nothing.
        String alarm = Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT);
        setSound(new AudioItem(StubServer.url("/audio/missing.wav"), AudioItem.TrackType.REMOTE, "Gone", ""),
                RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, sent.get(sent.size() - 1));
        assertEquals(alarm, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    /** Starts SetRingtoneService as the screens do, runs it as the host would, delivers its broadcast. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Radio167155/radio_playlist_22");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Cursor row, String column) {
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
