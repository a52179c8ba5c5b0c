package com.mivorio.dev335074.app381999;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that private file and
 * answers with a local SAVED or ERROR broadcast, or CANCELLED when the service was stopped before
 * writing. Each answer carries FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_save_notification, notification(this));
	}

	/** The notice shown while a cache file is written, on AudioCacheService's channel. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.build();
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
		String action = "com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (cancelled) {
			action = "com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.CANCELLED";
		} else if (map != null) {
			try {
				save(this, filename, map);
				action = "com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev335074.app381999.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
