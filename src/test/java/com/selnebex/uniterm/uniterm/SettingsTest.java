/*
 * Robolectric checks of the settings screen, run against the main screen that opens it. The first
 * test starts with stored login but no device keys, with a server host put into the native config
 * and one bonded Bluetooth device. It then walks the settings: the host and device lists are
 * filled in, the connection type is switched to IP and an address is typed, credentials are
 * cleared, and going back triggers a reload that writes the values to uniterm.ini. The other tests
 * check the host shown on a fresh install, and that the menu opens settings and Up returns the
 * device settings. Shared preferences are set through the Terminal helpers.
 */
package com.selnebex.uniterm.uniterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selnebex.ini.IniParser;
import com.selnebex.uniterm.R;
import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Clicks the preference's row in the settings list, as a tap would. */
    private static void tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) list.performItemClick(null, i, i);
        }
        // Click handlers and dialogs post to the main looper, so it is idled before the caller
        // looks at their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartImportsListsAndReloads() throws Exception {
        Terminal.setUp(Terminal.USER, Terminal.PASSWORD);
        Context context = Terminal.context();
        // With the device keys gone but the login kept, the main screen still opens settings and
        // shows the checking toast asserted below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("device/connection_type")
                .remove("device/identifier").remove("device/type").commit();
        UnitermNativeBridge.initialize(context);
        // This host is set in the native config before the activity starts. The assertion on the
        // host preference below shows that settings take their values from that config.
        UnitermNativeBridge.modifyconfig(new HashMap<>(Map.of("payment_server/host", "live.payments.example")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice pinpad = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(pinpad).setName("Counter, PP-100");
        // One bonded device. It is expected below as identifier "BT:" plus its address, listed
        // under its Bluetooth name.
        shadowOf(adapter).setBondedDevices(Set.of(pinpad));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrefsActivity prefs = Terminal.next(main, PrefsActivity.class);
        assertEquals("Please ensure that all settings are correct.", ShadowToast.getTextOfLatestToast());
        PrefsFragment fragment = (PrefsFragment) prefs.getFragmentManager().findFragmentById(R.id.prefs_content);
        assertEquals("live.payments.example", ((EditTextPreference) fragment.findPreference("payment_server/host")).getText());

        ListPreference type = (ListPreference) fragment.findPreference("device/type");
        ListPreference identifier = (ListPreference) fragment.findPreference("device/identifier");
        // The type and device lists fill in later, so this waits, running the looper, until both
        // have entries.
        Terminal.waitFor(() -> type.getEntryValues().length > 0 && identifier.getEntryValues().length > 0);
        assertEquals(List.of("bt_pinpad", "bt_mobile"), Arrays.asList(type.getEntryValues()));
        assertEquals(List.of("BT:00:11:22:33:44:66"), Arrays.asList(identifier.getEntryValues()));
        assertEquals(List.of("Counter, PP-100"), Arrays.asList(identifier.getEntries()));
        assertEquals("bt_pinpad", type.getValue());
        EditTextPreference address = (EditTextPreference) fragment.findPreference("device/address");
        // Under the stored Bluetooth connection type, the device picker is on and the free-form
        // address is off.
        assertTrue(identifier.isEnabled());
        assertFalse(address.isEnabled());

        tap(fragment, "device/connection_type");
        // The second choice in the connection-type list is the one the ini file later records as
        // "IP".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(address.isEnabled());
        assertFalse(identifier.isEnabled());
        tap(fragment, "device/address");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text goes into the dialog's edit box first, because only the positive button commits
        // it to the preference.
        address.getEditText().setText("127.0.0.1:2000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(fragment, "selnebex/clear_credentials");
        prefs.onBackPressed();
        // After clearing credentials, the result's "kvs" map carries no username key.
        assertFalse(((HashMap<?, ?>) shadowOf(prefs).getResultIntent().getSerializableExtra("kvs")).containsKey("username"));

        assertFalse(main.hasSavedCredentials());
        // This delivers the settings result to the main screen, which adds a fragment tagged
        // "reload". Pending transactions are run so it can be found, and the test then waits for
        // it to go before reading the ini file.
        Terminal.returnResult(prefs, main);
        main.getFragmentManager().executePendingTransactions();
        assertNotNull(main.getFragmentManager().findFragmentByTag("reload"));
        Terminal.waitFor(() -> main.getFragmentManager().findFragmentByTag("reload") == null);
        IniParser config = new IniParser(new File(context.getFilesDir(), "uniterm/uniterm.ini").toString());
        assertEquals("IP", config.get("device/connection_type"));
        assertEquals("127.0.0.1:2000", config.get("device/address"));
    }

    @Test
    public void freshInstallShowsConfiguredServer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrefsFragment fragment = (PrefsFragment) Terminal.next(main, PrefsActivity.class).getFragmentManager()
                .findFragmentById(R.id.prefs_content);
        assertEquals("test.payments.example", ((EditTextPreference) fragment.findPreference("payment_server/host")).getText());
    }

    @Test
    public void menuOpensSettingsAndUpSaves() {
        Terminal.setUp(Terminal.USER, Terminal.PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        PrefsActivity prefs = Terminal.next(main, PrefsActivity.class);
        // The default is true, so a missing extra fails as well as a true one.
        assertFalse(prefs.getIntent().getBooleanExtra("initialLaunch", true));

        // Up finishes settings and still hands back "kvs". Its device type is the one
        // Terminal.setUp stored.
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertTrue(prefs.isFinishing());
        HashMap<String, String> kvs = (HashMap<String, String>) shadowOf(prefs).getResultIntent().getSerializableExtra("kvs");
        assertEquals("bt_pinpad", kvs.get("device/type"));
    }
}
