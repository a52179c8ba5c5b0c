package com.mivorio.dev335074.app381999;

/**
 * Answers a file's track info lookup (AssetInfoTask, StreamMetadataTask) on the main thread.
 */
public interface TrackInfoListener {

    /**
     * @param info  the file's tags.
     * @param event the stream status, PlayerEvent.empty() for a file, which has none.
     */
    void onSuccessfulTrackLookup(TrackInfo info, PlayerEvent event);

    /** The file could not be opened or read. */
    void onFailedTrackLookup(Exception ex);
}
