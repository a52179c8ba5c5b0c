package com.mivorio.dev335074.app381999;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes a live stream's server for its status: reads the SHOUTcast v1 status page, 7.html beside
 * the stream (at the server's root for a stream served at "/"), and answers its listener on the
 * main thread. execute takes the stream URL.
 */
public class Player extends AsyncTask<String, Void, PlayerEvent> implements TrackInfoLoader {

    /** Told of a stream's status, or of a stream whose status could not be had. */
    public interface PlaybackListener {

        void onPlaybackError(String url, int errorCode);

        void onPlayerEvent(PlayerEvent event);
    }

    private final PlayerListener listener;
    private String url;
    private String content;
    private Exception error;

    public Player(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlayerEvent doInBackground(String... urls) {
        url = urls[0];
        try {
            // A SHOUTcast v1 server answers 7.html only to a browser; anything else gets the stream.
            HttpURLConnection connection = HttpUtils.openConnection(
                    new URL(new URL(url), "7.html").toString(), "text/html", "Mozilla/5.0", 15000, 15000);
            if (connection == null) {
                throw new IOException("Not an HTTP stream: " + url);
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    page.write(buffer, 0, n);
                }
                in.close();
                content = page.toString("UTF-8");
                return PlayerEvent.parse(content);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlayerEvent event) {
        if (event != null) {
            listener.onInternetCheckSucceeded(content, event);
        } else {
            listener.onInternetCheckFailed(url, error);
        }
    }
}
