/*
 * Checks a username and password with the server and stores them encrypted once they are accepted.
 * submitCredentials sends a "chkpwd" request through the inherited client, and
 * onDiagnosticResponse handles the reply. An accepted reply saves the values and returns
 * RESULT_OK. A reply with pass_expire_secs of 0 saves them and then opens PasswordChangeActivity
 * under request code 10, whose outcome arrives in onActivityResult. The submit button stays
 * disabled from sending until a rejection or a cancelled change turns it back on.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selnebex.reactlibrary.KeystoreWrapper;
import com.selnebex.uniterm.R;

import java.util.HashMap;

public class CredentialsActivity extends BaseActivity implements vendor.lib.client.core.listeners.DiagnosticListener {
    private Button submitButton;
    private View loadingSpinner;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 10 is the password change started from onDiagnosticResponse. After a successful
        // change, this screen reports success to its caller as if the credentials had been
        // accepted. A cancelled change lets the user submit again.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, getIntent());
            finish();
        } else if (requestCode == 10) {
            submitButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_credentials);
        setTitle("Enter Your Credentials");

        loadingSpinner = findViewById(R.id.credentials_loading_spinner);
        submitButton = findViewById(R.id.credentials_submit);
    }

    /**
     * Reads both text fields again when called, so it stores whatever they hold at reply time.
     * Each value goes through KeystoreWrapper before being written under "username" and
     * "password", and apply() commits the edit asynchronously.
     */
    public void saveCredentials() {
        KeystoreWrapper encryptor = new KeystoreWrapper(this);
        String username = encryptor.encryptString(getFieldText(R.id.credentials_username));
        String password = encryptor.encryptString(getFieldText(R.id.credentials_password));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.apply();
    }

    @Override
    public void onDiagnosticResponse(HashMap<String, String> response) {
        loadingSpinner.setVisibility(View.GONE);
        // This check runs before the "code" check, so an expired password wins even when the code
        // is AUTH. Integer.valueOf throws NumberFormatException if the value is not a whole
        // number.
        if (response.containsKey("pass_expire_secs")
                && Integer.valueOf(response.get("pass_expire_secs")) == 0) {
            // Change password now.
            saveCredentials();
            startActivityForResult(new Intent(this, PasswordChangeActivity.class), 10);
            return;
        }

        if (response.containsKey("code") && response.get("code").equals("AUTH")) {
            // Credentials were accepted.
            saveCredentials();
            setResult(RESULT_OK, getIntent());
            finish();
        } else {
            Toast.makeText(this, "Invalid credentials", Toast.LENGTH_SHORT).show();
            submitButton.setEnabled(true);
        }
    }

    /**
     * The request carries the typed plain-text values; only the copies saved by saveCredentials
     * are encrypted. The button and spinner are restored only by a reply or by onActivityResult.
     */
    public void submitCredentials(View view) {
        submitButton.setEnabled(false);
        loadingSpinner.setVisibility(View.VISIBLE);

        HashMap<String, String> request = new HashMap<>();
        request.put("username", getFieldText(R.id.credentials_username));
        request.put("password", getFieldText(R.id.credentials_password));
        request.put("action", "chkpwd");

        client.send(request);
    }
}
