/*
 * Robolectric tests of the parsing and storage beneath the feed lists, driven without any screen.
 * parse() feeds a string through one FeedParserFactory handler in an XmlStreamParser, with a
 * FeedWriter between beginUpdate and endUpdate as the target of every handled element, and rows()
 * reads a channel's items back through the content resolver. The tests check each feed format's
 * mapping to item columns, DateUtils' stored date text, how the provider matches a re-inserted
 * item, and the trimming of a large channel when the database helper is created.
 */
package com.mivorio.dev335074.app381999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.xmlstream.parser.XmlStreamParser;
import com.xmlstream.parser.handler.ElementHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/** The parser handlers, FeedWriter and RSSFeedProvider's rules that the feed lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedRulesTest {
    /**
     * The provider is reached only through its content URIs on this resolver.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void parse(long channel, boolean loadMedia, boolean pinterest, FeedParserFactory.FeedHandler handler,
            String xml) throws Exception {
        List<ElementHandler> handlers = new ArrayList<ElementHandler>();
        // addHandler appends this feed handler's element handlers to the list that the parser is
        // built from.
        new FeedParserFactory().addHandler(handlers, handler, loadMedia, true);
        FeedWriter writer = new FeedWriter(resolver, channel, loadMedia, pinterest);
        writer.beginUpdate();
        // Each element the handler's path matches is handed to it when the element ends, with the
        // writer as its target.
        new XmlStreamParser<FeedWriter>(handlers.toArray(new ElementHandler[0]))
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), writer);
        writer.endUpdate();
    }

    /** The channel's rows, newest first, as "column=value" of the given columns. */
    private List<String> rows(long channel, String... columns) {
        List<String> rows = new ArrayList<String>();
        // A null sort order leaves the order to the provider; the tests expect newest first.
        try (Cursor c = resolver.query(RssContract.ItemContract.CONTENT_URI, null, "channel_id = ?",
                new String[] {String.valueOf(channel)}, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns) {
                    // getColumnIndexOrThrow fails the test for a column that the provider does not
                    // return; a NULL value would print as "null", so a bare "column=" means an
                    // empty string.
                    row.append(column).append('=').append(c.getString(c.getColumnIndexOrThrow(column))).append(' ');
                }
                // trim drops the space left after the last column.
                rows.add(row.toString().trim());
            }
        }
        return rows;
    }

    @Test
    public void eachFormatGivesItsItemsWithTheirDatesInTheStoredFormat() throws Exception {
        parse(1, true, false, new FeedParserFactory.RssFeedHandler(true), "<rss><channel>"
                + "<item><title>R1</title><link>http://h/r1</link><guid>r1</guid>"
                + "<pubDate>Tue, 03 Mar 2026 09:30:00 +0100</pubDate><description>d1</description>"
                + "<content:encoded><![CDATA[<p>c1</p>]]></content:encoded>"
                + "<enclosure url=\"http://h/r1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>R2</title><pubDate>Wed, 4 Mar 2026 10:00:00 GMT</pubDate>"
                + "<media:thumbnail url=\"http://h/r2.png\"/></item></channel></rss>");
        // R2 is newer, so it comes first; R1's 09:30 at +0100 is stored as 08:30, while GMT is
        // kept as written; the enclosure URL becomes media_link and media:thumbnail becomes thumb.
        assertEquals("[title=R2 pubdate=2026-03-04 10:00:00 thumb=http://h/r2.png media_link=, "
                + "title=R1 pubdate=2026-03-03 08:30:00 thumb= media_link=http://h/r1.mp3]",
                rows(1, "title", "pubdate", "thumb", "media_link").toString());
        // subList(1, 2) keeps only R1, the second row; its CDATA content is stored as the bare
        // HTML.
        assertEquals("[link=http://h/r1 guid=r1 description=d1 content=<p>c1</p>]",
                rows(1, "link", "guid", "description", "content").subList(1, 2).toString());

        parse(2, true, false, new FeedParserFactory.AtomFeedHandler(), "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<entry><title>A1</title><id>a1</id><link rel=\"self\" href=\"http://h/self\"/>"
                + "<link href=\"http://h/a1\"/><published>2026-03-02T14:30:00.250+01:00</published>"
                + "<updated>2026-03-05T08:00:00Z</updated><summary>s</summary><content>&lt;b&gt;c&lt;/b&gt;</content>"
                + "<author><name>Ann</name></author></entry></feed>");
        // The rel="self" link is passed over for the plain one; 14:30:00.250 at +01:00 is stored
        // as 13:30:00 with the milliseconds dropped; updated is kept as written and the escaped
        // content is stored unescaped.
        assertEquals("[title=A1 link=http://h/a1 guid=a1 pubdate=2026-03-02 13:30:00 updated=2026-03-05T08:00:00Z "
                + "summary=s content=<b>c</b> author=Ann]",
                rows(2, "title", "link", "guid", "pubdate", "updated", "summary", "content", "author").toString());

        parse(3, true, false, new FeedParserFactory.RdfItemHandler(), "<rdf:RDF><channel><title>C</title></channel>"
                + "<item rdf:about=\"http://h/d1\"><title>D1</title><link>http://h/d1</link>"
                + "<dc:date>2026-02-28T08:10:00Z</dc:date><dc:creator>Bo</dc:creator></item></rdf:RDF>");
        // rdf:about gives the guid and dc:creator the author; the channel's own title adds no row,
        // since only one row is expected.
        assertEquals("[title=D1 guid=http://h/d1 pubdate=2026-02-28 08:10:00 author=Bo]",
                rows(3, "title", "guid", "pubdate", "author").toString());
    }

    @Test
    public void datesParseFromFeedsAndTheStoredFormatSortsAsText() {
        assertNull(DateUtils.parseDate("yesterday"));
        // Trailing text after a valid date makes the whole string unparseable.
        assertNull(DateUtils.parseDate("2026-03-03 08:30:00 and more"));
        String now = DateUtils.getCurrentDateString();
        // Fixed-width fields from year down to second let a later time sort after an earlier one
        // as plain text.
        assertTrue(now.compareTo("2026-03-03 08:30:00") > 0);
        // Parsing the current string back lands within two seconds of now, allowing for its
        // whole-second resolution.
        assertTrue(Math.abs(DateUtils.parseDate(now).getTime() - System.currentTimeMillis()) < 2000);
        // 08:30 to 11:31 is 181 minutes, and the expected text is "3 hours ago".
        assertEquals("3 hours ago", DateUtils.formatElapsed(DateUtils.parseDate("2026-03-03 08:30:00"),
                DateUtils.parseDate("2026-03-03 11:31:00")));
    }

    private Uri insert(String guid, String title, String pubdate, String description, Boolean hasDate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", 9L);
        values.put("guid", guid);
        values.put("title", title);
        values.put("pubdate", pubdate);
        values.put("description", description);
        // has_date says whether the item carries a date of its own, which changes how a repeat is
        // matched.
        values.put("has_date", hasDate);
        return resolver.insert(RssContract.ItemContract.CONTENT_URI, values);
    }

    @Test
    public void providerMatchesItemsByGuidOrTitleAndUpdatesThem() {
        Uri first = insert("g1", "T1", "2026-03-01 10:00:00", "old", true);
        // The same guid gives back the same URI and updates that row in place, so only one row
        // remains with the new description.
        assertEquals(first, insert("g1", "T1", "2026-03-01 10:00:00", "new", true));
        assertEquals("[description=new]", rows(9, "description").toString());

        Uri untitled = insert("", "T2", "2026-03-01 11:00:00", "x", true);
        // With an empty guid the item is matched on title and pubdate.
        assertEquals(untitled, insert("", "T2", "2026-03-01 11:00:00", "x", true));
        // Without a date of its own an item is the same one whatever its pubdate.
        assertEquals(untitled, insert("", "T2", "2026-03-02 12:00:00", "x", false));
        // With has_date true a different pubdate makes a new row, giving three rows: g1 and two T2
        // rows.
        assertNotEquals(untitled, insert("", "T2", "2026-03-03 12:00:00", "x", true));
        assertEquals(3, rows(9, "title").size());

        // A read item stays read when a refresh brings it again.
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        resolver.update(first, read, null, null);
        insert("g1", "T1", "2026-03-01 10:00:00", "newer", true);
        // The boolean is stored as 1, and the refresh still replaces the description.
        assertTrue(rows(9, "guid", "has_been_read", "description").contains("guid=g1 has_been_read=1 description=newer"));

        // An insert that fails says so.
        ContentValues unknown = new ContentValues();
        unknown.put("channel_id", 9L);
        // A column the items table does not have makes the insert fail.
        unknown.put("no_such_column", "x");
        try {
            resolver.insert(RssContract.ItemContract.CONTENT_URI, unknown);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("could not insert"));
        }
    }

    @Test
    public void openingTheDatabaseKeepsTheNewest100OfAChannelPast200() {
        resolver.insert(RssContract.ChannelContract.CONTENT_URI, new ContentValues());
        ContentValues[] items = new ContentValues[201];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ContentValues();
            items[i].put("channel_id", 1L);
            items[i].put("title", "item " + i);
            // i / 60 and i % 60 make minutes and seconds, one second apart: item 200 is 00:03:20,
            // the newest; zero-padding keeps text order equal to time order.
            items[i].put("pubdate", String.format("2026-01-01 00:%02d:%02d", i / 60, i % 60));
        }
        resolver.bulkInsert(RssContract.ItemContract.CONTENT_URI, items);
        // 201 rows, one past the limit of 200.
        assertEquals(201, rows(1, "title").size());

        // Creating and closing a DatabaseHelper is enough for the trim that the following lines
        // check.
        new RSSFeedProvider.DatabaseHelper(RuntimeEnvironment.getApplication()).close();
        List<String> kept = rows(1, "title");
        assertEquals(100, kept.size());
        assertEquals("title=item 200", kept.get(0));
        // The 100 kept are items 101 to 200, newest first.
        assertEquals("title=item 101", kept.get(99));
    }
}
