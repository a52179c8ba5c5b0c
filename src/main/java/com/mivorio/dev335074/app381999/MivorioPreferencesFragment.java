package com.mivorio.dev335074.app381999;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
@Override
public final void a() {
// Inflates the preference XML before binding, so the binder sees those preferences.
a(R.xml.one_signal_preferences);
PreferenceBinder.bind(this);

}
}
