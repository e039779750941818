/*
 * Settings screen built from the preferences XML, where the chosen connection type decides which
 * device fields can be edited. onCreate registers a ConnectionTypeChangeListener holding this
 * fragment and applies the stored type once. The two set*Options methods fill the identifier and
 * type lists from outside.
 */
package com.selnebex.uniterm.uniterm;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.selnebex.uniterm.R;

import java.util.ArrayList;

public class PrefsFragment extends PreferenceFragment {
    /**
     * BT enables only the identifier and IP only the address; any other string disables both.
     */
    final void updateConnectionFields(String connectionType) {
        Preference id = findPreference("device/identifier");
        Preference address = findPreference("device/address");

        switch (connectionType) {
            case "BT":
                address.setEnabled(false);
                id.setEnabled(true);
                break;

            case "IP":
                address.setEnabled(true);
                id.setEnabled(false);
                break;

            default:
                address.setEnabled(false);
                id.setEnabled(false);
        }
    }

    /**
     * The two lists run in parallel, matched by index: the shown labels and the stored values. A
     * value already stored is kept even if it is absent from the new list; only when no value is
     * stored and the list is non-empty does it default to index 0.
     */
    public void setDeviceIdentifierOptions(ArrayList<String> identifierList, ArrayList<String> identifierValueList) {
        ListPreference id = (ListPreference)findPreference("device/identifier");
        id.setEntries(identifierList.toArray(new CharSequence[identifierList.size()]));
        id.setEntryValues(identifierValueList.toArray(new CharSequence[identifierValueList.size()]));
        if(id.getValue() == null && identifierValueList.size() > 0) {
            // by default, set it to the first item in the list
            id.setValueIndex(0);
        }
    }

    /**
     * Same rules as the identifier list, applied to device/type.
     */
    public void setDeviceTypeOptions(ArrayList<String> typeList, ArrayList<String> typeValueList) {
        ListPreference type = (ListPreference)findPreference("device/type");
        type.setEntries(typeList.toArray(new CharSequence[typeList.size()]));
        type.setEntryValues(typeValueList.toArray(new CharSequence[typeValueList.size()]));
        if(type.getValue() == null && typeValueList.size() > 0) {
            // by default, set it to the first item in the list
            type.setValueIndex(0);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        ListPreference connectionType = (ListPreference)findPreference("device/connection_type");
        connectionType.setOnPreferenceChangeListener(new ConnectionTypeChangeListener(this));
        // Applies the stored type once at creation, so the enabled fields match it before the user
        // changes anything.
        updateConnectionFields(connectionType.getValue());
    }
}
