/*
 * Stores RSS channels and their entries in a SQLite database and exposes them through content
 * URIs: channels, channels/#, entries, entries/# and entrieslist/#, which lists the entries of one
 * channel. Inserts deduplicate. A channel is matched on title and link. An entry is matched first
 * on guid and then on title, thumb and optionally pubdate, and a match is updated in place or left
 * as is instead of adding a row. Updates, deletes and inserts that add or visibly change a row
 * pass the URI to addPendingUri, and query cursors watch their request URI. DatabaseHelper creates
 * and migrates the schema, sets the shared static thumbDir and, each time a helper is built, trims
 * channels with over 200 entries down to their newest 100.
 */
package com.mivorio.dev335074.app381999;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider
{
	private static final UriMatcher uriMatcher;
	private static final int CHANNELS = 1;
	private static final int CHANNELS_ID = 2;
	private static final int ENTRIES = 3;
	private static final int ENTRIES_ID = 4;
	private static final int ENTRIES_LIST = 5;
	/**
	 * Identity maps of the allowed column names. Once one is set on SQLiteQueryBuilder, a
	 * requested column that is not a key makes the query fail, so list URIs can only read these
	 * columns.
	 */
	private static HashMap<String, String> channelProjection;
	private static HashMap<String, String> entryProjection;

	/**
	 * Registers the URI patterns and builds the identity projection maps once per class load. '#'
	 * matches only numeric segments, so getPathSegments().get(1) on an ID or entrieslist match is
	 * always a number.
	 */
	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.mivorio.dev335074.app381999.provider.RSSFeed", "channels", CHANNELS);
		uriMatcher.addURI("com.mivorio.dev335074.app381999.provider.RSSFeed", "channels/#", CHANNELS_ID);
		uriMatcher.addURI("com.mivorio.dev335074.app381999.provider.RSSFeed", "channels/#/icon", 7);
		uriMatcher.addURI("com.mivorio.dev335074.app381999.provider.RSSFeed", "entries", ENTRIES);
		uriMatcher.addURI("com.mivorio.dev335074.app381999.provider.RSSFeed", "entries/#", ENTRIES_ID);
		uriMatcher.addURI("com.mivorio.dev335074.app381999.provider.RSSFeed", "entrieslist/#", ENTRIES_LIST);
		RSSFeedProvider.channelProjection = new HashMap<String, String>();
		RSSFeedProvider.channelProjection.put("_id", "_id");
		RSSFeedProvider.channelProjection.put("title", "title");
		RSSFeedProvider.channelProjection.put("last_update", "last_update");
		RSSFeedProvider.channelProjection.put("link", "link");
		RSSFeedProvider.entryProjection = new HashMap<String, String>();
		RSSFeedProvider.entryProjection.put("_id", "_id");
		RSSFeedProvider.entryProjection.put("channel_id", "channel_id");
		RSSFeedProvider.entryProjection.put("title", "title");
		RSSFeedProvider.entryProjection.put("description", "description");
		RSSFeedProvider.entryProjection.put("summary", "summary");
		RSSFeedProvider.entryProjection.put("content", "content");
		RSSFeedProvider.entryProjection.put("guid", "guid");
		RSSFeedProvider.entryProjection.put("link", "link");
		RSSFeedProvider.entryProjection.put("pubdate", "pubdate");
		RSSFeedProvider.entryProjection.put("updated", "updated");
		RSSFeedProvider.entryProjection.put("author", "author");
		RSSFeedProvider.entryProjection.put("thumb", "thumb");
		RSSFeedProvider.entryProjection.put("has_been_read", "has_been_read");
		RSSFeedProvider.entryProjection.put("last_update", "last_update");
		RSSFeedProvider.entryProjection.put("media_link", "media_link");
		RSSFeedProvider.entryProjection.put("_data", "_data");
	}

	private DatabaseHelper dbHelper;
	/**
	 * Static and shared: assigned in the DatabaseHelper constructor from the external cache dir,
	 * then read by insertInternal for thumbnail paths and by clearThumbnails.
	 */
	private static File thumbDir;

	/**
	 * Returns the _id of the channel whose title and link both equal the arguments, or null when
	 * none does. The _id is read from column 0, which is the schema's first column. The cursor is
	 * closed on every path.
	 */
	private static Long findChannelId(final SQLiteDatabase db, final String title, final String link)
	{
		Cursor c = null;
		Long id = null;
		try
		{
			c = db.rawQuery("SELECT * FROM " + "rssfeed_channel" + " WHERE " + "title" + "=?" + " AND " + "link" + "=?", new String[] { title, link });
			if (c.moveToFirst())
			{
				id = c.getLong(0);
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return id;
	}

	/**
	 * Looks up an entry in the given channel by guid, also requiring an equal title when one is
	 * given. It returns the row as column-name to string values, or null when guid is null or
	 * empty or no row matches. insertInternal defaults guid to the empty string, so entries
	 * without a guid always fall through to findEntryByTitle.
	 */
	private static Map<String, String> findEntryByGuid(final SQLiteDatabase db, final long channelId, final String guid, final String title)
	{
		Cursor c = null;
		Map<String, String> data = null;

		if (guid == null || guid.length() <= 0)
		{
			return data;
		}

		try
		{
			final ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(guid);
			selectionArgs.add(Long.toString(channelId));

			String query = "SELECT * FROM " + "rssfeed_entry" + " WHERE " + "guid" + "=?" + " AND " + "channel_id" + "=?";
			if (title != null)
			{
				selectionArgs.add(title);
				query += " AND " + "title" + "=?";
			}

			c = db.rawQuery(query, selectionArgs.toArray(new String[selectionArgs.size()]));

			if (c.moveToFirst())
			{
				final Long id = c.getLong(0);

				data = new HashMap<String, String>();
				data.put("_id", Long.toString(id));
				data.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));

				// Copies every column after _id as a string for hasChanges to compare later; a SQL
				// NULL column maps to null.
				for (int i = 1; i < c.getColumnCount(); ++i)
				{
					data.put(c.getColumnName(i), c.getString(i));
				}
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}

		return data;
	}

	/**
	 * Fallback match on title, channel and thumb, plus pubdate when pubDate is non-null, returning
	 * the same map shape as findEntryByGuid or null. With thumb set to the empty string, only rows
	 * whose thumb is also the empty string match, not NULL ones.
	 */
	private static Map<String, String> findEntryByTitle(final SQLiteDatabase db, final long channelId, final String title, final String pubDate, String thumb)
	{
		Cursor c = null;
		Map<String, String> data = null;
		try
		{
			final ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(title);
			selectionArgs.add(Long.toString(channelId));
			selectionArgs.add(thumb);

			String query = "SELECT * FROM " + "rssfeed_entry" + " WHERE " + "title" + "=?" + " AND " + "channel_id" + "=?" + " AND " + "thumb" + "=?";
			if (pubDate != null)
			{
				selectionArgs.add(pubDate);
				query += " AND " + "pubdate" + "=?";
			}

			c = db.rawQuery(query, selectionArgs.toArray(new String[selectionArgs.size()]));

			if (c.moveToFirst())
			{
				final Long id = c.getLong(0);

				data = new HashMap<String, String>();
				data.put("_id", Long.toString(id));
				data.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));

				for (int i = 1; i < c.getColumnCount(); ++i)
				{
					data.put(c.getColumnName(i), c.getString(i));
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return data;
	}

	/**
	 * Returns true when any listed column differs between the stored strings and the new values.
	 * Two nulls count as equal, and a null on one side only counts as a change. Because a is a
	 * String, a non-String value never equals it. For example, title "A" against "A" is unchanged,
	 * while thumb "" against "x" is a change.
	 */
	private static boolean hasChanges(final Map<String,String> existingEntry, final ContentValues newEntry, final List<String> columns)
	{
		boolean hasChanges = false;
		for (final String column : columns)
		{
			final String a = existingEntry.get(column);
			final Object b = newEntry.get(column);

			final boolean equal = (a != null && b != null) ? a.equals(b) : a == b;
			if (!equal)
			{
				hasChanges = true;
			}
		}
		return hasChanges;
	}

	/**
	 * Updates rows of the table chosen by the URI. For an ID URI, the case prefixes the where
	 * clause with the id and then falls through to its table case. For example, channels/5 with
	 * where "title=?" becomes "_id=5 AND (title=?)" on rssfeed_channel. The URI is passed to
	 * addPendingUri even when no row changed. Any other match, including entrieslist/#, throws
	 * IllegalArgumentException.
	 */
	@Override
	public final int updateInternal(final Uri uri, final ContentValues values, String where, final String[] whereArgs)
	{
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final int match = RSSFeedProvider.uriMatcher.match(uri);
		String table = null;
		switch (match)
		{
			case CHANNELS_ID: {
				where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			}
			case CHANNELS: {
				table = "rssfeed_channel";
				break;
			}
			case ENTRIES_ID: {
				where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			}
			case ENTRIES: {
				table = "rssfeed_entry";
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		final int count = db.update(table, values, where, whereArgs);
		this.addPendingUri(uri);
		return count;
	}

	/**
	 * Uses the same URI handling as updateInternal, but deletes. For example, entries/9 with no
	 * selection deletes only the rows matching "_id=9".
	 */
	@Override
	public final int deleteInternal(final Uri uri, String selection, final String[] selectionArgs)
	{
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final int match = RSSFeedProvider.uriMatcher.match(uri);
		String table = null;
		switch (match)
		{
			case CHANNELS_ID: {
				selection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			}
			case CHANNELS: {
				table = "rssfeed_channel";
				break;
			}
			case ENTRIES_ID: {
				selection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			}
			case ENTRIES: {
				table = "rssfeed_entry";
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		final int count = db.delete(table, selection, selectionArgs);
		this.addPendingUri(uri);
		return count;
	}

	/**
	 * Builds one DatabaseHelper per provider instance on the first call and returns that same
	 * helper afterwards; building it also sets thumbDir and trims old entries.
	 */
	@Override
	public final SQLiteOpenHelper createOpenHelper(final Context context)
	{
		if (dbHelper == null)
		{
			dbHelper = new DatabaseHelper(context);
		}
		return dbHelper;
	}

	/**
	 * Inserts a channel or entry unless a matching row exists, and returns that row's URI either
	 * way. The has_date flag defaults to true; it is read and then stripped so it is never written
	 * as a column, and when false, title matching ignores pubdate. Missing columns get defaults
	 * before matching, so the lookups always see non-null title, guid, thumb and channel_id.
	 */
	@Override
	public final Uri insertInternal(final Uri uri, final ContentValues initialValues)
	{
		Boolean hasDate = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
		if (hasDate == null)
		{
			hasDate = true;
		}
		ContentValues values;
		if (initialValues != null)
		{
			// Works on a copy so the defaults added below and the removal of has_date leave the
			// caller's ContentValues unchanged.
			values = new ContentValues(initialValues);
		}
		else
		{
			values = new ContentValues();
		}
		if (values.containsKey("has_date"))
		{
			values.remove("has_date");
		}
		final int match = RSSFeedProvider.uriMatcher.match(uri);
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		switch (match)
		{
			case CHANNELS: {
				if (!values.containsKey("title"))
				{
					values.put("title", Resources.getSystem().getString(android.R.string.untitled));
				}
				if (!values.containsKey("link"))
				{
					values.put("link", "");
				}
				if (!values.containsKey("last_update"))
				{
					values.put("last_update", "");
				}
				// An existing channel with the same title and link is returned without an update
				// or pending URI. Title and link are each UNIQUE in the schema, so a new pair
				// repeating only one of them makes db.insert return -1, which becomes the
				// IllegalStateException below.
				Long channelId = RSSFeedProvider.findChannelId(db, (String) values.get("title"), (String) values.get("link"));
				if (channelId == null)
				{
					final long rowID = db.insert("rssfeed_channel", "title", values);
					if (rowID < 0L)
					{
						throw new IllegalStateException("could not insert content values: " + values);
					}
					else
					{
						final Uri insertUri = ContentUris.withAppendedId(RssContract.ChannelContract.CONTENT_URI, rowID);
						assert insertUri != null;
						this.addPendingUri(insertUri);
						return insertUri;
					}
				}
				return ContentUris.withAppendedId(RssContract.ChannelContract.CONTENT_URI, channelId);
			}
			case ENTRIES: {
				// A supplied channel_id must be a Long, because the (long) casts on values.get
				// below unbox an Object and throw ClassCastException for an Integer.
				if (!values.containsKey("channel_id"))
				{
					values.put("channel_id", 0L);
				}
				if (!values.containsKey("title"))
				{
					values.put("title", Resources.getSystem().getString(android.R.string.untitled));
				}
				if (!values.containsKey("description"))
				{
					values.put("description", "");
				}
				if (!values.containsKey("summary"))
				{
					values.put("summary", "");
				}
				if (!values.containsKey("content"))
				{
					values.put("content", "");
				}
				if (!values.containsKey("link"))
				{
					values.put("link", "");
				}
				if (!values.containsKey("pubdate"))
				{
					values.put("pubdate", DateUtils.getCurrentDateString());
				}
				if (!values.containsKey("updated"))
				{
					values.put("updated", "");
				}
				if (!values.containsKey("thumb"))
				{
					values.put("thumb", "");
				}
				if (!values.containsKey("has_been_read"))
				{
					values.put("has_been_read", false);
				}
				// Evaluated after the default, so an absent updated counts as no update tag; this
				// choice selects the rewrite branch further down.
				boolean hasDateUpdated = !values.get("updated").equals("");
				if (!values.containsKey("media_link"))
				{
					values.put("media_link", "");
				}
				if (!values.containsKey("guid"))
				{
					values.put("guid", "");
				}
				// last_update is also refreshed when it is supplied as the empty string.
				if (!values.containsKey("last_update") || values.get("last_update").equals(""))
				{
					values.put("last_update", DateUtils.getCurrentDateString());
				}

				Long entryId = null;
				// Matching runs in order: by guid and title first, then by title and thumb, adding
				// pubdate when has_date holds.
				Map<String, String> data = findEntryByGuid(db, (long) values.get("channel_id"), (String) values.get("guid"), (String) values.get("title"));
				if (data == null)
				{
					final String pubDate = (hasDate ? ((String) values.get("pubdate")) : null);
					data = findEntryByTitle(db, (long) values.get("channel_id"), (String) values.get("title"), pubDate, (String) values.get("thumb"));
				}
				if (data == null)
				{
					try
					{
						// Any exception here, including the one raised for a rowID of -1, is
						// rethrown wrapped in an IllegalStateException that shows the values.
						final long rowID = db.insert("rssfeed_entry", "title", values);
						if (rowID < 0L)
						{
							throw new IllegalStateException("could not insert content values: " + values);
						}
						else
						{
							final Uri entryUri = ContentUris.withAppendedId(RssContract.ItemContract.CONTENT_URI, rowID);
							// _data can only be named after the insert, since the file name uses
							// the new row id; row 42 gets thumb_42.bmp in thumbDir, so the row is
							// written a second time. Only the path is stored and the directory
							// created.
							final String thumbUrl = (String) values.get("thumb");
							if (thumbUrl == null || thumbUrl.equals(""))
							{
								values.put("_data", "");
							}
							else
							{
								if (!RSSFeedProvider.thumbDir.exists())
								{
									RSSFeedProvider.thumbDir.mkdirs();
								}
								final File f = new File(RSSFeedProvider.thumbDir, "thumb_" + rowID + ".bmp");
								values.put("_data", f.getPath());
							}
							db.update("rssfeed_entry", values, "_id=?", new String[] { String.valueOf(rowID) });
							assert entryUri != null;
							this.addPendingUri(entryUri);
							return entryUri;
						}
					}
					catch (Exception e)
					{
						throw new IllegalStateException("could not insert content values: " + values, e);
					}
				}
				// An existing row keeps its read flag unless the caller gives one.
				if (initialValues == null || !initialValues.containsKey("has_been_read"))
				{
					values.remove("has_been_read");
				}
				String idstr = null;
				// A match must exist here, since a missing one either returned or threw above.
				if (data != null)
				{
					idstr = data.get("_id");
				}
				if (idstr != null)
				{
					entryId = Long.parseLong(idstr);
				}
                if (hasDateUpdated && entryId != null)
                {
                    // Entries with an update tag are always rewritten; listeners are only notified when the tag changed
                    final String prevtime = data.get("updated");
                    final String newtime = (String) values.get("updated");
                    final Uri entryUri = ContentUris.withAppendedId(RssContract.ItemContract.CONTENT_URI, entryId);
                    db.update("rssfeed_entry", values, "_id=?", new String[] { String.valueOf(entryId) });
                    assert entryUri != null;
                    // With a stored tag "v1", a new "v1" rewrites the row silently, while "v2"
                    // also queues the entry URI.
                    if (prevtime == null || !prevtime.equals(newtime))
                    {
                        this.addPendingUri(entryUri);
                    }
                    return entryUri;
                }
                else
                {
                    // No update tag, so we must diff the content
                    final String[] cols = { "title", "pubdate", "updated", "thumb", "media_link" };
                    final String[] cols2 = { "description", "summary", "content", "link", "author", "last_update" };
                    // Check if the diff changes something relevant in the short entry: they are treated differently
                    final boolean notify = hasChanges(data, values, Arrays.<String>asList(cols));
                    // Some changes in the rest of the fields, we update
                    if (notify || hasChanges(data, values, Arrays.<String>asList(cols2)))
                    {
                        final Uri entryUri = ContentUris.withAppendedId(RssContract.ItemContract.CONTENT_URI, entryId);
                        db.update("rssfeed_entry", values, "_id=?", new String[] { String.valueOf(entryId) });
                        assert entryUri != null;
                        // If only description changed, the row is updated but no URI is queued; if
                        // title changed, it is updated and queued.
                        if (notify)
                        {
                            this.addPendingUri(entryUri);
                        }
                        return entryUri;
                    }
                    else
                    {
                        // Nothing relevant differs, so the row is not written and the existing
                        // entry's URI is returned.
                        return ContentUris.withAppendedId(RssContract.ItemContract.CONTENT_URI, entryId);
                    }
                }
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
	}

	/**
	 * Returns dir types for list URIs and item types for ID URIs; entrieslist/# shares the entry
	 * dir type.
	 */
	@Override
	public String getType(final Uri uri)
	{
		final int match = RSSFeedProvider.uriMatcher.match(uri);
		switch (match)
		{
			case CHANNELS: {
				return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
			}
			case CHANNELS_ID: {
				return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
			}
			case ENTRIES: {
				return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
			}
			case ENTRIES_ID: {
				return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
			}
			case ENTRIES_LIST: {
				return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
	}

	/**
	 * Only entries/# (ENTRIES_ID) is served. openFileHelper opens the path stored in the row's _data
	 * column, which insertInternal sets.
	 */
	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
	{
		final int uriType = RSSFeedProvider.uriMatcher.match(uri);
		if (uriType == ENTRIES_ID)
		{
			try
			{
				return openFileHelper(uri, mode);
			}
			catch (FileNotFoundException e)
			{
				throw new FileNotFoundException();
			}
		}
		throw new IllegalArgumentException("openFile only supported for entry id");
	}

	/**
	 * ID URIs add an _id filter and set no projection map, so they accept any column name, while
	 * list URIs restrict columns to the projection maps. Entry lists default to pubdate DESC,
	 * which a non-empty sortOrder replaces; pubdate is TEXT, so that is string order. Channel
	 * lists have no default order.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		final int match = RSSFeedProvider.uriMatcher.match(uri);
		orderBy = null;
		switch (match)
		{
			case CHANNELS: {
				qb.setTables("rssfeed_channel");
				qb.setProjectionMap(RSSFeedProvider.channelProjection);
				break;
			}
			case CHANNELS_ID: {
				qb.setTables("rssfeed_channel");
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			}
			case ENTRIES: {
				qb.setTables("rssfeed_entry");
				qb.setProjectionMap(RSSFeedProvider.entryProjection);
				orderBy = "pubdate DESC";
				break;
			}
			case ENTRIES_ID: {
				qb.setTables("rssfeed_entry");
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			}
			case ENTRIES_LIST: {
				qb.setTables("rssfeed_entry");
				qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
				qb.setProjectionMap(RSSFeedProvider.entryProjection);
				orderBy = "pubdate DESC";
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		String finalOrderBy;
		if (TextUtils.isEmpty(sortOrder))
		{
			finalOrderBy = orderBy;
		}
		else
		{
			finalOrderBy = sortOrder;
		}
		final SQLiteDatabase db = openHelper.getReadableDatabase();
		final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, finalOrderBy);
		// Ties the cursor to the requested URI, so change notifications on it reach the cursor's
		// observers.
		c.setNotificationUri(this.getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Owns the rssfeed.db schema at version 4.
	 */
	final static class DatabaseHelper extends SQLiteOpenHelper
	{
		private static final String DATABASE_NAME = "rssfeed.db";
		private static final int DATABASE_VERSION = 4;

		private static void clearThumbnails()
		{
			if (thumbDir.isDirectory())
			{
				final String[] children = thumbDir.list();
				for (int i = 0; i < children.length; ++i)
				{
					new File(thumbDir, children[i]).delete();
				}
			}
		}

		/**
		 * Sets the shared thumbDir before trimming. Trimming calls getWritableDatabase, which
		 * creates or upgrades the database first, so building the helper opens the database at
		 * once.
		 */
		DatabaseHelper(final Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			thumbDir = context.getExternalCacheDir();
			trimOldEntries();
		}

		/**
		 * For each channel with more than 200 entries, deletes the thumbnail files of every entry
		 * beyond its newest 100 by pubdate, then those rows. LIMIT -1 OFFSET 100 means no limit
		 * after skipping 100 rows. So a channel of 250 entries loses its 150 oldest, while one of
		 * 200 keeps all of them.
		 */
		private void trimOldEntries()
		{
			final SQLiteDatabase db = getWritableDatabase();
			final Cursor channels = db.rawQuery("SELECT * FROM rssfeed_channel", null);
			Cursor entries = null;
			if (channels != null)
			{
				if (channels.moveToFirst())
				{
					do
					{
						long cid = channels.getLong(0);
						final SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + String.valueOf(cid));
						if (stmt.simpleQueryForLong() > 200L)
						{
							entries = db.rawQuery("SELECT * FROM " + "rssfeed_entry" + " WHERE " + "_id" + " in( " + "SELECT _id FROM " + "rssfeed_entry"
									+ " WHERE " + "channel_id" + "=" + String.valueOf(cid) + " ORDER BY " + "pubdate" + " DESC LIMIT -1 OFFSET " + 100
									+ ')', null);
							if (entries.moveToFirst())
							{
								do
								{
									// Each file is removed before its row is deleted, while the
									// path can still be read.
									final int fpi = entries.getColumnIndex("_data");
									if (fpi != -1)
									{
										final String fn = entries.getString(fpi);
										final File f = new File(fn);
										if (f.exists())
										{
											f.delete();
										}
									}
								}
								while (entries.moveToNext());
							}
							entries.close();
							db.execSQL("DELETE FROM " + "rssfeed_entry" + " WHERE " + "_id" + " in( " + "SELECT _id FROM " + "rssfeed_entry" + " WHERE "
									+ "channel_id" + "=" + String.valueOf(cid) + " ORDER BY " + "pubdate" + " DESC LIMIT -1 OFFSET " + 100 + ')');
						}
						stmt.close();
					}
					while (channels.moveToNext());
				}
			}
			if (channels != null)
			{
				channels.close();
			}
			if (entries != null)
			{
				entries.close();
			}
		}

		/**
		 * Creates both tables with _id as the first column, which the lookups reading column 0
		 * rely on; channel title and link are each UNIQUE.
		 */
		@Override
		public final void onCreate(final SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + "rssfeed_channel" + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "title" + " TEXT UNIQUE,"
					+ "link" + " TEXT UNIQUE," + "last_update" + " TEXT);");
			db.execSQL("CREATE TABLE " + "rssfeed_entry" + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "channel_id" + " INTEGER,"
					+ "title" + " TEXT," + "description" + " TEXT," + "summary" + " TEXT," + "content" + " TEXT," + "link" + " TEXT," + "pubdate" + " TEXT,"
					+ "updated" + " TEXT," + "author" + " TEXT," + "thumb" + " TEXT," + "has_been_read" + " boolean," + "media_link" + " TEXT,"
					+ "guid" + " TEXT," + "last_update" + " TEXT," + "_data" + " TEXT" + ");");
		}

		/**
		 * A known old version falls through from its case to the last, adding each later column in
		 * turn. From 1 it adds media_link, guid and last_update; from 3 it adds only last_update.
		 * A failing ALTER, such as for a column already present, is ignored. Any other version
		 * pair drops both tables, deletes the thumbnail files and recreates the schema, losing all
		 * rows.
		 */
		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
		{
			assert newVersion == DATABASE_VERSION;
			if (newVersion == DATABASE_VERSION && oldVersion > 0 && oldVersion <= DATABASE_VERSION)
			{
				switch (oldVersion)
				{
					case 1: {
						try
						{
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
						}
						catch (SQLException ex)
						{
						}
					}
					case 2: {
						try
						{
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
						}
						catch (SQLException ex)
						{
						}
					}
					case 3: {
						try
						{
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
						}
						catch (SQLException ex)
						{
						}
					}
					case 4: {
						return;
					}
					default: {
						return;
					}
				}
			}
			else
			{
				db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
				db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
				clearThumbnails();
				this.onCreate(db);
			}
		}
	}
}
