/*
 * Shows a feed's items one per page in a ViewPager, starting at the item the list screen passed
 * in. onCreate reads the list screen's extras, builds the pager and adapter through the abstract
 * hooks and starts loader 1. That loader selects the channel's items and, when only feed items are
 * wanted, just those updated since the stored refresh date. Each load swaps the adapter's cursor
 * and moves the pager to the remembered page. Each page change is stored in lastPosition and
 * rebuilds the options menu, so subclass menus can follow the current item; the menu adds a share
 * action and sends Up to the supplied up intent when there is one.
 */
package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

    String feedTitle = "";
    boolean openLinkInApp = false;
    protected CursorPagerAdapter pagerAdapter;
    /**
     * Stays -1 until the reader changes page; after that, reloads return to this page instead of
     * startPosition.
     */
    int lastPosition = -1;
    /**
     * 0 when the intent has no extras; with extras but no CHANNELID the value becomes -1.
     */
    private long channelId = 0;
    private int startPosition = -1;
    private boolean suppressAdmob;
    private boolean suppressAds;
    private boolean onlyFeedItems = false;
    private Intent upIntent;
    protected ViewPager pager;

    protected abstract CursorPagerAdapter createPagerAdapter();

    protected abstract int getMenuResId();

    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    protected abstract ViewPager createPager();

    /**
     * Returns the first non-empty value of content, description and summary, or "" when all are
     * null or empty; for example, content null, description "" and summary "Short" give "Short".
     */
    protected static String getItemContent(Cursor cursor) {
        String contentAsString = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (contentAsString == null || contentAsString.equals("")) {
            contentAsString = cursor.getString(cursor
                    .getColumnIndexOrThrow("description"));
        }
        if (contentAsString == null || contentAsString.equals("")) {
            contentAsString = cursor.getString(cursor
                    .getColumnIndexOrThrow("summary"));
            if (contentAsString == null)
                contentAsString = "";
        }
        return contentAsString;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain data from intent
        Bundle extras = this.getIntent().getExtras();

        // Without extras the fields keep their defaults: start position -1, channel 0, links not
        // opened in the app and ads not suppressed.
        if (extras != null) {
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        if (feedTitle == null)
            feedTitle = "";

        setToolbarTitle(feedTitle);

        // Instantiate pager for displaying results
        pager = createPager();
        // Keeps two pages on each side of the current one alive, so neighbouring items are ready
        // when swiping.
        pager.setOffscreenPageLimit(2);
        // Created before initLoader so the first load has an adapter to take the cursor;
        // onLoadFinished skips the swap if it is null.
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Load the cursor for this activity
        getSupportLoaderManager().initLoader(1, null, this);

        // Load an ad on this activity
        if(!suppressAds)
            AdHelper.loadAdWithPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                    AdConfig.AdPlacement.CONTENT, suppressAdmob);

    }

    // Loader Manager Implementations
    @Override
    public Loader<Cursor> onCreateLoader(int id,
                                                               Bundle args) {
        // Define what columns we want to load
        String[] columnsToLoad = new String[] {"_id", "title", "summary",
                "description", "content", "link", "media_link", "pubdate",
                "_data", "thumb"};

        // Return the cursor
        String selection = "channel_id = ?";
        String[] selectionParas = new String[] {Long.toString(channelId)};

        String prevDate;

        // If only showing feed items add the last update date to the selection
        if (onlyFeedItems) {
            // Refresh dates are stored per channel under the channel id as text, so channel 7 is
            // looked up under "7". With a stored date, only items whose last_update is >= that
            // string are loaded.
            SharedPreferences sp = getSharedPreferences(
                    "com.mivorio.dev335074.app381999.RssRefreshDates", Context.MODE_PRIVATE);
            prevDate = null;
            if (sp != null) {
                prevDate = sp.getString(selectionParas[0], null);
            }
            // Without a stored date the filter is skipped and every item of the channel is loaded.
            if (prevDate != null) {
                selection += " AND last_update >= ?";
                selectionParas = new String[] {selectionParas[0], prevDate};
            }
        }

        return new CursorLoader(this, RssContract.ItemContract.CONTENT_URI,
                columnsToLoad, selection, selectionParas, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The subclass menu is inflated first, then the share item is added and always shown as an
        // action.
        getMenuInflater().inflate(getMenuResId(), menu);
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load an ad on this activity
        if(!suppressAds)
            AdHelper.loadAdWithPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                    AdConfig.AdPlacement.CONTENT, suppressAdmob);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(
            Loader<Cursor> loader, Cursor data) {
        // For example, opened at POSITION 3 and swiped to 5, lastPosition is 5, so a reload
        // returns to page 5 rather than 3; the jump is not animated.
        if (loader.getId() == 1) {
            // Set the adapters data to the cursor
            if(pagerAdapter != null)
                pagerAdapter.swapCursor(data);
            // Send the pager to the start position, or back to the reader's page on a reload
            if(pager != null)
                pager.setCurrentItem(lastPosition == -1 ? startPosition : lastPosition, false);
            // getMenuResId depends on the page shown
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            // Shares the item on the current page; when the cursor is missing or empty nothing is
            // sent, but the tap is still consumed.
            int position = pager.getCurrentItem();
            Intent shareIntent = null;

            Cursor cursor = pagerAdapter.getCursor();
            if (position >= 0 && cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(position);

                String title = cursor.getString(
                        cursor.getColumnIndexOrThrow("title"));
                String link = cursor.getString(
                        cursor.getColumnIndexOrThrow("link"));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String titleText = title == null ? "" : title;
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        (titleText.equals("") ? titleText : titleText + ": ")
                                + link);
            }

            if (shareIntent != null) {
                // Unlike the list screen's share, this starts the send intent without a chooser.
                startActivity(shareIntent);
            }
            return true;
        }
        else if (itemId == android.R.id.home) {
            // Without an up intent, Up falls through to the superclass handling.
            if (upIntent != null) {
                // Navigate up using the supplied up intent
                IntentLauncher.launch(this, upIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Remembered so reloads return to this page; the menu is rebuilt because getMenuResId can
        // depend on the current item.
        lastPosition = position;
        invalidateOptionsMenu();
    }
}
