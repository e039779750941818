/*
 * Drives the credentials prompt that guards a Diagnostics action when no login is stored. Setup
 * starts the app with no credentials, opens the third tab and presses Device info, so every test
 * begins with a CredentialsActivity pending. One test checks that a rejected login saves nothing,
 * and that a later accepted login is encrypted into default preferences before the action's reply
 * opens. The other walks an expired user through a forced password change, including a cancelled
 * attempt and a mismatched one, before the action runs.
 */
package com.selnebex.uniterm.uniterm;

import static com.selnebex.uniterm.uniterm.Terminal.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.selnebex.reactlibrary.KeystoreWrapper;
import com.selnebex.uniterm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    private MainActivity main;

    /** Device info on the Diagnostics tab, with no login stored, asks for credentials. */
    @Before
    public void start() {
        // Passing nulls leaves no login available, which is why the Device info click below leads
        // to the credentials screen rather than straight to a reply.
        Terminal.setUp(null, null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        waitFor(() -> main.findViewById(R.id.button_device_info) != null);
        click(main, R.id.button_device_info);
    }

    /**
     * Reads the preference as stored, which is ciphertext, and decrypts it with the Keystore
     * wrapper so the asserts compare plain values; a missing key hands null to decryptString.
     */
    private String stored(String key) {
        return new KeystoreWrapper(context()).decryptString(PreferenceManager.getDefaultSharedPreferences(context()).getString(key, null));
    }

    private static void submit(CredentialsActivity credentials, String user, String password) {
        type(credentials, R.id.credentials_username, user);
        type(credentials, R.id.credentials_password, password);
        click(credentials, R.id.credentials_submit);
    }

    @Test
    public void rejectedThenAcceptedCredentialsAreStoredAndActionRuns() {
        CredentialsActivity credentials = next(main, CredentialsActivity.class);
        submit(credentials, USER, "wrong");
        // Waiting until the submit button is enabled again orders the toast and preference checks
        // after the rejected attempt has been answered.
        waitFor(() -> credentials.findViewById(R.id.credentials_submit).isEnabled());
        assertEquals("Invalid credentials", ShadowToast.getTextOfLatestToast());
        assertFalse(main.hasSavedCredentials());

        submit(credentials, USER, PASSWORD);
        // The saved login only exists, and the pending device info request only continues, after
        // the credentials screen's result reaches MainActivity.
        returnResult(credentials, main);
        assertEquals(USER, stored("username"));
        assertEquals(PASSWORD, stored("password"));

        ReportDetailsActivity details = next(main, ReportDetailsActivity.class);
        assertTrue(details.getIntent().getSerializableExtra("rowData").toString().contains("Device ready"));
    }

    @Test
    public void expiredPasswordIsChangedOnTheWay() {
        expireUser();
        CredentialsActivity credentials = next(main, CredentialsActivity.class);
        submit(credentials, EXPIRED_USER, EXPIRED_PASSWORD);

        PasswordChangeActivity change = next(credentials, PasswordChangeActivity.class);
        // Backing out of the change screen returns to the credentials screen with submit enabled,
        // and submitting again reopens the change screen.
        change.onBackPressed();
        returnResult(change, credentials);
        assertTrue(credentials.findViewById(R.id.credentials_submit).isEnabled());
        click(credentials, R.id.credentials_submit);
        change = next(credentials, PasswordChangeActivity.class);
        type(change, R.id.password_change_current_password, EXPIRED_PASSWORD);
        type(change, R.id.password_change_new_password, "Renewed7!");
        type(change, R.id.password_change_confirm_password, "Renewed8!");
        click(change, R.id.password_change_submit);
        assertEquals("New password and confirmation do not match", ShadowToast.getTextOfLatestToast());
        assertTrue(change.findViewById(R.id.password_change_submit).isEnabled());

        // Had the first change been sent, this one would fail on the current password.
        type(change, R.id.password_change_confirm_password, "Renewed7!");
        click(change, R.id.password_change_submit);
        returnResult(change, credentials);
        // The new password, not the expired one, is what ends up stored, under the expired user's
        // name.
        assertEquals("Renewed7!", stored("password"));
        assertEquals(EXPIRED_USER, stored("username"));

        returnResult(credentials, main);
        next(main, ReportDetailsActivity.class);
    }
}
