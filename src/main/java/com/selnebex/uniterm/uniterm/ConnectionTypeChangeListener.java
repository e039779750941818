package com.selnebex.uniterm.uniterm;

import android.preference.Preference;

/**
 * Enables the device field that matches a newly chosen connection type.
 */
public class ConnectionTypeChangeListener implements Preference.OnPreferenceChangeListener {
    private final PrefsFragment fragment;

    public ConnectionTypeChangeListener(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        fragment.updateConnectionFields((String) newValue);
        return true;
    }
}
