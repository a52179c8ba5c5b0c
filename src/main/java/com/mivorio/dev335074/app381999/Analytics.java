package com.mivorio.dev335074.app381999;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends app events to Firebase Analytics while it is enabled; null while analytics is off.
 */
public class Analytics {
    public static FirebaseAnalytics firebaseAnalytics;

    public static void trackEvent(String category, String action, String label) {
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent("app_event", params);
    }
}
