/*
 * Pages through a channel's items with a WebViewPager, building each page as an RSSContentFragment
 * from one cursor row. The menu offers refresh only when links open in the app and the item shown
 * has a non-empty link. RSSContentActivity rebuilds the menu on each page change, so this choice
 * follows the current item.
 */
package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected final int getMenuResId() {
        String link = "";
        // Reads the link of the page now shown, which moves the adapter's shared cursor to that
        // row; before the cursor or pager exists the link stays empty, which selects the menu
        // without refresh.
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && pager != null) {
            int position = pager.getCurrentItem();
            cursor.moveToPosition(position);
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        if (!openLinkInApp || link == null || link.equals("")) {
            return R.menu.rss_content_options_menu_no_refresh;
        } else {
            return R.menu.rss_content_options_menu;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected final ViewPager createPager() {
        return (WebViewPager)findViewById(R.id.pager);
    }

    @Override
    protected final CursorPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    public final class ClassicPagerAdapter extends CursorPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {

            String linkAsString;
            String contentAsString;
            String titleAsString;
            String dateAsString;

            titleAsString = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            linkAsString = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            contentAsString = RSSClassicContentActivity.getItemContent(cursor);
            dateAsString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // Turns the publish date into elapsed-time text measured up to now; a missing, empty
            // or unparseable date gives "", so the fragment gets no date.
            if (dateAsString != null && !dateAsString.equals("")) {
                Date pubDate = DateUtils.parseDate(dateAsString);
                Date now = new Date();
                if (pubDate != null) {
                    dateAsString = DateUtils.formatElapsed(pubDate, now);
                } else {
                    dateAsString = "";
                }
            } else {
                dateAsString = "";
            }

            return RSSContentFragment.newInstance(titleAsString, linkAsString, contentAsString, dateAsString,
                    openLinkInApp);

        }
    }
}
