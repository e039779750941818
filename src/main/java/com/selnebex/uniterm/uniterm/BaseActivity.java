package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selnebex.reactlibrary.KeystoreWrapper;
import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.util.ArrayList;
import java.util.HashMap;

import vendor.lib.client.core.listeners.DiagnosticListener;
import vendor.lib.data.RecordSet;

/**
 * Common base of the terminal screens: the request client, the stored credentials and device
 * settings, and small form helpers.
 */
public class BaseActivity extends AppCompatActivity implements DiagnosticListener {
    protected RequestClient client;

    /**
     * The device to talk to: the identifier for a Bluetooth connection, the address for an IP
     * one. Any other connection type leaves deviceIdentifier out.
     */
    static HashMap<String, String> readDeviceSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, String> settings = new HashMap<>();
        String connectionType = prefs.getString("device/connection_type", null);

        if ("BT".equals(connectionType)) {
            settings.put("deviceIdentifier", prefs.getString("device/identifier", null));
        } else if ("IP".equals(connectionType)) {
            settings.put("deviceIdentifier", prefs.getString("device/address", null));
        }
        settings.put("deviceType", prefs.getString("device/type", null));
        return settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The terminal's config is in place before a screen reads it (the settings import).
        UnitermNativeBridge.initialize(this);
        client = new RequestClient(this);
    }

    public boolean hasSavedCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("username", null) != null && prefs.getString("password", null) != null;
    }

    /**
     * Opens the credentials screen for request code 0. The action comes back in the "action" extra
     * of the result, so onActivityResult can carry on with it.
     */
    public void requestCredentials(String action) {
        Intent intent = new Intent(this, CredentialsActivity.class);
        intent.putExtra("action", action);
        startActivityForResult(intent, 0);
    }

    /**
     * A value that is not stored (or cannot be decrypted) is left out of the map.
     */
    public HashMap<String, String> getCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        HashMap<String, String> credentials = new HashMap<>();
        KeystoreWrapper wrapper = new KeystoreWrapper(this);

        for (String key : new String[]{"username", "password"}) {
            String stored = prefs.getString(key, null);
            String value = stored == null ? null : wrapper.decryptString(stored);
            if (value != null) {
                credentials.put(key, value);
            }
        }
        return credentials;
    }

    public HashMap<String, String> getDeviceSettings() {
        return readDeviceSettings(this);
    }

    /**
     * A new map for each request, holding the stored credentials.
     */
    public HashMap<String, String> createRequestFields() {
        return getCredentials();
    }

    public String getFieldText(int id) {
        TextView field = findViewById(id);
        return field.getText().toString();
    }

    public void setFieldText(int id, String text) {
        TextView field = findViewById(id);
        field.setText(text);
    }

    /**
     * Null or empty text hides the field.
     */
    public void setOptionalFieldText(int id, String text) {
        if (text == null || text.isEmpty()) {
            hideField(id);
        } else {
            setFieldText(id, text);
        }
    }

    /**
     * A null value hides the field. When the field sits in a horizontal row next to its label,
     * the whole row is hidden.
     */
    public void setReceiptValue(int id, String value) {
        if (value != null) {
            setFieldText(id, value);
            return;
        }

        View field = findViewById(id);
        ViewParent parent = field.getParent();
        if (parent instanceof LinearLayout
                && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) {
            ((View) parent).setVisibility(View.GONE);
        } else {
            field.setVisibility(View.GONE);
        }
    }

    public void hideField(int id) {
        findViewById(id).setVisibility(View.GONE);
    }

    public void disableField(int id) {
        findViewById(id).setEnabled(false);
    }

    public boolean isFormValid() {
        return true;
    }

    public void showError(String message) {
        Toast.makeText(this, message != null ? message : "Please check the form.", Toast.LENGTH_LONG).show();
    }

    /**
     * One map per DataBlock row, keyed by the header's field names.
     */
    public ArrayList<HashMap<String, String>> parseDataBlock(String dataBlock) {
        RecordSet recordSet = new RecordSet(dataBlock);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>(recordSet.getRowCount());

        for (int i = 0; i < recordSet.getRowCount(); i++) {
            HashMap<String, String> row = new HashMap<>();
            for (String name : recordSet.getFieldNames()) {
                row.put(name, recordSet.getField(i, name));
            }
            rows.add(row);
        }
        return rows;
    }
}
