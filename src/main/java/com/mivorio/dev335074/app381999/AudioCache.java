package com.mivorio.dev335074.app381999;

/**
 * Lets a player record the state and progress of the tracks it plays in the audio cache.
 */
public interface AudioCache {
	void setProgressWithStatus(String uri, int progress, CacheItem.CacheState status);

	void setItemStatus(String uri, CacheItem.CacheState status);

	/** Told of each state set on an item of an AudioCacheMap. */
	interface AudioCacheListener {
		void setItemStatus(String uri, CacheItem.CacheState status);
	}
}
