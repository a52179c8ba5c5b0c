/*
 * Builds the settings screen from the one_signal_preferences XML, then passes this fragment to
 * PreferenceBinder.bind.
 */
package com.mivorio.dev335074.app381999;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
@Override
public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
addPreferencesFromResource(R.xml.one_signal_preferences);
PreferenceBinder.bind(this);

}
}
