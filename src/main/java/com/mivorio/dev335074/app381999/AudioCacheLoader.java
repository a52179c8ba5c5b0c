package com.mivorio.dev335074.app381999;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map stored in the private file FILENAME, registers it with AudioCacheService under
 * that name and answers with a local LOADED, FILE_NOT_FOUND or ERROR broadcast, or CANCELLED when
 * the service was stopped meanwhile. Each answer carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
		String action;
		try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			map.readFrom(in);
			if (cancelled) {
				action = "com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.CANCELLED";
			} else {
				// Registered before the answer, as the service looks the map up by name.
				AudioCacheService.registerCache(filename, map);
				action = "com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (FileNotFoundException e) {
			action = "com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev335074.app381999.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev335074.app381999.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
