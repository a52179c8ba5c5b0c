/*
 * Drives RSSClassicContentActivity, the item detail pager, under Robolectric against one stub
 * server per class. Items reach it either through the list screen, using RssFeedListTest's
 * helpers, or as rows inserted for channel 3 through the content resolver together with an intent
 * carrying the channel, the start position and the link mode. openDetail waits for loading to
 * finish, shownPage resolves the fragment at the pager's current position, shownTitle and
 * shownContent read its views, and menu fires a toolbar item. Glide is reset after each test.
 */
package com.mivorio.dev335074.app381999;

import static com.mivorio.dev335074.app381999.RssFeedListTest.openAndLoad;
import static com.mivorio.dev335074.app381999.RssFeedListTest.row;
import static com.mivorio.dev335074.app381999.RssFeedListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RssDetailTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server is started for the whole class and serves the /rss links the items point at.
        StubServer.start();
    }

    @After
    public void resetGlide() throws Exception {
        // Clears Glide state through the list test's helper so no image load carries over into the
        // next test.
        RssFeedListTest.resetGlide();
    }

    static RSSClassicContentActivity openDetail(Intent intent, int count) throws Exception {
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent)
                .setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Pages load asynchronously; waitFor polls until the pager has the expected count and the
        // current page has a view.
        waitFor(() -> pager.getAdapter().getCount() == count && shownPage(detail) != null);
        return detail;
    }

    static View shownPage(RSSClassicContentActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Asks the adapter for the fragment at the current position; its view stays null until
        // that page has been created, which is what openDetail waits for.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView();
    }

    static String shownTitle(RSSClassicContentActivity detail) {
        return ((TextView) shownPage(detail).findViewById(R.id.title)).getText().toString();
    }

    static String shownContent(RSSClassicContentActivity detail) {
        // The content is what the page last passed to loadDataWithBaseURL, not rendered text.
        return shadowOf((WebView) shownPage(detail).findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    static void menu(RSSClassicContentActivity detail, int id) {
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void aClickedItemOpensAndPagesToTheNextWhichSharesAndOpensItsLink() throws Exception {
        Rss58498 list = openAndLoad(Rss58498.class, 2);
        // The row click is caught as an intent by the list's shadow, then replayed to build the
        // detail screen.
        row(list, 0).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), opened.getComponent().getClassName());

        RSSClassicContentActivity detail = openDetail(opened, 2);
        assertEquals("Top Stories", detail.getTitle());
        assertEquals("Harbour bridge reopens", shownTitle(detail));
        assertEquals("<p>The bridge is <b>open</b> again after two weeks of repairs.</p>", shownContent(detail));

        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1, false);
        // setCurrentItem without smooth scrolling; the wait covers the second page's view being
        // created.
        waitFor(() -> shownPage(detail) != null);
        assertEquals("City library extends its hours", shownTitle(detail));
        assertEquals("Open until ten on weekdays from April.", shownContent(detail));

        menu(detail, R.id.share);
        // Share text is the shown item's title, a colon and its link.
        assertEquals("City library extends its hours: http://127.0.0.1:8631/rss/stories/library.html",
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The list screens open items in the browser mode: the link goes to the browser.
        menu(detail, R.id.open_link);
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8631/rss/stories/library.html", browser.getDataString());

        // Up navigation starts the list screen with FLAG_ACTIVITY_CLEAR_TOP rather than just
        // finishing.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(detail).getNextStartedActivity();
        assertEquals(Rss58498.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Inserts one row per link for channel 3, with each later row given an earlier pubdate, and
     * returns an intent that opens that channel at position 0 with openLinkInApp passed as
     * OPEN_LINK_IN_APP.
     */
    private static Intent stored(boolean openLinkInApp, String... links) {
        for (int i = 0; i < links.length; i++) {
            ContentValues values = new ContentValues();
            values.put("channel_id", 3L);
            values.put("title", "item " + i);
            values.put("link", links[i]);
            values.put("summary", "summary " + i);
            values.put("pubdate", "2026-03-0" + (5 - i) + " 10:00:00");
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(RssContract.ItemContract.CONTENT_URI, values);
        }
        return new Intent(RuntimeEnvironment.getApplication(), RSSClassicContentActivity.class)
                .putExtra("CHANNELID", 3L).putExtra("POSITION", 0).putExtra("OPEN_LINK_IN_APP", openLinkInApp);
    }

    @Test
    public void linksOpeningInTheAppGetTheRefreshMenuWherePagesHaveALink() throws Exception {
        // Three pages: one with a URL, one with an empty link and one with a null link.
        RSSClassicContentActivity detail = openDetail(stored(true, "http://127.0.0.1:8631/rss/x.html", "", null), 3);
        // Only a page with a link gets the menu that has refresh; open_link loads the link inside
        // the page's WebView.
        assertEquals(R.menu.rss_content_options_menu, detail.getMenuResId());
        menu(detail, R.id.open_link);
        WebView web = (WebView) shownPage(detail).findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:8631/rss/x.html", shadowOf(web).getLastLoadedUrl());
        menu(detail, R.id.refresh);
        // Refresh reloads that WebView exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1, false);
        assertEquals(R.menu.rss_content_options_menu_no_refresh, detail.getMenuResId());
        // Idling lets the toolbar rebuild its menu after the page change before the refresh item
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2, false);
        // A null link gets the same menu as an empty one.
        assertEquals(R.menu.rss_content_options_menu_no_refresh, detail.getMenuResId());
    }

    @Test
    public void aReloadKeepsThePageTheReaderSwipedTo() throws Exception {
        RSSClassicContentActivity detail = openDetail(stored(false, "http://127.0.0.1:8631/rss/x.html",
                "http://127.0.0.1:8631/rss/y.html"), 2);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // The reader moves to page 1 before a new item arrives; after the reload the pager has
        // three pages and is still on page 1.
        pager.setCurrentItem(1, false);
        ContentValues values = new ContentValues();
        values.put("channel_id", 3L);
        values.put("title", "item 2");
        RuntimeEnvironment.getApplication().getContentResolver().insert(RssContract.ItemContract.CONTENT_URI, values);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void contentFallsBackToDescriptionThenSummary() throws Exception {
        // getItemContent takes the first of content, description and summary that is neither empty
        // nor null, e.g. "" then "d" gives "d"; when all three are empty or null it gives an empty
        // result, so the last row shows as "[]".
        MatrixCursor rows = new MatrixCursor(new String[] {"content", "description", "summary"});
        rows.addRow(new Object[] {"c", "d", "s"});
        rows.addRow(new Object[] {"", "d", "s"});
        rows.addRow(new Object[] {null, "", "s"});
        rows.addRow(new Object[] {"", null, null});
        StringBuilder shown = new StringBuilder();
        while (rows.moveToNext()) {
            shown.append('[').append(RSSContentActivity.getItemContent(rows)).append(']');
        }
        assertEquals("[c][d][s][]", shown.toString());
    }
}
