package com.mivorio.dev335074.app381999;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parse target of RssService: collects a channel's items between beginUpdate and endUpdate and
 * then writes them to RSSFeedProvider in one batch, which deduplicates them.
 */
public class FeedWriter {
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']");

    private final ContentResolver resolver;
    private final long channelId;
    private final boolean loadMedia;
    private final boolean isPinterest;
    private final List<ContentValues> items = new ArrayList<ContentValues>();
    private String updateDate;

    public FeedWriter(ContentResolver resolver, long channelId, boolean loadMedia, boolean isPinterest) {
        this.resolver = resolver;
        this.channelId = channelId;
        this.loadMedia = loadMedia;
        this.isPinterest = isPinterest;
    }

    /** Starts a fetch: its items are stamped with its start as last_update. */
    public void beginUpdate() {
        items.clear();
        updateDate = DateUtils.getCurrentDateString();
    }

    /**
     * One item with the provider's columns; its pubdate as the feed gives it. useDate false, or a
     * missing or unreadable date, lets the provider match the item again without its date.
     */
    public void writeItem(ContentValues values, boolean useDate) {
        Date pubDate = DateUtils.parseDate(values.getAsString("pubdate"));
        values.remove("pubdate");
        if (pubDate != null) {
            values.put("pubdate", DateUtils.format(pubDate));
        }
        values.put("has_date", useDate && pubDate != null);
        if (isPinterest && values.getAsString("thumb") == null && values.getAsString("description") != null) {
            Matcher img = IMG_SRC.matcher(values.getAsString("description"));
            if (img.find()) {
                values.put("thumb", img.group(1));
            }
        }
        if (!loadMedia) {
            values.remove("thumb");
            values.remove("media_link");
        }
        values.put("channel_id", Long.valueOf(channelId));
        values.put("last_update", updateDate);
        items.add(values);
    }

    /** Writes the collected items, including those of a fetch that failed part-way. */
    public void endUpdate() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (ContentValues values : items) {
            operations.add(ContentProviderOperation.newInsert(RssContract.ItemContract.CONTENT_URI)
                    .withValues(values).withYieldAllowed(true).build());
        }
        items.clear();
        if (operations.isEmpty()) {
            return;
        }
        try {
            resolver.applyBatch(RssContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } catch (OperationApplicationException e) {
            throw new IllegalStateException(e);
        }
    }
}
