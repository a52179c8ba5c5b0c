package com.mivorio.dev335074.app381999;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Joins the settings screen's preferences to the code that applies them.
 */
public class PreferenceBinder {
    public static void bind(PreferenceFragmentCompat fragment) {
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // configureAnalytics takes "disable", the opposite of the switch.
                    MivorioApplication.configureAnalytics(!(Boolean) newValue);
                    return true;
                }
            });
        }
    }
}
