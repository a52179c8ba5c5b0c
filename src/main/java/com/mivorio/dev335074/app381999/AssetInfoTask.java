/*
 * Reads a slice of an asset with MediaMetadataRetriever off the main thread. doInBackground keeps
 * any runtime failure in error, and onPostExecute then hands either the TrackInfo or that
 * exception to the listener.
 */
package com.mivorio.dev335074.app381999;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of an asset file (execute takes its AssetFileDescriptor, which it closes) and
 * answers its listener on the main thread.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {

    private final TrackInfoListener listener;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private Exception error;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the asset's bytes out of the descriptor's file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            // Both cleanups run on success and on failure, and each is guarded so that one failing
            // neither skips the other nor replaces the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            try {
                files[0].close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onSuccessfulTrackLookup(info, PlayerEvent.empty());
        } else {
            listener.onFailedTrackLookup(error);
        }
    }
}
