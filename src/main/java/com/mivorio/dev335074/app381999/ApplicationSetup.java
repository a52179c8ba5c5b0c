package com.mivorio.dev335074.app381999;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/**
 * Writes the settings' default values on the first start.
 */
public class ApplicationSetup {
    public static void init(Application application) {
        PreferenceManager.setDefaultValues(application, R.xml.one_signal_preferences, false);
    }
}
