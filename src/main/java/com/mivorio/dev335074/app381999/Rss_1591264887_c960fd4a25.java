/*
 * A feed-list screen that fills in RSSActivityBase's hooks with fixed settings. The feed URL,
 * title and theme come from resources named after this class. Items open in DETAIL_BROWSER mode
 * with RSSClassicContentActivity as the detail screen, and a FeedAdapter shows the entries.
 * onCreate connects the swipe_container pull gesture to refreshFeed(true), and the
 * onFeedLoadStarting and onFeedLoadFinished hooks turn that layout's spinner on and off. The two
 * static fields are shared by every instance of the class.
 */
package com.mivorio.dev335074.app381999;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss_1591264887_c960fd4a25 extends RSSActivityBase {

    /**
     * Shared by all instances of this activity; getItemBindingUtils creates it on its first call
     * and returns the same object after that.
     */
    private static DefaultItemBinding itemBindingUtils;
    /**
     * A single helper for all instances; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Nothing here changes it, so isMediaSupported and the adapter built in createAdapter both see
     * true.
     */
    private boolean mediaSupported = true;
    /**
     * Stays null until onCreate looks it up, and stays null if the layout has no swipe_container,
     * so every use checks for null first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    protected final Intent getUpIntent() {
        return ActivityIntents.createUpIntent(this, Rss_1591264887_c960fd4a25.class);
    }

    /**
     * Package-private and not final, so code in the same package can change it; getOpenMode reads
     * the current value on each call.
     */
    int openMode = RSSActivityBase.OpenMode.DETAIL_BROWSER;

    @Override
    protected final int getOpenMode() {
        return openMode;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss_1591264887_c960fd4a25_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The check is against the static field, so only the first call across all instances
        // constructs a DefaultItemBinding; every later call returns that same object.
        if (itemBindingUtils==null) {
            itemBindingUtils = new DefaultItemBinding();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The activity fills three parameter positions of the FeedAdapter constructor. The media
        // flag is the same field isMediaSupported returns, and the last argument is a 16:9 ratio
        // string.
        return new FeedAdapter(this, this, this, mediaSupported, "16:9");
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss_1591264887_c960fd4a25_activity_title);
    }

    @Override
    protected final void onFeedLoadFinished() {
        // The null guard covers layouts without swipe_container and calls that arrive before
        // onCreate has looked the view up.
        if (swipeRefreshLayout!=null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void onFeedLoadStarting() {
        // Shows the spinner for any load reported through this hook, not only loads started by the
        // swipe gesture, with the same null guard as onFeedLoadFinished.
        if (swipeRefreshLayout!=null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public final int getThemeResId() {
        return R.style.ActivityTheme_Rss_1591264887_c960fd4a25;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookup below has to follow super.onCreate, because findViewById can only find
        // swipe_container once a content view containing it has been set.
        setToolbarTitle(R.string.Rss_1591264887_c960fd4a25_activity_title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout!=null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A pull gesture calls refreshFeed(true); the spinner the gesture shows is
                    // cleared later, when the load reaches onFeedLoadFinished.
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        // The menu is inflated first, so the superclass receives the complete menu and its return
        // value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
