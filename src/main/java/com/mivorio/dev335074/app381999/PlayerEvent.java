package com.mivorio.dev335074.app381999;

import android.text.Html;

import java.io.IOException;

/**
 * A live stream server's status, as its SHOUTcast v1 status page (7.html) gives it: one line in
 * the page body, CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class PlayerEvent {

    private static final PlayerEvent EMPTY = new PlayerEvent();

    /** 1 while the server has a source on air, 0 when it has none. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private String streamTitle = "";

    /** The placeholder for "no status": compared by identity. */
    public static PlayerEvent empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** Reads the status page; the song title is the rest of the line and may hold commas. */
    static PlayerEvent parse(String page) throws IOException {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status page: " + page);
        }
        PlayerEvent event = new PlayerEvent();
        try {
            event.currentListeners = Integer.parseInt(fields[0].trim());
            event.status = Integer.parseInt(fields[1].trim());
            event.peakListeners = Integer.parseInt(fields[2].trim());
            event.maxListeners = Integer.parseInt(fields[3].trim());
            event.uniqueListeners = Integer.parseInt(fields[4].trim());
            event.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a status page: " + page, e);
        }
        event.streamTitle = fields[6].trim();
        return event;
    }
}
