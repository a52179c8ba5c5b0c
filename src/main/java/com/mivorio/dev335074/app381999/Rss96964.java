/*
 * Rss96964 is an activity that shows one RSS feed by supplying RSSActivityBase with its values.
 * These are a feed URL and title from string resources, a FeedAdapter with media enabled and a
 * "16:9" argument, RSSClassicContentActivity as the detail class, and DETAIL_BROWSER as the open
 * mode. onCreate hooks the swipe container so that a pull runs refreshFeed(true), and the two load
 * callbacks start and stop its spinner. The remaining overrides return fixed grid, decoration,
 * theme and Up-navigation settings.
 */
package com.mivorio.dev335074.app381999;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss96964 extends RSSActivityBase
{
	/**
	 * One static DefaultItemBinding serves every instance of this class; it is created on the
	 * first getItemBindingUtils call and reused from then on.
	 */
	private static DefaultItemBinding bindingUtils = null;
	/**
	 * Null until onCreate runs, and still null if the layout lacks swipe_container; the null
	 * checks in the load callbacks cover both cases.
	 */
	private SwipeRefreshLayout refreshLayout;
	private boolean mediaSupported = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * Not final and visible within the package, so getOpenMode reports the current value rather
	 * than a fixed constant.
	 */
	int openMode = RSSActivityBase.OpenMode.DETAIL_BROWSER;
	
	@Override
	protected final int getOpenMode()
	{
		return openMode;
	}
	
	@Override
	protected final String getFeedUrl()
	{
		return getString(R.string.Rss96964_rss_feed_url);
	}
	
	@Override
	protected final boolean isMediaSupported()
	{
		// Returns mediaSupported, which stays true here, so media is always supported and matches
		// the adapter's flag.
		return mediaSupported;
	}
	
	@Override
	protected RecyclerView.Adapter createAdapter()
	{
		return new com.mivorio.dev335074.app381999.FeedAdapter(this, this, this, mediaSupported, "16:9");
	}
	
	@Override
	protected final String getAnalyticsType()
	{
		return "RSS";
	}
	
	@Override
	protected final String getAnalyticsTitle()
	{
		return getString(R.string.Rss96964_activity_title);
	}
	
	@Override
	protected final void onFeedLoadFinished()
	{
		if (refreshLayout != null)
		{
			refreshLayout.setRefreshing(false);
		}
	}
	
	@Override
	protected final void onFeedLoadStarting()
	{
		if (refreshLayout != null)
		{
			refreshLayout.setRefreshing(true);
		}
	}
	
	@Override
	protected float getDecorationSize()
	{
		return 4.0f;
	}
	
	@Override
	protected int getDecorationType()
	{
		return 1;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		if (bindingUtils == null)
		{
			bindingUtils = new DefaultItemBinding();
		}
		return bindingUtils;
	}
	
	@Override
	protected int getLayoutColumns()
	{
		return 4;
	}
	
	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}
	
	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0.0f;
	}
	
	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}
	
	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}
	
	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180.0f;
	}
	
	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}
	
	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final Class<?> getDetailActivityClass()
	{
		return com.mivorio.dev335074.app381999.RSSClassicContentActivity.class;
	}
	
	@Override
	protected final Intent getUpIntent()
	{
		return com.mivorio.dev335074.app381999.ActivityIntents.createUpIntent(this, Rss96964.class);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this,"material");
	}
	
	@Override
	public final int getThemeResId()
	{
		return R.style.ActivityTheme_Rss96964;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss96964_activity_title);
		
		// This lookup comes after super.onCreate; when it finds nothing, the refresh listener is
		// not set and the spinner is never touched.
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (refreshLayout != null)
		{
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public final void onRefresh()
				{
					// The spinner that the pull gesture shows is cleared only by
					// setRefreshing(false) in onFeedLoadFinished.
					refreshFeed(true);
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items are added before super runs, so the base implementation sees and may use them;
		// whether the menu appears depends on what super returns.
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_main);
	}
}
