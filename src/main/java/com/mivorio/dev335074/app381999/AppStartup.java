package com.mivorio.dev335074.app381999;

import android.support.v7.preference.PreferenceManager;

/**
 * Applies the saved analytics setting once the application context is known.
 */
public class AppStartup {
    public static void run() {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getContext())
                .getBoolean("enable_analytics_fa", true);
        MivorioApplication.configureAnalytics(!enabled);
    }
}
