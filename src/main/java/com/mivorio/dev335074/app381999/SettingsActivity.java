/*
 * Settings screen: sets the settings_main layout, titles the toolbar and puts a
 * MivorioPreferencesFragment into the content view.
 */
package com.mivorio.dev335074.app381999;

import android.os.Bundle;

/**
 * Shows MivorioPreferencesFragment.
 */
public class SettingsActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.settings_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.settings);
        // Only on a fresh start; after recreation the fragment manager restores the fragment, and
        // replacing it would throw away its restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new MivorioPreferencesFragment())
                    .commit();
        }
    }
}
