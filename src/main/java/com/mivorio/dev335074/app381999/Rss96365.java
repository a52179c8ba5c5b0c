/*
 * Rss96365 is an RSS list screen that fills in the hooks of RSSActivityBase. Its feed URL and
 * title come from string resources, and its list adapter is a FeedAdapter built with media on and
 * a "16:9" argument. getDetailActivityClass names RSSClassicContentActivity. onCreate wires the
 * swipe container so that a pull calls refreshFeed(true), and onFeedLoadStarting and
 * onFeedLoadFinished turn that spinner on and off. The other overrides return fixed layout,
 * decoration, theme and navigation values for the base class.
 */
package com.mivorio.dev335074.app381999;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss96365 extends RSSActivityBase
{
	/**
	 * Static, so one DefaultItemBinding is shared by every instance of this activity;
	 * getItemBindingUtils creates it on the first call and hands back that same object afterwards.
	 */
	private static DefaultItemBinding bindingUtils = null;
	/**
	 * Assigned in onCreate from swipe_container; it stays null when the layout has no such view,
	 * which is why each use checks for null first.
	 */
	private SwipeRefreshLayout refreshLayout;
	private boolean mediaSupported = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * Package-visible and not final, so getOpenMode returns whatever value this field holds when
	 * it is called.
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
		return getString(R.string.Rss96365_rss_feed_url);
	}
	
	@Override
	protected final boolean isMediaSupported()
	{
		// Nothing here changes mediaSupported, so this is always true and matches the flag given to
		// the adapter.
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
		return getString(R.string.Rss96365_activity_title);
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
		return com.mivorio.dev335074.app381999.ActivityIntents.createUpIntent(this, Rss96365.class);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this,"material");
	}
	
	@Override
	public final int getThemeResId()
	{
		return R.style.ActivityTheme_Rss96365;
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
		setToolbarTitle(R.string.Rss96365_activity_title);
		
		// Looked up only after super.onCreate; if the view is missing, pull-to-refresh is simply
		// not wired and both load callbacks leave the spinner alone.
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (refreshLayout != null)
		{
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public final void onRefresh()
				{
					// Only onFeedLoadFinished calls setRefreshing(false), so the spinner shown by
					// this gesture stays up until that callback runs.
					refreshFeed(true);
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated before super is called, so the base class gets a menu that already
		// holds these items; super's return value decides whether the menu is shown.
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_main);
	}
}
