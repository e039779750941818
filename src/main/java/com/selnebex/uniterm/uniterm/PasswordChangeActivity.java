/*
 * Changes the user's password on the server and, on success, replaces the stored encrypted
 * password. submitPasswordChange checks that the new and confirmation fields match. It then sends
 * an "admin"/"chngpwd" request with the stored username, the current password typed here and the
 * new one. onDiagnosticResponse stores the new password and returns RESULT_OK on an AUTH code. On
 * any other reply it shows the server's verbiage and re-enables submit. CredentialsActivity and
 * PaymentInformationActivity both start it with request code 10.
 */
package com.selnebex.uniterm.uniterm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selnebex.reactlibrary.KeystoreWrapper;
import com.selnebex.uniterm.R;

import java.util.HashMap;

public class PasswordChangeActivity extends BaseActivity implements
        vendor.lib.client.core.listeners.DiagnosticListener {
    private Button submitButton;
    private View loadingSpinner;

    /**
     * Reads the new-password field at reply time, not at submit time. Only "password" is replaced,
     * so the stored username stays as it was.
     */
    private void savePassword() {
        String pw = getFieldText(R.id.password_change_new_password);
        KeystoreWrapper encryptor = new KeystoreWrapper(this);
        pw = encryptor.encryptString(pw);

        // Save the password to shared prefs.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("password", pw);
        editor.apply();
    }

    @Override
    public void onDiagnosticResponse(HashMap<String, String> response) {
        loadingSpinner.setVisibility(View.GONE);
        if (response.containsKey("code") && response.get("code").equals("AUTH")) {
            // Save the new password.
            savePassword();
            setResult(RESULT_OK, getIntent());
            finish();
        } else {
            // Fallback text used when the reply carries no verbiage.
            String message = "Failulre";
            if (response.containsKey("verbiage")) {
                message = response.get("verbiage");
            }
            Toast.makeText(this, "Unable to save password: " + message, Toast.LENGTH_LONG).show();
            submitButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_password_change);
        setTitle("Change Your Password");

        loadingSpinner = findViewById(R.id.password_change_loading_spinner);
        submitButton = findViewById(R.id.password_change_submit);
    }

    /**
     * The button is disabled and the spinner shown before the match check, so the mismatch branch
     * has to undo both before returning.
     */
    public void submitPasswordChange(View view) {
        submitButton.setEnabled(false);
        loadingSpinner.setVisibility(View.VISIBLE);

        String newPass = getFieldText(R.id.password_change_new_password);
        String confirmPass = getFieldText(R.id.password_change_confirm_password);

        HashMap<String, String> request = new HashMap<>();
        HashMap<String, String> credentials = getCredentials();
        if (!newPass.equals(confirmPass)) {
            Toast.makeText(this, "New password and confirmation do not match", Toast.LENGTH_SHORT).show();
            submitButton.setEnabled(true);
            loadingSpinner.setVisibility(View.GONE);
            return;
        }

        // The username comes from the stored credentials, while the current password is the one
        // typed on this screen, not the stored one.
        request.put("username", credentials.get("username"));
        request.put("password", getFieldText(R.id.password_change_current_password));
        request.put("action", "admin");
        request.put("admin", "chngpwd");
        request.put("pwd", newPass);

        client.send(request);
    }
}
