/*
 * Checks the app's entry point and its settings under Robolectric. The launcher intent must
 * resolve to HomeActivity, the application must be MivorioApplication, and the home list must show
 * the eight screen titles in order. A click must open the chosen screen, and Up from it must
 * return home with CLEAR_TOP. The second test flips the analytics switch in the settings screen
 * and checks that the stored preference and the static Analytics.firebaseAnalytics field both
 * follow it.
 */
package com.mivorio.dev335074.app381999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startListsTheEightScreensAndOpensTheChosenOne() {
        // The intent is taken from the package manager, so the check covers the manifest's
        // launcher entry instead of naming the class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        // setup takes the activity through creation to a visible, resumed state, so the list
        // adapter is filled before it is read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        ListView list = (ListView) home.findViewById(R.id.list);
        String[] titles = {"Top Stories", "Technology", "Science", "Sports", "Podcasts", "Photos",
                "Radio One", "Radio Two"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Order is checked as well as content: item i must equal titles[i].
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }

        // Position 2, "Science", must open Rss96365.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Rss96365.class.getName(), started.getComponent().getClassName());

        // Up from the chosen screen goes back to the home screen.
        Rss96365 screen = Robolectric.buildActivity(Rss96365.class, started).setup().get();
        // android.R.id.home is the action bar's Up button.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // With CLEAR_TOP, the existing home instance is brought forward and the activities above
        // it are finished, instead of a second home being stacked.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsSwitchTurnsAnalyticsOffAndOn() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.settings);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // Idling runs the pending fragment transaction, so the preferences fragment is attached
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        // The switch starts on, with the analytics field already set.
        assertTrue(analytics.isChecked());
        assertTrue(Analytics.firebaseAnalytics != null);

        // Each click flips the switch and writes the preference; the defaults passed to getBoolean
        // are the opposite of the expected value, so a missing key fails the check.
        analytics.performClick();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_analytics_fa", true));
        // Off clears the static field to null; switching on again sets it anew.
        assertEquals(null, Analytics.firebaseAnalytics);

        analytics.performClick();
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_analytics_fa", false));
        assertTrue(Analytics.firebaseAnalytics != null);
    }
}
