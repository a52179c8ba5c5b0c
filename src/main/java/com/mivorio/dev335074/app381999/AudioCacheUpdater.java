package com.mivorio.dev335074.app381999;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY = the track's URI, PATH = its file) as DOWNLOADED in the cache
 * file AUDIO_CACHE_FILENAME, which is not the service's current one: in its registered map, else in
 * the map stored in that file, and saves it. Answers with a local SAVED or ERROR broadcast, or
 * CANCELLED when the service was stopped before saving, carrying all the extras it was given.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.KEY");
		String action;
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
					map.readFrom(in);
				} catch (FileNotFoundException e) {
					// Not saved yet: the file gets this one item.
				}
			}
			map.setFilePath(key, intent.getStringExtra("com.mivorio.dev335074.app381999.extra.PATH"));
			map.setComplete(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			if (cancelled) {
				action = "com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.CANCELLED";
			} else {
				AudioCacheSaver.save(this, filename, map);
				action = "com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
