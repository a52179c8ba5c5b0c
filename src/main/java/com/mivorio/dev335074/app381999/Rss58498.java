/*
 * Shows one RSS feed as a swipe-to-refresh card grid by filling in the hooks of RSSActivityBase.
 * The feed URL, title and theme come from resources named for this screen, and fixed numbers set
 * the decoration and span counts. onCreate wires the swipe gesture to refreshFeed(true), and the
 * feed start and finish hooks turn the refresh spinner on and off. Items open in
 * RSSClassicContentActivity in detail-browser mode.
 */
package com.mivorio.dev335074.app381999;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss58498 extends RSSActivityBase {

    /**
     * Static and created on first use by getItemBindingUtils, so all instances of this screen
     * share one binding object.
     */
    private static DefaultItemBinding itemBindings;
    /**
     * Shared helper that isParentReachable queries with the "material" argument.
     */
    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
    int openMode = RSSActivityBase.OpenMode.DETAIL_BROWSER;

    /**
     * Stays null when the layout has no swipe_container view, so every use is guarded.
     */
    private SwipeRefreshLayout refreshLayout;
    private boolean mediaSupported = true;

    @Override
    protected final int getOpenMode() {
        return openMode;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss58498_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // mediaSupported is also returned by isMediaSupported, so the adapter and the media support
        // check stay consistent.
        return new FeedAdapter(this, this, this, mediaSupported, "16:9");
    }

    @Override
	protected final String getAnalyticsType() {
        return "RSS";
	}

    @Override
	protected final String getAnalyticsTitle() {
        return getString(R.string.Rss58498_activity_title);
	}

    /**
     * Stops the spinner whether the load was started by a swipe or by the base class.
     */
    @Override
    protected final void onFeedLoadFinished() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void onFeedLoadStarting() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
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
        // Creates the binding on the first call and returns the same object afterwards.
        return itemBindings == null ? itemBindings = new DefaultItemBinding() : itemBindings;
    }

    /**
     * Grid settings: 4 columns, at least 4 spans, at most 4 in portrait and 5 in landscape, with a
     * minimum span size of 180.
     */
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
        return 0.0f;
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
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    /**
     * Parent screens are listed in a shared array resource rather than per activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected final Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

    @Override
	protected final Intent getUpIntent() {
        // The up intent is built for this class, so navigation up returns to this feed screen.
        return ActivityIntents.createUpIntent(this, Rss58498.class);
	}

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    public final int getThemeResId() {
        return R.style.ActivityTheme_Rss58498;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss58498_activity_title);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            // A pull-down calls refreshFeed(true), and the start and finish hooks then drive the
            // spinner.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        // rss_main must contain swipe_container for pull-to-refresh to be wired in onCreate.
        setContentView(R.layout.rss_main);
    }
}
