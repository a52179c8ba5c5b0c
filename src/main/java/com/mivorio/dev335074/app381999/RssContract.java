/*
 * Builds the content URIs of the provider's channel and entry tables from a single authority
 * string.
 */
package com.mivorio.dev335074.app381999;

import android.net.Uri;

/**
 * The URIs of RSSFeedProvider's two tables.
 */
public final class RssContract {
    /**
     * Both URIs below are built from this string, so changing it changes both.
     */
    public static final String AUTHORITY = "com.mivorio.dev335074.app381999.provider.RSSFeed";

    public static final class ChannelContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
