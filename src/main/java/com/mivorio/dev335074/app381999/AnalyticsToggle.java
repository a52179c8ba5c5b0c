/*
 * Switches Firebase Analytics collection off or on, sharing Analytics.firebaseAnalytics as the
 * single instance that trackEvent checks before sending.
 */
package com.mivorio.dev335074.app381999;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Turns analytics collection off and on.
 */
public class AnalyticsToggle {
    public static void disable() {
        if (Analytics.firebaseAnalytics != null) {
            Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            // Cleared after collection is off so that trackEvent returns early from then on.
            Analytics.firebaseAnalytics = null;
        }
    }

    public static void enable(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }
}
