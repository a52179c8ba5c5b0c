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
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        ListView list = (ListView) home.findViewById(R.id.list);
        String[] titles = {"Top Stories", "Technology", "Science", "Sports", "Podcasts", "Photos",
                "Radio One", "Radio Two"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }

        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev335074.app381999.Rss96365", started.getComponent().getClassName());
    }

    @Test
    public void settingsSwitchTurnsAnalyticsOffAndOn() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        assertTrue(analytics.isChecked());
        assertTrue(Analytics.firebaseAnalytics != null);

        analytics.performClick();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_analytics_fa", true));
        assertEquals(null, Analytics.firebaseAnalytics);

        analytics.performClick();
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_analytics_fa", false));
        assertTrue(Analytics.firebaseAnalytics != null);
    }
}
