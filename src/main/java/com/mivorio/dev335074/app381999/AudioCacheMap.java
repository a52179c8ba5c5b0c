package com.mivorio.dev335074.app381999;

import android.webkit.URLUtil;

import com.mivorio.dev335074.app381999.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items, keyed by track URI, with at most size entries: an entry added past that
 * drops the least recently used one and deletes its file, reporting to the DeleteListener. Every
 * state set is reported to the statusListener. Safe to use from any thread. AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater store it in a private file through readFrom and writeTo.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String fromUri, String path, boolean ok);
	}

	/** A placeholder that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile AudioCache.AudioCacheListener statusListener;
	public volatile DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= size) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(final String uri, CacheItem item) {
		final String path = item.filePath;
		if (item.hasFile && path != null && path.length() > 0) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean ok) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(uri, path, ok);
					}
				}
			}).execute(path);
		}
	}

	/** The entry for uri, added if there is none. Called holding the lock. */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = CacheItem.empty();
		copy.state = item.state;
		copy.hasFile = item.hasFile;
		copy.filePath = item.filePath;
		copy.progress = item.progress;
		return copy;
	}

	private void statusChanged(String uri, CacheState status) {
		AudioCache.AudioCacheListener listener = statusListener;
		if (listener != null) {
			listener.setItemStatus(uri, status);
		}
	}

	public void setStatus(String uri, CacheState status) {
		synchronized (this) {
			entry(uri).state = status;
		}
		statusChanged(uri, status);
	}

	public void setProgressAndStatus(String uri, int progress, CacheState status) {
		synchronized (this) {
			CacheItem item = entry(uri);
			item.progress = progress;
			item.state = status;
		}
		statusChanged(uri, status);
	}

	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	/** Records whether the item's file is present. */
	public synchronized void setComplete(String uri, boolean complete) {
		entry(uri).hasFile = complete;
	}

	public synchronized void setFilePath(String uri, String path) {
		entry(uri).filePath = path;
	}

	/** True when the item's file is recorded as present. */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.hasFile;
	}

	/** True when there is an entry for uri, whatever its state. */
	public synchronized boolean isKnown(String uri) {
		return items.containsKey(uri);
	}

	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}

	public synchronized CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	/** A copy of the entry for uri, or an empty item; never null. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? copy(item) : CacheItem.empty();
	}

	/** The folder in the app's files that downloads go to. */
	public String getDirectory() {
		return new File(MivorioApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/** A file in getDirectory for uri, named after the URL's file name and the URI's hash. */
	public String createFilePath(String uri) {
		String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/** The full path of an item's stored file path: an absolute one as it is, a bare name in getDirectory. */
	public String getItemPath(String path) {
		return new File(path).isAbsolute() ? path : new File(getDirectory(), path).getAbsolutePath();
	}

	/** Copies other's entries into this map, replacing the entries of the same URIs. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				copies.put(e.getKey(), copy(e.getValue()));
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/** Writes the entries, least recently used first: their count, then URI, state, path, file flag, progress each. */
	public void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		synchronized (this) {
			data.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				data.writeUTF(e.getKey());
				data.writeUTF(item.state.name());
				data.writeUTF(item.filePath != null ? item.filePath : "");
				data.writeBoolean(item.hasFile);
				data.writeInt(item.progress);
			}
		}
		data.flush();
	}

	/** Adds the entries that writeTo wrote. */
	public void readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		for (int n = data.readInt(); n > 0; n--) {
			String uri = data.readUTF();
			CacheItem item = CacheItem.empty();
			item.state = CacheState.valueOf(data.readUTF());
			item.filePath = data.readUTF();
			item.hasFile = data.readBoolean();
			item.progress = data.readInt();
			synchronized (this) {
				items.put(uri, item);
			}
		}
	}
}
