package com.mivorio.dev335074.app381999;

/**
 * What the cache knows of one track: its state, whether its downloaded file is present and where,
 * and the playback progress kept for it.
 */
public class CacheItem {
	/**
	 * READY means nothing is in progress; whether the file is present is told by hasFile.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean hasFile;
	public String filePath = "";
	public int progress;

	/** A fresh item with no state, no file and no progress, for a track the cache does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
