/*
 * A one-shot AsyncTask: doInBackground reads artist, album and year from the first URL on a worker
 * thread and keeps any failure, then onPostExecute passes either the tags or that failure to the
 * listener.
 */
package com.mivorio.dev335074.app381999;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a file on a web server (execute takes its URL) and answers its listener on the
 * main thread.
 */
public class StreamMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {

    private final TrackInfoListener listener;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private Exception error;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            // A failure to release is ignored so it cannot replace the result being returned.
            try {
                retriever.release();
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
