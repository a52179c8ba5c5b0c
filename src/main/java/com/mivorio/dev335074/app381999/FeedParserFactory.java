/*
 * Builds the handlers that turn feed elements into rows for FeedWriter. Each handler is built with
 * a path, such as rss/channel, and its handle method acts only on item or entry elements: it
 * copies child texts into a ContentValues keyed by column and passes it to writeItem with the
 * useDates flag. put skips null values, and putIfAbsent fills a column only while it is empty, so
 * the first source in code order wins; for example, author is taken before dc:creator. With
 * loadMedia on, Media RSS thumbnails, image media:content and enclosures fill thumb and
 * media_link.
 */
package com.mivorio.dev335074.app381999;

import android.content.ContentValues;

import com.xmlstream.parser.XmlElement;
import com.xmlstream.parser.handler.ElementHandler;

import java.util.List;

/**
 * The handlers that turn RSS 2.0, Atom and RDF (RSS 1.0) elements into FeedWriter items.
 */
public class FeedParserFactory {

    /**
     * Adds the handler; loadMedia tells it to read thumbnails and enclosures, useDates false
     * tells the provider not to match items again by their dates.
     */
    public void addHandler(List<ElementHandler> handlers, FeedHandler handler, boolean loadMedia,
            boolean useDates) {
        // This overrides whatever the handler was built with, including the flag that
        // RssFeedHandler's constructor takes.
        handler.loadMedia = loadMedia;
        handler.useDates = useDates;
        handlers.add(handler);
    }

    public abstract static class FeedHandler extends ElementHandler<FeedWriter> {
        boolean loadMedia;
        /**
         * Stays true unless addHandler is given false.
         */
        boolean useDates = true;

        FeedHandler(String path) {
            super(path);
        }

        /** Adds the Media RSS thumbnail and content that an item of any format may carry. */
        final void putMedia(ContentValues values, XmlElement item) {
            // The thumbnail is a direct media:thumbnail, or else one inside media:group; put then
            // replaces any thumb set earlier, while media:content below only fills an empty one.
            XmlElement thumbnail = item.getChild("media:thumbnail");
            if (thumbnail == null && item.getChild("media:group") != null) {
                thumbnail = item.getChild("media:group").getChild("media:thumbnail");
            }
            if (thumbnail != null) {
                put(values, "thumb", thumbnail.getAttribute("url"));
            }
            for (XmlElement content : item.getChildren("media:content")) {
                // A media:content counts as an image when medium is "image" or its type starts
                // with image/, and the first such entry wins.
                if ("image".equals(content.getAttribute("medium")) || isImage(content.getAttribute("type"))) {
                    putIfAbsent(values, "thumb", content.getAttribute("url"));
                }
            }
        }

        /** An enclosure is the item's media link, and its thumbnail when it is an image. */
        final void putEnclosure(ContentValues values, String url, String type) {
            // put replaces any earlier media_link, so with several Atom enclosures the last one is
            // kept, while thumb is filled only if still empty.
            put(values, "media_link", url);
            if (isImage(type)) {
                putIfAbsent(values, "thumb", url);
            }
        }
    }

    /** RSS 2.0: the items of rss/channel. */
    public static class RssFeedHandler extends FeedHandler {
        public RssFeedHandler(boolean loadMedia) {
            super("rss/channel");
            // Also set here, though addHandler later overrides it.
            this.loadMedia = loadMedia;
        }

        @Override
        public void handle(XmlElement element, FeedWriter writer) {
            // Other children of the channel, such as its title or image, are skipped.
            if (!element.getName().equals("item")) {
                return;
            }
            ContentValues values = new ContentValues();
            put(values, "title", element.getChildText("title"));
            put(values, "link", element.getChildText("link"));
            put(values, "description", element.getChildText("description"));
            put(values, "content", element.getChildText("content:encoded"));
            put(values, "pubdate", element.getChildText("pubDate"));
            put(values, "guid", element.getChildText("guid"));
            put(values, "author", element.getChildText("author"));
            // dc:creator is used only when there is no author.
            putIfAbsent(values, "author", element.getChildText("dc:creator"));
            if (loadMedia) {
                putMedia(values, element);
                XmlElement enclosure = element.getChild("enclosure");
                if (enclosure != null) {
                    putEnclosure(values, enclosure.getAttribute("url"), enclosure.getAttribute("type"));
                }
            }
            writer.writeItem(values, useDates);
        }
    }

    /** Atom: the entries of feed. */
    public static class AtomFeedHandler extends FeedHandler {
        public AtomFeedHandler() {
            super("feed");
        }

        @Override
        public void handle(XmlElement element, FeedWriter writer) {
            if (!element.getName().equals("entry")) {
                return;
            }
            ContentValues values = new ContentValues();
            put(values, "title", element.getChildText("title"));
            put(values, "summary", element.getChildText("summary"));
            put(values, "content", element.getChildText("content"));
            // pubdate is published, or else updated; updated is also stored in its own column.
            put(values, "pubdate", element.getChildText("published"));
            putIfAbsent(values, "pubdate", element.getChildText("updated"));
            put(values, "updated", element.getChildText("updated"));
            put(values, "guid", element.getChildText("id"));
            if (element.getChild("author") != null) {
                // Only the name child of author is stored.
                put(values, "author", element.getChild("author").getChildText("name"));
            }
            for (XmlElement link : element.getChildren("link")) {
                String rel = link.getAttribute("rel");
                // A link with no rel, or with rel="alternate", is the item link, and the first one
                // wins.
                if (rel == null || rel.equals("alternate")) {
                    putIfAbsent(values, "link", link.getAttribute("href"));
                } else if (rel.equals("enclosure") && loadMedia) {
                    putEnclosure(values, link.getAttribute("href"), link.getAttribute("type"));
                }
            }
            // This runs after the links, so a media:thumbnail replaces an image enclosure as
            // thumb.
            if (loadMedia) {
                putMedia(values, element);
            }
            writer.writeItem(values, useDates);
        }
    }

    /** RDF: rdf:RDF/channel, which lists the items but holds none, so it writes nothing. */
    public static class RdfFeedHandler extends FeedHandler {
        public RdfFeedHandler() {
            super("rdf:RDF/channel");
        }

        @Override
        public void handle(XmlElement element, FeedWriter writer) {
        }
    }

    /** RDF: the items of rdf:RDF, which stand beside its channel. */
    public static class RdfItemHandler extends FeedHandler {
        public RdfItemHandler() {
            super("rdf:RDF");
        }

        @Override
        public void handle(XmlElement element, FeedWriter writer) {
            if (!element.getName().equals("item")) {
                return;
            }
            ContentValues values = new ContentValues();
            put(values, "title", element.getChildText("title"));
            put(values, "link", element.getChildText("link"));
            put(values, "description", element.getChildText("description"));
            put(values, "content", element.getChildText("content:encoded"));
            put(values, "pubdate", element.getChildText("dc:date"));
            // The item's rdf:about attribute serves as its guid.
            put(values, "guid", element.getAttribute("rdf:about"));
            put(values, "author", element.getChildText("dc:creator"));
            if (loadMedia) {
                putMedia(values, element);
            }
            writer.writeItem(values, useDates);
        }
    }

    /**
     * A null type is never an image, and the prefix check is case-sensitive.
     */
    static boolean isImage(String type) {
        return type != null && type.startsWith("image/");
    }

    static void put(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }

    static void putIfAbsent(ContentValues values, String column, String value) {
        // Any existing value, even an empty string, blocks the fill, since getAsString returns ""
        // rather than null.
        if (values.getAsString(column) == null) {
            put(values, column, value);
        }
    }
}
