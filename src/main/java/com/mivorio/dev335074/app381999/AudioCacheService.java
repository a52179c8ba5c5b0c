/*
 * Runs an Android service that tracks downloaded audio files in a map keyed by source URI, with
 * one map per cache file name, and reports each change through in-process local broadcasts.
 * selectFile switches the current cache file: the previous map is saved through AudioCacheSaver,
 * and the new one is loaded through AudioCacheLoader. Downloads are handed to FileDownloader, and
 * its broadcasts drive item status, the progress notification, the pending set and the
 * activeDownloads count. A download that finished for a cache file other than the current one is
 * passed to AudioCacheUpdater. Each helper reports back through broadcasts caught by one of the
 * inner receivers registered in onCreate.
 */
package com.mivorio.dev335074.app381999;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev335074.app381999.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by passing item updates to the current AudioCacheMap held in cache. That
 * field is null only after onDestroy, which is why the public methods check it before delegating.
 */
public class AudioCacheService extends Service implements AudioCache {
	@Nullable
	private NotificationCompat.Builder notificationBuilder;
	@Nullable
	private NotificationManager notificationManager;
	/**
	 * Name of the cache file whose map is in cache, empty until a file is chosen. Download and
	 * cancel intents carry it, so FileDownloaderReceiver can tell whether a result belongs to the
	 * map that is current now.
	 */
	@NonNull
	private String currentFilename = "";
	/**
	 * Name of the load in flight, or empty. startLoading will not start a second load for the same
	 * name, and the loader receiver handles CANCELLED, and FILE_NOT_FOUND or ERROR outside
	 * preloads, only for this name.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in flight, or empty. startSaving refuses to start another save of the same
	 * name while it is set, and saver results for any other name are ignored.
	 */
	private String savingFilename;
	@NonNull
	private String pendingFilename = "";
	/**
	 * Stamped on every status change, on a completed load and on a merge; isDirty compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Stamped when the saver confirms the save of the file named in savingFilename.
	 */
	private long lastSaveTime;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Counts downloads holding the foreground notification. It rises by one for each download that
	 * enqueueDownload starts, and falls on each finishing broadcast. It is clamped at zero, and
	 * reaching zero saves any changes and drops the notification.
	 */
	private int activeDownloads;
	/**
	 * Static table from cache file name to its map, created lazily by registerCache as a
	 * ConcurrentHashMap. Because it is static it outlives any one service instance, and getCache
	 * finds maps in it by name alone.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Tells listeners that a requested URI already has a file on disk, so no download was started
	 * for it.
	 */
	private void broadcastAlreadyInCache(@NonNull String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Size passed to each AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Puts the service in the foreground under the fixed download notification id and counts one
	 * more active download. Every call reuses the same id, so concurrent downloads share a single
	 * notification.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Attached to every map this service adopts. It turns the map's delete result into a DELETED
	 * broadcast, or into an ERROR broadcast whose message names the file.
	 */
	@NonNull
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(@NonNull String fromUri, String filename, boolean ok) {
			if (ok) {
				broadcastDeleted(fromUri, filename);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};
	/**
	 * Created with the instance; onCreate keeps it unless it is null or the shared EMPTY map, and
	 * attaches the status listener to it there.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
	/**
	 * Receives status changes from the current map. It stamps lastChangeTime so isDirty reports
	 * unsaved work, broadcasts STATUS_CHANGE with the state name and the URI, and then forwards
	 * the change to statusListener when one is set.
	 */
	@NonNull
	private AudioCache.AudioCacheListener cacheStatusListener = new AudioCache.AudioCacheListener() {
		@Override
		public final void setItemStatus(@NonNull String uri, @NonNull CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev335074.app381999.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev335074.app381999.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.setItemStatus(uri, status);
		}
	};

	/**
	 * Optional second receiver of status changes; null means there is none.
	 */
	private AudioCache.AudioCacheListener statusListener;

	/**
	 * Saves the current map under currentFilename only when a change is newer than the last
	 * confirmed save. It runs when the last active download ends and in onDestroy.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			startSaving(currentFilename, cache);
		}
	}

	/**
	 * Example: a status change stamped at 5000 ms after a save confirmed at 4000 ms makes this
	 * true until a later save is confirmed.
	 */
	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Records in private preferences, under the key notfound_ plus the name, that a cache file had
	 * nothing to merge, so preloadFile skips it from then on. Null or empty names are ignored, and
	 * apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (p != null) {
				final SharedPreferences.Editor se = p.edit();
				if (se != null) {
					se.putBoolean("notfound_" + filename, true);
					se.apply();
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or while no map has been registered yet; otherwise
	 * returns whatever the table holds for that name, which may also be null.
	 */
	@Nullable
	public static AudioCacheMap getCache(String filename) {
		return (filename == null || filename.length() <= 0 || caches == null) ? null : caches.get(filename);
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename, as when
	 * selectFile saves the previous file.
	 */
	private void saveCache(@Nullable String filename) {
		startSaving(filename, cache);
	}

	/**
	 * Registers the map under the name in the static table, then starts AudioCacheSaver as a
	 * foreground service with only the name as an extra. Null or empty names, a null map and a
	 * name already being saved are skipped. savingFilename stays set until the saver receiver
	 * clears it.
	 */
	private void startSaving(@Nullable String filename, @Nullable AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(savingFilename)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			i.putExtra("com.mivorio.dev335074.app381999.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * A null map removes the entry for the name; a null or empty name does nothing.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Makes the map for newFilename current. With no registered map, a new empty map is registered
	 * and a load is started. With a registered map, this service's listeners are attached to it,
	 * and if merge is set and it is a different object, the old current map is merged into it
	 * before it takes over. currentFilename changes in both cases.
	 */
	private void setCurrentFile(@NonNull String newFilename, boolean merge) {
		AudioCacheMap audioCacheMap = getCache(newFilename);
		if (audioCacheMap == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
			this.cache.statusListener = cacheStatusListener;
			registerCache(newFilename, cache);

			// Kick off an async load of the data for newFilename
			startLoading(newFilename);
		} else {
			audioCacheMap.deleteListener = cacheListener;
			audioCacheMap.statusListener = cacheStatusListener;
			if (merge && cache != null && audioCacheMap != cache) {
				audioCacheMap.mergeFrom(cache);
			}
			this.cache = audioCacheMap;
		}
		currentFilename = newFilename;
	}

	/**
	 * Starts AudioCacheLoader unless the name is empty or that name is already loading. If the
	 * name was waiting in pendingFilename, that field is cleared because its load is now running.
	 */
	void startLoading(@Nullable String newFilename) {
		if (newFilename != null && newFilename.length() > 0 && !newFilename.equals(loadingFilename)) {
			Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			i.putExtra("com.mivorio.dev335074.app381999.extra.FILENAME", newFilename);
			loadingFilename = newFilename;
			startService(i);
			if (newFilename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * Updates the progress of a single filename being tracked in the cache.
	 *
	 * @param fromUri  The filename to update in the cache.
	 * @param progress The progress to be used when updating.
	 */
	public void setProgress(@NonNull String fromUri, int progress) {
		// After onDestroy, cache is null and the update is dropped.
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	/**
	 * Updates the status and progress of a single item being tracked.
	 *
	 * @param fromUri  The URI of the item to update.
	 * @param progress The progress to be used.
	 * @param status   The status to be used.
	 */
	@Override
	public void setProgressWithStatus(@NonNull String fromUri, int progress, @NonNull CacheState status) {
		if (cache != null) {
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}

	/**
	 * Sets the item status.
	 *
	 * @param uri    The URI of the item to update.
	 * @param status The status to use.
	 */
	@Override
	public void setItemStatus(@NonNull String uri, @NonNull CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	/**
	 * Sends DOWNLOADED with the source URI and the local path, both for downloads finishing here
	 * and for those recorded by AudioCacheUpdater.
	 */
	void broadcastDownloaded(@NonNull String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	void broadcastDeleted(@Nullable String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic ERROR with an empty FILE extra and no message, used when no message is available.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR with a message; FILE holds the URI or cache file name it concerns, and may be null.
	 */
	void broadcastErrorMessage(@Nullable String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(@NonNull String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a save or a load of a cache file was cancelled.
	 */
	void broadcastCancelled(@NonNull String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app381999.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asynchronously download a file to the cache. The result will be broadcast when complete.
	 */
	public boolean download(@NonNull String fromUri) {
		// Same as enqueueDownload with no overwrite, no autoplay and no autoplay intent.
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Add a download to the queue.
	 */
	public boolean enqueueDownload(@Nullable String fromUri, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns true if the URI is already in flight, is already on disk, or a download was
		// started; returns false for a null or empty URI, a null map, or no network. A URI already
		// in flight does not start a second download or raise the count.
		if (isPending(fromUri))
			return true;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Unless overwrite is set, a cached entry whose file still exists is marked READY and
			// reported as already in cache. If that file has gone missing, the download goes
			// ahead.
			if (!overwrite && cache.isCached(fromUri)) {
				String cachedPath = cache.getFilePath(fromUri);
				if (new File(cachedPath).exists()) {
					cache.setStatus(fromUri, CacheState.READY);
					broadcastAlreadyInCache(fromUri, cachedPath);
					return true;
				}
			}
			// Without a network nothing is queued, and the item status is left as it was.
			if (NetworkUtil.isAvailable()) {
				cache.setStatus(fromUri, CacheState.QUEUED);

				// Creates the cache directory before the downloader writes into it. A false result
				// from mkdirs, as when the directory already exists, is ignored.
				new File(cache.getDirectory()).mkdirs();

				// The target path is stored in the map before the download starts, so getFilePath
				// returns it while the download runs.
				String toPath = cache.createFilePath(fromUri);
				cache.setFilePath(fromUri, toPath);
				Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
				i.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", fromUri);
				i.putExtra("com.mivorio.dev335074.app381999.extra.TO_PATH", cache.getFilePath(fromUri));
				// The request asks for audio through the Accept header and lists text/html as an
				// unacceptable MIME type.
				i.putExtra("com.mivorio.dev335074.app381999.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY", autoplay);
				// The current cache file name travels with the download, so its result can be
				// matched against the file that is current when the download ends.
				i.putExtra("com.mivorio.dev335074.app381999.extra.AUDIO_CACHE_FILENAME", currentFilename);
				i.putExtra("com.mivorio.dev335074.app381999.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					i.putExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY_INTENT", autoplayIntent);
				i.putExtra("com.mivorio.dev335074.app381999.extra.OVERWRITE", false);
				ArrayList<String> bad = new ArrayList<>();
				bad.add("text/html");
				i.putStringArrayListExtra("com.mivorio.dev335074.app381999.extra.UNACCEPTABLE_MIME_TYPES", bad);
				// The notification starts with empty text, and PROGRESS broadcasts fill in the
				// file name and the bytes. The count rises here, and a finishing broadcast for a
				// pending URI lowers it again.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(i);
				// Marked pending only after the service starts, so a repeated request for the same
				// URI returns early at the top.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader as a
	 * CANCEL action, and the outcome returns as that service's CANCELLED broadcast. Other states,
	 * empty URIs or a null map do nothing.
	 */
	public void cancelDownload(@Nullable String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {

			CacheState status = cache.getStatus(fromUri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent i = new Intent("com.mivorio.dev335074.app381999.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				i.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", fromUri);
				i.putExtra("com.mivorio.dev335074.app381999.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.mivorio.dev335074.app381999.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(i);
			}
		}
	}

	/**
	 * Set the completion of a single filename being tracked in the cache.
	 *
	 * @param fromUri  The filename to update in the cache.
	 * @param complete {@code true} to indicate that the filename has been completed, otherwise {@code false}.
	 */
	public void setItemComplete(@NonNull String fromUri, boolean complete) {
		if (cache != null) {
			cache.setComplete(fromUri, complete);
		}
	}

	/**
	 * Deletes the stored file of a cached URI and resets its entry to incomplete and READY.
	 * Returns true once the request is accepted, even if the file is already missing or the delete
	 * later fails. Returns false if the map is null, the name is empty, no network is available,
	 * or the URI is not cached.
	 */
	public boolean deleteCached(@Nullable final String filename) {
		if (cache != null && filename != null && filename.length() > 0 && NetworkUtil.isAvailable()
				&& cache.isCached(filename)) {
			final String filePath = cache.getFilePath(filename);
			// An entry with an empty path is left as it is, and the method still returns true.
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					// Delete the file on a background thread. Get a message back with the result, and broadcast.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						// Runs after the background delete. Success resets the entry and
						// broadcasts DELETED with the path; failure broadcasts an error naming the
						// path.
						@Override
						public void onComplete(boolean ok) {
							if (ok) {
								cache.setComplete(filename, false);
								cache.setStatus(filename, CacheState.READY);
								broadcastDeleted(filename, filePath);
							} else {
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(filePath);
				} else {
					// The file is already gone, so only the entry is reset, and no broadcast is
					// sent.
					cache.setComplete(filename, false);
					cache.setStatus(filename, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Select a file to work with. Creates the cache metadata and starts loading the cache map for the file.
	 *
	 * @param filename Then ID of the file to work with.
	 */
	public void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				// Choosing the same file again does nothing, and an empty name does nothing.
				if (filename.equals(currentFilename)) {
					return;
				}
				// When no file was current yet, the existing map is merged into the chosen file's
				// map, so items tracked before any file was chosen carry over and nothing is
				// saved.
				if (currentFilename == null || currentFilename.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				// The previous map is registered and saved under its own name before switching;
				// the switch below does not merge.
				registerCache(currentFilename, cache);

				// Save the cache for the previous file.
				saveCache(currentFilename);
			}
			setCurrentFile(filename, false);
		}
	}

	private void addPending(@NonNull String fromUri) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(fromUri);
	}

	boolean isPending(@Nullable String fromUri) {
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	/**
	 * Preload the cache with saved data for the given file
	 *
	 * @param filename The ID of the file whose cache should be loaded.
	 */
	public void preloadFile(@NonNull String filename) {
		if (filename.length() > 0) {
			// Names marked not found by an earlier preload, and the current file name, are
			// skipped.
			boolean notfound = false;
			final int length = filename.length();
			if (length > 0) {
				SharedPreferences p = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (p != null) {
					notfound = p.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notfound && !filename.equals(currentFilename)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev335074.app381999.extra.FILENAME", filename);
				// MERGE_AND_DELETE makes the loader receiver combine the loaded map with the
				// current one, and delete that file, when LOADED arrives.
				i.putExtra("com.mivorio.dev335074.app381999.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}

	/**
	 * @return {@code true} if the file is known to the cache, even if the cache is empty, otherwise {@code false}.
	 */
	public boolean isKnown(@NonNull String fromUri) {
		return cache != null && cache.isKnown(fromUri);
	}

	/**
	 * @return {@code true} if the file is known to be cached, otherwise {@code false}.
	 */
	public boolean isCached(@NonNull String fromUri) {
		return cache != null && cache.isCached(fromUri);
	}

	/**
	 * This accessor and the ones after it return an empty string, or CacheItem.empty, once the map
	 * is gone after onDestroy.
	 */
	public String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	public String getCacheDirectoryPath() {
		return cache != null ? cache.getDirectory() : "";
	}

	public String getItemPath(String fromUri) {
		return cache != null ? cache.getItemPath(fromUri) : "";
	}

	public CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	/**
	 * Handles results of AudioCacheUpdater, which this service starts for downloads that finished
	 * for another cache file. SAVED fires the autoplay intent if one was requested and reports
	 * DOWNLOADED. For a pending URI, SAVED, CANCELLED and ERROR also drop the URI and lower the
	 * active download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								// A cancelled PendingIntent is ignored, and the download is still
								// reported.
								autoplay.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// At zero or below, the count is reset to zero, unsaved changes are saved
						// and the notification is removed. Example: two downloads give 2; the
						// first result brings it to 1 and keeps the notification, and the second
						// brings it to 0 and removes it.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// When no downloads are active. remove the notification
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.KEY");
				if (filename != null && filename.length() > 0 && isPending(filename)) {
					if (pendingUrls != null) {
						pendingUrls.remove(filename);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						// When no downloads are active. remove the notification
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.KEY");
				if (filename != null && filename.length() > 0 && isPending(filename)) {
					if (pendingUrls != null) {
						pendingUrls.remove(filename);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						// When no downloads are active. remove the notification
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A result updates the current map when its cache file name
	 * equals currentFilename, or when the current map already knows the URI; otherwise the map is
	 * left alone. A DOWNLOADED for another cache file is also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.AUDIO_CACHE_FILENAME");
			// False when the intent carries no cache file name.
			final boolean current = filename != null && filename.equals(currentFilename);

			if ("com.mivorio.dev335074.app381999.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Ensure we are tracking the status of the item being downloaded
				String fromUri = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (current || cache.isKnown(fromUri))) {
					String toPath = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.TO_PATH");
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					// Marks the URI pending, so later result broadcasts treat it as in flight.
					addPending(fromUri);
					Intent downloading = new Intent();
					downloading.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.mivorio.dev335074.app381999.extra.FROM_URI", fromUri);
					downloading.putExtra("com.mivorio.dev335074.app381999.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloading);
				}
			}
			if ("com.mivorio.dev335074.app381999.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (current || cache.isKnown(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.TO_PATH");
						// The entry is marked complete before the status change, so listeners told
						// of DOWNLOADED read a complete entry.
						cache.setComplete(fromUri, true);
						cache.setStatus(fromUri, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Taken before the URI leaves the pending set; a download for the current
						// file counts even if it was not pending.
						boolean fromPending = current || isPending(fromUri);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (fromPending) {
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								// When no downloads are active. remove the notification
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the block above did, so a download for another cache
					// file is recorded there even when the current map knows the URI.
					if (!current) {
						// Record the download in the cache file it belongs to
						String fullPath = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && fullPath != null && !fullPath.isEmpty()) {
							Intent i = new Intent("com.mivorio.dev335074.app381999.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All downloader extras are copied first, then the cache file
								// name, key and path are set explicitly on top of them.
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.mivorio.dev335074.app381999.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.mivorio.dev335074.app381999.extra.KEY", fromUri);
							i.putExtra("com.mivorio.dev335074.app381999.extra.PATH", fullPath);

							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.mivorio.dev335074.app381999.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (current || cache.isKnown(fromUri))) {
					// Byte counts are cast to int for the notification, and the text shows only
					// the last path segment. Example: /data/cache/a1.mp3 with 300 of 1200 bytes
					// shows a1.mp3 at a quarter full.
					long progressBytes = intent.getLongExtra("com.mivorio.dev335074.app381999.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev335074.app381999.extra.TOTAL_BYTES", 0);
					String filePath = "";
					String toPath = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.TO_PATH");
					if (toPath != null) {
						filePath = toPath;
						// Falls back to a backslash when there is no slash; a path with neither
						// separator is shown whole.
						int slash = filePath.lastIndexOf('/');
						if (slash < 0)
							slash = filePath.lastIndexOf('\\');
						if (slash >= 0)
							filePath = filePath.substring(slash + 1);
					}

					Notification notification = getNotificationBuilder()
							.setContentText(filePath)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.mivorio.dev335074.app381999.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (current || cache.isKnown(fromUri))) {
					// The count drops only if the URI was pending or belongs to the current file.
					cache.setStatus(fromUri, CacheState.CANCELLED);
					if (current || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// When no downloads are active. remove the notification
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev335074.app381999.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (current || cache.isKnown(fromUri))) {
					// A message from the downloader is passed on in an ERROR broadcast; without
					// one, the generic error is sent.
					cache.setStatus(fromUri, CacheState.ERROR);
					String message = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent error = new Intent();
						error.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.mivorio.dev335074.app381999.extra.ERROR_MESSAGE", message);
						error.putExtra("com.mivorio.dev335074.app381999.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(error);
					} else {
						broadcastError();
					}
					if (current || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// When no downloads are active. remove the notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the builder once and reuses it, so each progress update only changes the text and
	 * progress of the same ongoing notification, which alerts only once.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Sets up the broadcast manager before anything sends broadcasts or registers receivers. Also
	 * creates the low-importance channel, attaches the status listener to the current map, and
	 * registers the four receivers once each.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			// The channel is hidden on the lock screen and shows no badge, lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			// Configure the notification channel.
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
		}
		this.cache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter i = new IntentFilter("com.mivorio.dev335074.app381999.FileDownloader.broadcast.DOWNLOADED");
			i.addAction("com.mivorio.dev335074.app381999.FileDownloader.broadcast.DOWNLOADING");
			i.addAction("com.mivorio.dev335074.app381999.FileDownloader.broadcast.PROGRESS");
			i.addAction("com.mivorio.dev335074.app381999.FileDownloader.broadcast.CANCELLED");
			i.addAction("com.mivorio.dev335074.app381999.FileDownloader.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				broadcastManager.registerReceiver(this.downloaderReceiver, i);
			}
		}
		if (saverReceiver == null) {
			IntentFilter i = new IntentFilter("com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.SAVED");
			i.addAction("com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.CANCELLED");
			i.addAction("com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, i);
				// Starts with no save in flight, so the first startSaving is not blocked.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter i = new IntentFilter("com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.LOADED");
			i.addAction("com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			i.addAction("com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.CANCELLED");
			i.addAction("com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, i);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter i = new IntentFilter("com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.SAVED");
			i.addAction("com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.CANCELLED");
			i.addAction("com.mivorio.dev335074.app381999.AudioCacheUpdater.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, i);
			}
		}
	}

	/**
	 * Shared by the notification builder and the channel created in onCreate.
	 */
	private static final String CHANNEL_ID = "audio_cache";
	/**
	 * URIs with a download in flight; set to null whenever it becomes empty.
	 */
	private Set<String> pendingUrls;
	/**
	 * Set in onCreate; every broadcast sent and received here stays inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles AudioCacheSaver results, and only for the name in savingFilename. Each result clears
	 * savingFilename, so that file can be saved again, and starts any load waiting in
	 * pendingFilename. SAVED also stamps lastSaveTime, which makes isDirty false until the next
	 * change, and rebroadcasts SAVED.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev335074.app381999.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev335074.app381999.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saved);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev335074.app381999.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. LOADED with MERGE_AND_DELETE comes from preloadFile and is
	 * merged. A plain LOADED is applied only if its file is still current, so a load that finishes
	 * after a switch to another file is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.MERGE_AND_DELETE", false)) {
						boolean merged = mergeAudioCaches(AudioCacheService.this, filename);
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// Takes the map registered under the name and, if it is not the current
						// object, merges the current map into it.
						setCurrentFile(filename, true);
						if (filename.equals(pendingFilename))
							pendingFilename = "";
						// A load counts as a change, so the next saveIfChanged writes it back.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				// A preload whose file does not exist is remembered, so preloadFile does not
				// request it again.
				if (intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev335074.app381999.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				// Errors from preload requests are ignored.
				if (!intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Used for preload results. The map registered under filename absorbs the current map, becomes
	 * current and is registered under the current file name; the preloaded file is then deleted in
	 * the background, marked not found and removed from the table. Returns false, changing
	 * nothing, if the name is empty, is the current file, or has no registered map.
	 */
	private boolean mergeAudioCaches(Context context, String filename) {
		boolean merged = false;
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
			if (audioCacheMap != null) {
				// Set the cache with the specified filename, then copy the current data into it, then delete the existing file.
				if (audioCacheMap != null) {
					audioCacheMap.deleteListener = cacheListener;
					audioCacheMap.statusListener = cacheStatusListener;
					if (audioCacheMap != cache && cache != null) {
						audioCacheMap.mergeFrom(cache);
					}
					cache = audioCacheMap;
					registerCache(currentFilename, cache);
				}

				// delete the file stored with the given filename
				File file = context.getFileStreamPath(filename);
				final String filePath = file.getAbsolutePath();
				if (file.exists()) {
					// Delete the file on a background thread.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						// The delete result is not used.
						@Override
						public void onComplete(boolean ok) {

						}
					}).execute(filePath);
				}

				// Marked not found while the delete may still be running, so preloadFile does not
				// request this file again.
				markNotFound(context, filename);
				merged = true;

				if (filename != null && filename.length() > 0 && caches != null) {
					caches.remove(filename);
				}
			}
		}
		return merged;
	}

	/**
	 * Unregisters the receivers, saves unsaved changes, then detaches both listeners from the map,
	 * which may still be held in the static table, before dropping this service's reference to it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the current file
	 * when no name is given; DOWNLOAD and DELETE go to enqueueDownload and deleteCached. Unknown
	 * actions are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM need no further handling
		if (!action.equals("com.mivorio.dev335074.app381999.AudioCache.action.START")) {
			if (action.equals("com.mivorio.dev335074.app381999.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				// With ONLY_IF_CHANGED set, the save runs only when isDirty; without it, the save
				// is always attempted.
				if (!intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.ONLY_IF_CHANGED", false) || isDirty()) {
					saveCache(filename);
				}
			} else if (action.equals("com.mivorio.dev335074.app381999.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FILENAME");
				startLoading((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0
						? currentFilename : filename);
			} else if (!action.equals("com.mivorio.dev335074.app381999.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.mivorio.dev335074.app381999.AudioCache.action.DOWNLOAD")) {
					enqueueDownload(intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FROM_URI"),
							intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY", false),
							(PendingIntent) intent.getParcelableExtra("com.mivorio.dev335074.app381999.extra.AUTOPLAY_INTENT"));
				} else if (action.equals("com.mivorio.dev335074.app381999.AudioCache.action.DELETE")) {
					deleteCached(intent.getStringExtra("com.mivorio.dev335074.app381999.extra.FROM_URI"));
				}
			}
		}
		// Not sticky: after the process is killed, the system does not restart the service until
		// it is started again.
		return Service.START_NOT_STICKY;
	}
}
