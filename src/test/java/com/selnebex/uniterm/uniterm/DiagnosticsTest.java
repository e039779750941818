/*
 * Exercises the Diagnostics tab's buttons end to end through Robolectric. diagnosticsTab builds
 * MainActivity, selects tab index 2 and waits for its buttons. reply collects the key/value rows
 * the resulting report screen lists, and on the way asserts that no progress fragment or dialog is
 * left showing. The tests cover each device action's reply, a credentials prompt before a reboot,
 * how the device address comes from preferences, exporting logs as a zipped attachment, and
 * keeping the tab strip and pager in step.
 */
package com.selnebex.uniterm.uniterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selnebex.uniterm.R;

import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * The wait for the device info button keeps callers from clicking before the page's views
     * exist.
     */
    private static MainActivity diagnosticsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        Terminal.waitFor(() -> main.findViewById(R.id.button_device_info) != null);
        return main;
    }

    /** Clicks a diagnostics button and returns the reply the "Diagnostic Response" screen lists. */
    private static HashMap<String, String> reply(MainActivity main, int button) {
        // A button of 0 skips the click, for callers whose action was already started elsewhere,
        // such as a reboot resumed after logging in.
        if (button != 0) Terminal.click(main, button);
        ReportDetailsActivity details = Terminal.next(main, ReportDetailsActivity.class);
        assertEquals("Diagnostic Response", details.getTitle());
        // The checks below pin that the reply screen carries no reportAction extra, and that the
        // progress fragment and the latest dialog are gone once the screen is open.
        assertNull(details.getIntent().getStringExtra("reportAction"));
        assertNull(main.getFragmentManager().findFragmentByTag("progress"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ListView list = details.findViewById(R.id.report_details_list_view);
        HashMap<String, String> shown = new HashMap<>();
        // Each list item is a map with a key entry and a value entry; they are flattened into one
        // map, so a repeated key keeps only its last value.
        for (int i = 0; i < list.getCount(); i++) {
            HashMap<String, String> row = (HashMap<String, String>) list.getItemAtPosition(i);
            shown.put(row.get("key"), row.get("value"));
        }
        return shown;
    }

    @Test
    public void deviceActionsShowTheirReply() {
        Terminal.setUp(Terminal.USER, Terminal.PASSWORD);
        MainActivity main = diagnosticsTab();

        assertEquals("Device ready", reply(main, R.id.button_device_info).get("verbiage"));
        assertEquals("Device rebooted", reply(main, R.id.button_device_reboot).get("verbiage"));
        // Full and forced loads differ in the u_badlanesok field of their replies: no for full,
        // yes for forced.
        assertEquals("no", reply(main, R.id.button_full_device_load).get("u_badlanesok"));
        assertEquals("yes", reply(main, R.id.button_forced_device_load).get("u_badlanesok"));
        assertEquals("2.4.1", reply(main, R.id.button_device_version).get("version"));
    }

    @Test
    public void deviceRebootAsksForCredentialsFirst() {
        Terminal.setUp(null, null);
        MainActivity main = diagnosticsTab();
        Terminal.click(main, R.id.button_device_reboot);

        CredentialsActivity credentials = Terminal.next(main, CredentialsActivity.class);
        Terminal.type(credentials, R.id.credentials_username, Terminal.USER);
        Terminal.type(credentials, R.id.credentials_password, Terminal.PASSWORD);
        Terminal.click(credentials, R.id.credentials_submit);
        // Returning the credentials result resumes the pending reboot, which is why reply is
        // called with 0 instead of clicking again.
        Terminal.returnResult(credentials, main);

        assertEquals("Device rebooted", reply(main, 0).get("verbiage"));
    }

    @Test
    public void deviceComesFromConnectionType() {
        Terminal.setUp(Terminal.USER, Terminal.PASSWORD);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Terminal.context());
        // commit writes synchronously, so the connection type and address are in place before
        // MainActivity is built and reads them; the address then shows up as u_device.
        prefs.edit().putString("device/connection_type", "IP").putString("device/address", "127.0.0.1:2000").commit();
        MainActivity main = diagnosticsTab();
        assertEquals("127.0.0.1:2000", reply(main, R.id.button_device_info).get("u_device"));

        // With the address removed but the connection type still IP, the load action answers with
        // a configuration error in place of a device reply.
        prefs.edit().remove("device/address").commit();
        assertEquals("No card device configured", reply(main, R.id.button_full_device_load).get("verbiage"));
    }

    @Test
    public void exportLogsOffersZip() throws Exception {
        Terminal.setUp(Terminal.USER, Terminal.PASSWORD);
        MainActivity main = diagnosticsTab();
        Terminal.click(main, R.id.button_export_logs);
        // Before any action has run, export finds nothing to bundle and only shows a toast.
        assertEquals("No logs found.", ShadowToast.getTextOfLatestToast());

        // Running the version action first gives the log an entry, which the zip check at the end
        // looks for.
        assertEquals("2.4.1", reply(main, R.id.button_device_version).get("version"));
        ComponentName share = new ComponentName("org.example.mail", "org.example.mail.Send");
        // Registering an activity that accepts ACTION_SEND of message/rfc822 in the default
        // category gives the export an app to offer, so it starts a chooser.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(share, filter);
        Terminal.click(main, R.id.button_export_logs);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose EXTRA_STREAM is a content URI under the app's
        // FileProvider authority; opening it through the content resolver yields a zip whose first
        // entry is the log file.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selnebex.uniterm.fileprovider", uri.getAuthority());
        try (ZipInputStream zip = new ZipInputStream(main.getContentResolver().openInputStream(uri))) {
            assertEquals("uniterm.log", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes()).contains("u_action=deviceversion -> SUCCESS"));
        }
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        Terminal.setUp(null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.pager);

        // Checked in both directions: selecting a tab moves the pager, and moving the pager
        // selects the tab.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, tabs.getSelectedTabPosition());
    }
}
