/*
 * Settings screen that seeds preferences from an INI file, offers device choices and hands all
 * string preferences back to its caller. onCreate imports three payment-server keys, then
 * initializes the client and asks it to load devices. onDeviceTypesReceived and
 * onBluetoothDevicesReceived fill the PrefsFragment's option lists. Leaving through back or any
 * options item runs saveAndExportSettings, which returns the string preferences as a "kvs" map
 * with RESULT_OK.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.selnebex.uniterm.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.selnebex.ini.IniParser;
import vendor.lib.data.RecordSet;

public class PrefsActivity extends BaseActivity
        implements vendor.lib.client.core.listeners.DiagnosticListener {

    /**
     * Reads uniterm.ini from a "uniterm" folder under the app's files directory. An IOException
     * leaves all preferences untouched. Keys found in the file overwrite the stored values each
     * time the screen opens, and keys absent from the file keep their current values.
     */
    private void importIniSettings() {
        String[] keys = {"payment_server/host", "payment_server/port", "payment_server/ssl_cert_validate"};
        IniParser ini;

        try {
            File file = new File(new File(this.getFilesDir(), "uniterm"), "uniterm.ini");
            ini = new IniParser(file.toString());
        } catch (IOException e) {
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (ini.containsKey(key)) {
                editor.putString(key, ini.get(key));
            }
        }
        editor.apply();
    }


    private void saveAndExportSettings() {
        HashMap<String, String> kv = new HashMap<>();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Collect all string setting values.
        Map<String, ?> vals = defaultPreferences.getAll();
        // Booleans and other non-string values, such as the clear_credentials flag itself, are
        // left out of the exported map.
        for (String key : vals.keySet()) {
            Object value = vals.get(key);
            if (value instanceof String) {
                kv.put(key, value.toString());
            }
        }

        // If we want to clear credentials, do so before finishing our work here.
        if (defaultPreferences.getBoolean("selnebex/clear_credentials", false)) {
            SharedPreferences.Editor editor = defaultPreferences.edit();
            editor.remove("username");
            editor.remove("password");
            kv.remove("username");
            kv.remove("password");
            editor.putBoolean("selnebex/clear_credentials", false);
            editor.apply();
        }

        Intent result = new Intent();
        result.putExtra("kvs", kv);
        setResult(RESULT_OK, result);
    }

    @Override
    public void onDeviceTypesReceived(String response) {
        if (response == null) {
            return;
        }

        RecordSet rs = new RecordSet(response);

        int rowCount = rs.getRowCount();
        ArrayList<String> models = new ArrayList<>(rowCount);
        ArrayList<String> deviceTypes = new ArrayList<>(rowCount);

        for (int i = 0; i < rowCount; i++) {
            String deviceType = rs.getField(i, "devicetype");
            String model = rs.getField(i, "model");
            String connectivity = rs.getField(i, "connectivity");

            // Rows missing any of the three fields are skipped. Connectivity is lower-cased first,
            // so "Bluetooth LE" passes the check below.
            if (deviceType == null || deviceType.isEmpty() ||
                    model == null || model.isEmpty() ||
                    connectivity == null || connectivity.isEmpty()) {
                continue;
            }

            connectivity = connectivity.toLowerCase();

            // Only bluetooth devices are offered.
            if (!connectivity.contains("bluetooth")) {
                continue;
            }

            // Models are the labels and device types the stored values; both stay index-aligned.
            models.add(model);
            deviceTypes.add(deviceType);
        }

        // Assumes the fragment in prefs_content is a PrefsFragment; the cast throws otherwise.
        PrefsFragment prefs = (PrefsFragment)
                getFragmentManager().findFragmentById(R.id.prefs_content);

        prefs.setDeviceTypeOptions(models, deviceTypes);
    }

    @Override
    public void onBluetoothDevicesReceived(String response) {
        if (response == null) {
            return;
        }

        RecordSet rs = new RecordSet(response);

        int rowCount = rs.getRowCount();
        ArrayList<String> names = new ArrayList<>(rowCount);
        ArrayList<String> values = new ArrayList<>(rowCount);

        for (int i = 0; i < rowCount; i++) {
            String name = rs.getField(i, "name");
            String mac = rs.getField(i, "mac");
            String uid = rs.getField(i, "uid");

            if (name == null || name.isEmpty() ||
                    mac == null || mac.isEmpty()) {
                continue;
            }

            // Builds the stored value from the MAC and optional uid. For example, mac "AA:BB" with
            // uid "X1" gives "BT:AA:BB,X1", and an empty uid gives "BT:AA:BB".
            String value = "BT:" + mac;

            if (uid != null && !uid.isEmpty()) {
                value += "," + uid;
            }

            names.add(name);
            values.add(value);
        }

        PrefsFragment prefs = (PrefsFragment)
                getFragmentManager().findFragmentById(R.id.prefs_content);

        prefs.setDeviceIdentifierOptions(names, values);
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing so the caller receives the exported map.
        saveAndExportSettings();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Import runs before the layout is set, so the settings screen is built after the INI
        // values are written.
        importIniSettings();

        setContentView(R.layout.activity_prefs);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show an alert if we're starting the app for the first time.
        Intent intent = getIntent();
        boolean initialLaunch = intent.getBooleanExtra("initialLaunch", false);
        if (initialLaunch) {
            Toast.makeText(this, "Please ensure that all settings are correct.", Toast.LENGTH_SHORT).show();
        }

        client.initialize();
        client.loadDevices();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item saves, finishes this screen and starts MainActivity.
        saveAndExportSettings();
        finish();

        Intent goToMainActivityIntent = new Intent();
        goToMainActivityIntent.setClass(getApplicationContext(), MainActivity.class);
        startActivity(goToMainActivityIntent);

        return super.onOptionsItemSelected(item);
    }
}
