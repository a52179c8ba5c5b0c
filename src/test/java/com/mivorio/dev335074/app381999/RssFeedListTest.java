/*
 * Robolectric tests of the feed list screens, served by a local StubServer that is started once
 * for the class. Each screen test builds the activity, runs the RssService intent that the screen
 * started by calling onHandleIntent on the test thread, then polls the main looper until the
 * RecyclerView has laid out the expected rows. After every test resetFeeds and a Glide teardown
 * run, so one test's feed edits and unfinished image loads do not reach the next. One test
 * measures AspectRatioImageView on its own inside a plain Activity's content view.
 */
package com.mivorio.dev335074.app381999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RssFeedListTest {

    /**
     * One server serves every test in the class; a test's feed changes are undone in
     * resetServerAndGlide rather than by restarting it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void resetServerAndGlide() throws Exception {
        // Runs after every test, whether it passed or failed.
        StubServer.resetFeeds();
        resetGlide();
    }

    static void resetGlide() throws Exception {
        // Glide is one per process: a load that a finished test left unfinished would hold the
        // next test's load of the same thumbnail.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        // The receiver is null because tearDown is static.
        tearDown.invoke(null);
    }

    /** Runs the looper until the condition holds: loaders and Glide work on their own threads. */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Ten-second deadline: the test fails rather than hanging when the condition never comes
        // true.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any sleep, so one that already holds returns without
        // idling the looper.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the loader and Glide threads time to post their results.
            Thread.sleep(10);
            // The main looper is paused under Robolectric; idleFor advances its clock by 20 ms and
            // runs what has come due, including delayed messages such as the cross-fade.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The host's part: runs the RssService that the screen started, as its worker thread would. */
    static void runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes the intent it returns, so each call sees the next one and
        // a screen that started nothing gives null.
        Intent started = shadowOf(app).getNextStartedService();
        // Fails the test if the screen started a service other than RssService.
        assertEquals(RssService.class.getName(), started.getComponent().getClassName());
        RssService service = Robolectric.buildService(RssService.class, started).create().get();
        // Calling onHandleIntent directly makes the whole fetch and store synchronous on the test
        // thread.
        service.onHandleIntent(started);
        // Runs what the service posted to the main thread; the toast checks in the failure test
        // read the toast right after this call without waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends RSSActivityBase> T openAndLoad(Class<T> screen, int items) throws Exception {
        // setup() takes the activity through create, start and resume, during which it starts the
        // service that the next line runs.
        T activity = Robolectric.buildActivity(screen).setup().get();
        runStartedService();
        waitForRows(activity, items);
        return activity;
    }

    /** Waits until the list holds that many rows and has laid out the new ones. */
    static void waitForRows(Activity activity, int items) throws Exception {
        RecyclerView list = list(activity);
        // The item count alone is not enough: row() reads views through
        // findViewHolderForAdapterPosition, which gives null until the adapter update has been
        // laid out.
        waitFor(() -> list.getAdapter().getItemCount() == items && !list.hasPendingAdapterUpdates()
                && !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(0) != null);
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    static View row(Activity activity, int position) {
        // Throws a NullPointerException for a position that is not laid out; waitForRows only
        // checks that position 0 is.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsTheFeedWithThumbnailsAndSkipsTheNetworkForFiveMinutes() throws Exception {
        Rss58498 screen = openAndLoad(Rss58498.class, 2);
        assertEquals("Top Stories", screen.getTitle());
        assertEquals("Harbour bridge reopens", title(screen, 0));
        assertEquals("City library extends its hours", title(screen, 1));
        ImageView thumb = (ImageView) row(screen, 0).findViewById(R.id.thumb);
        // Glide cross-fades from the placeholder, unless the thumbnail is in its memory cache.
        waitFor(() -> thumb.getDrawable() instanceof TransitionDrawable
                || thumb.getDrawable() instanceof GlideBitmapDrawable);
        // Layer 1 of the TransitionDrawable is the loaded image and layer 0 the placeholder; a
        // memory-cache hit sets the bitmap drawable directly.
        Drawable loaded = thumb.getDrawable() instanceof TransitionDrawable
                ? ((TransitionDrawable) thumb.getDrawable()).getDrawable(1) : thumb.getDrawable();
        assertTrue(loaded instanceof GlideBitmapDrawable);
        // Checks a 16:9 image by cross-multiplying, which avoids integer division: a 320 by 180
        // bitmap gives 16 * 180 = 2880 and 9 * 320 = 2880.
        assertEquals(16 * loaded.getIntrinsicHeight(), 9 * loaded.getIntrinsicWidth());

        // A second open of the same screen straight away; the first open's intent was already
        // taken, so any started service would have to come from this one.
        Robolectric.buildActivity(Rss58498.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static void refreshFromMenu(Activity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Triggers the refresh item as a tap on it would; flag 0 asks for no special behaviour.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
    }

    @Test
    public void menuRefreshShowsTheSpinnerAndBringsTheChangedFeedsNewItem() throws Exception {
        Rss96365 screen = openAndLoad(Rss96365.class, 2);
        // The path is relative to the working directory the tests run in.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/files/rss/science.xml")), "UTF-8");
        // replaceFirst puts a new entry in front of the first existing one, so the served feed has
        // three entries; "<entry>" holds no regex metacharacters.
        StubServer.setFeed("/rss/science.xml", feed.replaceFirst("<entry>", "<entry><title>Aurora tonight</title>"
                + "<id>urn:mivorio:science:3</id><published>2026-03-05T20:00:00Z</published></entry><entry>")
                .getBytes("UTF-8"));

        refreshFromMenu(screen);
        // Looked up after the refresh so that, once the new feed has loaded, its action view can
        // be checked as no longer expanded.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        runStartedService();
        // Three rows: the two stored items plus the one added to the feed, which the next line
        // expects at the top.
        waitForRows(screen, 3);
        assertEquals("Aurora tonight", title(screen, 0));
        assertEquals("Comet seen from the southern sky", title(screen, 1));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aFeedThatIsNotXmlOrAHostThatDoesNotAnswerLeavesTheListWithAToast() throws Exception {
        Rss96964 screen = openAndLoad(Rss96964.class, 2);
        // A body that is not XML: the service is expected to toast a read failure rather than
        // change the list.
        StubServer.setFeed("/rss/sports.xml", "Service unavailable".getBytes("UTF-8"));
        refreshFromMenu(screen);
        runStartedService();
        assertEquals("The feed could not be read", ShadowToast.getTextOfLatestToast());

        // With a null feed the next refresh is expected to end in a failed-to-respond toast.
        StubServer.setFeed("/rss/sports.xml", null);
        // The stored items are older than this refresh: a failed one that may remove the items
        // missing from its feed still keeps them.
        Thread.sleep(1100);
        refreshFromMenu(screen);
        // peekNextStartedService leaves the intent queued, so runStartedService takes the same
        // Intent object with this extra already on it.
        shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        runStartedService();
        // Two toasts in all: the earlier read failure and this refresh's failure.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("failed to respond"));
        // Both stored items are still listed despite the remove-missing-items extra.
        waitForRows(screen, 2);
        assertEquals("Cup final goes to penalties", title(screen, 0));
    }

    @Test
    public void aScreenRefreshesItsOwnFeedAfterAnotherFeedScreenOpened() throws Exception {
        Rss58498 first = openAndLoad(Rss58498.class, 2);
        // The second screen's own service intent is consumed here, so the next started service can
        // only be the first screen's refresh.
        openAndLoad(Rss58499.class, 2);
        refreshFromMenu(first);
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The refresh must carry the first screen's feed URL, not that of the screen opened last.
        assertEquals(first.getFeedUrl(), refresh.getStringExtra("URL"));
    }

    private static AspectRatioImageView thumb(Activity activity, AttributeSet attributes) {
        ShapeDrawable image = new ShapeDrawable();
        // A 200 by 100 image, width twice its height, sets the ratio the measurements below work
        // from.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        AspectRatioImageView thumb = new AspectRatioImageView(activity, attributes);
        thumb.setImageDrawable(image);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(thumb);
        return thumb;
    }

    @Test
    public void aThumbnailFitsAScrollContainerAndLooksPastARatioParentThatIsNoAncestor() {
        // A plain Activity, so no feed screen or service is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView fit = thumb(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width|height").build());
        // A vertical scroll container leaves the height unspecified: the width bounds the image.
        fit.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, fit.getMeasuredWidth());
        // Height from the image's ratio: 300 * 100 / 200 = 150.
        assertEquals(150, fit.getMeasuredHeight());

        AspectRatioImageView bounded = thumb(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width").addAttribute(R.attr.ratioParent, "@id/title")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        bounded.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // The expected height is half the 300 width, not the exact 300 that the height spec asks
        // for.
        assertEquals(150, bounded.getMeasuredHeight());
    }

    @Test
    public void sharingARowSendsTitleAndLink() throws Exception {
        Rss_1591262935_590b717845 screen = openAndLoad(Rss_1591262935_590b717845.class, 2);
        row(screen, 0).findViewById(R.id.share).performClick();
        // The click starts a chooser whose EXTRA_INTENT holds the actual share intent.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the row's title, a colon and a space, then its link.
        assertEquals("Episode 12: Bread: http://127.0.0.1:8631/rss/podcasts/12.html",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
