/*
 * Shows the items of one feed as a list and keeps that feed fresh through a background service.
 * onCreate and onResume register a start receiver and call refreshFeed. refreshFeed records the
 * channel row and decides from its last_update date whether a refresh is due; if so it registers a
 * response receiver, clears the date and starts RssService. The response receiver writes the
 * completion date back, so later non-forced checks skip fetching for five minutes. onPause undoes
 * this by unregistering both receivers, hiding the indicator and stopping the service. Item taps
 * open a detail screen or a browser according to getOpenMode, and shares send the title and link
 * as text.
 */
package com.mivorio.dev335074.app381999;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity
      implements LoaderManager.LoaderCallbacks<Cursor>, RSSListAdapter.OnItemClickListener,
      RSSListAdapter.OnItemShareListener {

   /**
    * Values getOpenMode may return; for any other value onItemClick opens nothing.
    */
   public static final class OpenMode {
      public static final int DETAIL_BROWSER = 1;
      public static final int DETAIL_IN_APP = 2;
      public static final int EXTERNAL = 3;
   }

   /**
    * This screen's feed URL; both receivers compare broadcast URLs against it.
    */
   private String feedUrl;

   /**
    * Stays -1 until onCreate asks ActivityIntents for the type, so a value set before onCreate is
    * kept; it selects the list title passed to the detail screen.
    */
   int feedType = -1;

   /**
    * Non-null exactly while registered, which lets registerStartReceiver and onPause avoid
    * registering twice or unregistering a receiver that is not registered.
    */
   private RSSStartReceiver startReceiver;
   /**
    * Set while a refresh started here awaits its response; refreshFeed does nothing while it is
    * set, and it is cleared when the matching response arrives or on pause.
    */
   private RSSResponseReceiver responseReceiver;
   /**
    * Row id of this feed's channel, -1 until refreshFeed reads the row; it filters the item loader
    * and is passed to the detail screen and the service.
    */
   private long channelId = -1;

   /**
    * Found when the options menu is built; until then showRefreshing only sets refreshPending,
    * which onCreateOptionsMenu replays.
    */
   private MenuItem refreshMenuItem;
   private boolean refreshPending;

   /**
    * Registers for the feed-starting broadcast at most once, although both onCreate and onResume
    * call it; onPause unregisters and clears the field.
    */
   private void registerStartReceiver() {
      if (startReceiver == null) {
         IntentFilter startFilter = new IntentFilter(
               "com.mivorio.dev335074.app381999.intent.action.FEED_STARTING");
         startFilter.addCategory(Intent.CATEGORY_DEFAULT);
         startReceiver = new RSSStartReceiver();

         registerReceiver(startReceiver, startFilter);
      }
   }

   protected abstract int getOpenMode();

   @Override
   public final void onItemClick(Cursor cursor, int position) {
      // Negative positions are ignored, so nothing is read from the cursor and nothing is
      // launched.
      if (position >= 0) {
         String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
         Intent intent;
         // Determine what to do based on users preferences
         switch (getOpenMode()) {
         case OpenMode.EXTERNAL: {
            // Open in external browser
            try {
               BrowserLauncher.openUrl(this, link);

            } catch (ActivityNotFoundException anf) {
               Toast.makeText(this, R.string.error_loading_url,
                     Toast.LENGTH_SHORT).show();
            }
            // The browser was launched directly, so no detail intent follows.
            intent = null;
            break;
         }
         case OpenMode.DETAIL_BROWSER: {
            // Open in the detail view, links are not opened in the app
            intent = new Intent(this, getDetailActivityClass());
            // If the detail screen is already in the task, CLEAR_TOP clears the screens above it
            // rather than stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("OPEN_LINK_IN_APP", false);
            break;
         }
         case OpenMode.DETAIL_IN_APP: {
            // Open in the detail view, links are opened in the app
            intent = new Intent(this, getDetailActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("OPEN_LINK_IN_APP", true);
            break;
         }
         // Unknown modes leave intent null, so the tap does nothing.
         default:
            intent = null;
         }

         if (intent != null) {

            // Add list details to intent
            intent.putExtra("POSITION", position);
            // RSSContentActivity reads these keys: POSITION becomes the first page it shows and
            // CHANNELID filters its item loader, so together they open the tapped item within this
            // channel.
            intent.putExtra("CHANNELID", channelId);
            intent.putExtra("FEED_LIST_ACTIVITY_TITLE",
                  ActivityIntents.getFeedListTitle(this, feedType));
            intent.putExtra("SUPPRESS_ADMOB", false);
            intent.putExtra("SUPPRESS_ADS", false);
            intent.putExtra("UP_INTENT", getUpIntent());
            intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
            intent.putExtra("ThemeResourceId", getThemeResId());
         }
         // Start the intent
         if (intent != null) {
            try {
               IntentLauncher.launch(this, intent);
            }
            catch (ActivityNotFoundException anf) {
               // No activity can handle the intent
            }
         }
      }
   }

   /**
    * Decides whether this feed needs fetching and, if so, starts RssService for it. Nothing
    * happens while a refresh from this screen still awaits its response, or when the feed URL is
    * null or empty. A forced refresh always fetches; otherwise a fetch is due when last_update is
    * missing, empty or unparseable, or more than five minutes old.
    */
   public final void refreshFeed(boolean forceRefresh) {
      boolean needRefresh = false;

      if (responseReceiver == null && feedUrl != null
            && !feedUrl.equals("")) {
         // Add channel to database
         ContentResolver resolver = this.getContentResolver();
         ContentValues cvs = new ContentValues();
         cvs.put("title", feedUrl);
         cvs.put("link", feedUrl);
         // Adds the channel with the URL as both title and link; the returned URI is then queried
         // for that row's last_update and parsed for its id.
         Uri channelUri = resolver.insert(RssContract.ChannelContract.CONTENT_URI, cvs);

         // Current date
         String currentDate = DateUtils.getCurrentDateString();

         // Determine if we actually need to refresh
         Cursor cursor = resolver.query(channelUri, null, null, null, null);
         // If the row cannot be read, channelId keeps its old value and needRefresh stays false,
         // so no refresh starts.
         if (cursor != null && cursor.moveToFirst()) {
            channelId = ContentUris.parseId(channelUri);
            if (forceRefresh) {
               needRefresh = true;
            } else {
               String prevDate = cursor.getString(cursor
                     .getColumnIndexOrThrow("last_update"));

               if (prevDate != null && !prevDate.equals("")) {
                  Date prevDateAsDate = DateUtils.parseDate(prevDate);
                  if (prevDateAsDate != null) {
                     Calendar cal = Calendar.getInstance();
                     cal.setTime(prevDateAsDate);
                     // A fetch is due only after five minutes: with last_update 10:00 the
                     // threshold is 10:05, so at 10:07 compareTo is negative and a refresh starts,
                     // while at 10:03 or exactly 10:05 it does not.
                     cal.add(Calendar.MINUTE, 5);

                     Date afterDateAsDate = cal.getTime();
                     Date currentDateAsDate = DateUtils.parseDate(currentDate);
                     if (afterDateAsDate != null && currentDateAsDate != null) {
                        int dateComparison = afterDateAsDate
                              .compareTo(currentDateAsDate);
                        if (dateComparison < 0) {
                           needRefresh = true;
                        }
                     } else {
                        // If either date cannot be parsed the age is unknown, so the feed is
                        // refreshed.
                        needRefresh = true;
                     }
                  } else {
                     needRefresh = true;
                  }
               } else {
                  // No previous date or empty
                  needRefresh = true;
               }
            }
            cursor.close();
         }

         if (needRefresh) {
            // A forced refresh from the menu skips onFeedLoadStarting.
            if (!forceRefresh) {
               // Disable the refresh button
               onFeedLoadStarting();
            }
            // Register response handler
            IntentFilter responseFilter = new IntentFilter(
                  "com.mivorio.dev335074.app381999.intent.action.FEED_PROCESSED");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new RSSResponseReceiver();
            // Registered before the service starts, so the completion broadcast for this run
            // cannot arrive before a receiver is listening.
            registerReceiver(responseReceiver, responseFilter);

            // Remove last update from database
            cvs = new ContentValues();
            // With the date cleared, a refresh that never reports back, for example because
            // onPause stops the service and drops the receiver, is retried at the next check
            // instead of being skipped for five minutes.
            cvs.put("last_update", "");
            resolver.update(RssContract.ChannelContract.CONTENT_URI, cvs, "_id=?",
                  new String[] {channelId + ""});

            // Start the service
            Intent intent = new Intent(this, RssService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(intent);

         } else {
            unregisterResponseReceiver();
         }
      }
   }

   protected abstract String getFeedUrl();

   @Override
   public final void onItemShare(Cursor cursor, int position) {
      if (position >= 0) {
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");

         String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
         String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
         // Sends "title: link", or the bare link when the title is null or empty; a title of News
         // gives "News: " followed by the link.
         shareIntent.putExtra(Intent.EXTRA_TEXT, (title == null || title.equals("") ? ""
               : title + ": ") + link);

         // A chooser is shown on every share rather than going to a default app.
         startActivity(Intent.createChooser(shareIntent,
               getString(R.string.share_using)));
      }
   }

   protected abstract boolean isMediaSupported();

   protected abstract String getAnalyticsType();

   protected abstract String getAnalyticsTitle();

   protected abstract void onFeedLoadFinished();

   protected abstract void onFeedLoadStarting();

   @Override
   protected String getActivityTitleForAnalytics() { return getAnalyticsTitle(); }
   @Override
   protected String getActivityTypeForAnalytics() { return getAnalyticsType(); }

   protected abstract Class<?> getDetailActivityClass();

   protected abstract Intent getUpIntent();

   @Override
   protected boolean isDetailActivity() { return false; }
   @Override
   protected boolean isToolbarEnabled() { return true; }

   // Public: it overrides the platform ContextThemeWrapper's public getThemeResId().
   public abstract int getThemeResId();

   /**
    * Unregisters and forgets the response receiver; further calls do nothing until refreshFeed
    * registers a new one.
    */
   protected final void unregisterResponseReceiver() {
      if (responseReceiver != null) {
         unregisterReceiver(responseReceiver);
         responseReceiver = null;
      }
   }

   /**
    * If the menu is not built yet, the request is remembered in refreshPending and
    * onCreateOptionsMenu shows the indicator later.
    */
   protected final void showRefreshing() {
      if(refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshPending = false;
      }
      else
         refreshPending = true;
   }

   /**
    * Always notifies onFeedLoadFinished and drops any pending show, even when no menu item exists
    * yet.
    */
   protected final void hideRefreshing() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      onFeedLoadFinished();
      refreshPending = false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Record feed url
      feedUrl = getFeedUrl();

      // If not already set determine the feed type
      if (feedType == -1) {
         feedType = ActivityIntents.getFeedType(this);
      }

      // Register intent filters that see if feed is about to start refreshing
      registerStartReceiver();

      // Refresh feed
      refreshFeed(false);

      // This runs after refreshFeed, so channelId has been read from the channel row before
      // initLoader builds the query; without a feed URL no list is loaded.
      if (feedUrl != null && !feedUrl.equals("")) {
         // Load cursor
         getSupportLoaderManager().initLoader(1, null, this);
      }

      // Load an ad on this activity
      AdHelper.loadAdWithPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.CONTENT, false);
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
      String[] selectionParas = new String[] {Long.toString(channelId)};
      // The query uses channelId as it stands when the loader is created, which is -1 if
      // refreshFeed could not read the channel row.
      return new CursorLoader(this, RssContract.ItemContract.CONTENT_URI,
            columnsToLoad, "channel_id = ?", selectionParas, null);
   }

   @Override
   public void onLoadFinished(
         Loader<Cursor> loader, Cursor data) {
      // Only the list loader swaps the cursor
      if (loader.getId() == 1) {
         swapCursor(data);
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      // Takes the cursor away from the list, because the loader's data is being invalidated.
      swapCursor(null);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a showRefreshing request that arrived before the menu existed.
      if(refreshPending)
         showRefreshing();
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId == R.id.refresh) {
         // The menu refresh forces a fetch, but it is ignored while a previous refresh from this
         // screen still awaits its response.
         refreshFeed(true);
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onDelayedAdLoad() {
      // Load an ad on this activity
      super.onDelayedAdLoad();
      AdHelper.loadAdWithPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.CONTENT, false);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onPause() {
      super.onPause();

      // Stop listening for refresh started events
      if (startReceiver != null) {
         unregisterReceiver(startReceiver);
         startReceiver = null;
      }

      // Stop listening for refresh finished events
      unregisterResponseReceiver();

      // Hide refreshing notifier
      hideRefreshing();

      // The response receiver is already gone, so an interrupted fetch leaves last_update empty
      // and the next onResume refreshes again.
      stopService(new Intent(this, RssService.class));
   }

   /**
    * Re-registers the start receiver dropped in onPause and re-checks whether the feed is due, so
    * returning after five minutes triggers a fetch.
    */
   @Override
   public void onResume() {
      super.onResume();

      // Resume checking for refresh start events
      registerStartReceiver();

      // Request a feed refresh
      refreshFeed(false);
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   /**
    * Shows the indicator when a fetch of this screen's feed begins, whether or not this screen
    * started it; broadcasts for other URLs are ignored.
    */
   public class RSSStartReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         // See if the feeds match
         String url = intent.getStringExtra("URL");
         if (url != null && url.equals(feedUrl)) {
            showRefreshing();
         }
      }
   }

   /**
    * Registered only by refreshFeed, for the processed action. For this screen's URL it either
    * shows the indicator when the STARTING extra is true or finishes the refresh and stamps the
    * date.
    */
   public class RSSResponseReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         // See if the feeds match
         String url = intent.getStringExtra("URL");
         boolean isStarting = intent.getBooleanExtra("STARTING",
               false);
         if (intent.getAction().equals(
               "com.mivorio.dev335074.app381999.intent.action.FEED_STARTING")) {
            showRefreshing();
            return;
         }

         if (url == null || !url.equals(feedUrl)) {
            // Not the correct feed
            return;
         }

         if (isStarting) {
            showRefreshing();
            return;
         }

         // Stop refresh indicator
         hideRefreshing();

         // Unregister response receiver
         unregisterResponseReceiver();

         // Update channel with last date a refresh was completed successfully
         String currentDate = DateUtils.getCurrentDateString();

         // Stamping the completion time makes refreshFeed skip non-forced refreshes for the next
         // five minutes.
         ContentResolver resolver = getContentResolver();
         ContentValues cvs = new ContentValues();
         cvs.put("last_update", currentDate);
         resolver.update(RssContract.ChannelContract.CONTENT_URI, cvs,
               "_id=?",
               new String[] {channelId + ""});
      }
   }
}
