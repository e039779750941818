/*
 * Collects payment details, sends the transaction and routes the reply to a signature or receipt
 * screen. onCreate builds the form from the "action" and optional "existingPaymentDetails" extras
 * and wires the spinners and text watchers. submitPaymentInformation either asks for credentials
 * or calls submitPayment. submitPayment builds the request, records its order fields in
 * requestFields and sends it through the card device or directly. Replies reach
 * handleTransactionResponse, which copies requestFields back into the response. onActivityResult
 * handles request codes 0, 2, 3 and 10, and requestFields is kept across recreation through the
 * saved instance state.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.selnebex.uniterm.R;

import java.util.Calendar;
import java.util.HashMap;

import vendor.lib.client.core.listeners.DiagnosticListener;

public class PaymentInformationActivity extends BaseActivity implements DiagnosticListener {
    /**
     * Order fields of the last submitted request, which are merged into the transaction response
     * so the signature and receipt screens receive them.
     */
    private HashMap<String, String> requestFields;
    /**
     * Set only when the intent carries "existingPaymentDetails"; submitPayment reads its "ttid"
     * for preauthcomplete, so that action depends on this extra.
     */
    private HashMap<String, String> existingPaymentDetails;
    private ProgressDialogFragment progressDialog;
    private String action;
    /**
     * Passed to StoredCardReportActivity; in submitPayment a value of 0 sends the stored value as
     * "token" and any other value sends it as "ttid".
     */
    int storedCardSource;
    /**
     * Chooses the submitPayment branch: 0 is the card device, 1 a stored card and 2 manual entry.
     * Any other value makes submitPayment return without sending.
     */
    int entryMethod;

    /**
     * Missing source keys are stored as null values, since HashMap accepts them. Tax is copied
     * only when present, so for returns handleTransactionResponse later puts a null "tax".
     */
    private void copyRequestFields(HashMap<String, String> source) {
        requestFields.put("ordernum", source.get("ordernum"));
        requestFields.put("custref", source.get("custref"));
        requestFields.put("action", source.get("action"));
        requestFields.put("amount", source.get("amount"));
        requestFields.put("laneid", source.get("laneid"));
        if (source.containsKey("tax")) {
            requestFields.put("tax", source.get("tax"));
        }
    }

    /**
     * Strips "$" and enables submit only when the amount parses to more than zero and the chosen
     * entry method has its required fields filled. For example, "$0.00" becomes 0.0 and disables
     * the button. "12.50" with entryMethod 0 enables it, while the same amount with entryMethod 2
     * and an empty expdate does not.
     */
    final void updateSubmitButton() {
        String amount = getFieldText(R.id.payment_information_amount).replace("$", "");

        Button submitButton = findViewById(R.id.payment_information_submit);
        submitButton.setEnabled(!amount.isEmpty() && !(Float.valueOf(amount) <= 0)
                && (entryMethod != 2 ||
                (getFieldText(R.id.payment_information_account).length() != 0
                        && getFieldText(R.id.payment_information_expdate).length() != 0))
                && (entryMethod != 1 || getFieldText(R.id.payment_information_stored_card_value).length() != 0));
    }

    private void setupTaxExemptListener() {
        Switch taxExemptSwitch = findViewById(R.id.payment_information_tax_exempt);
        taxExemptSwitch.setOnCheckedChangeListener(new TaxExemptListener(this));
    }

    /* Device Event Callbacks */

    @Override
    public void onDiagnosticProgress(HashMap<String, String> message) {
        // Progress text is changed only while the dialog is showing and the message's u_errorcode
        // is SUCCESS; "Working..." is used when no verbiage is sent.
        if (progressDialog != null
                && progressDialog.isVisible()
                && message.containsKey("u_errorcode")
                && message.get("u_errorcode").equalsIgnoreCase("SUCCESS")) {
            String verbiage;
            if (message.containsKey("verbiage")) {
                verbiage = message.get("verbiage");
            } else {
                verbiage = "Working...";
            }

            progressDialog.setMessage(verbiage);
        }
    }


    /**
     * Finishes this activity right after starting the receipt, so back from the receipt does not
     * return to this form.
     */
    public void startReceiptActivity(HashMap<String, String> transactionResponse, boolean signatureCaptureFailed) {
        Intent intent = new Intent(this, ReceiptActivity.class);
        intent.putExtra("isOriginalReceipt", true);
        intent.putExtra("transactionDetails", transactionResponse);
        intent.putExtra("sigCaptureFailed", signatureCaptureFailed);
        startActivity(intent);
        this.finish();
    }

    /**
     * Success and plain response callbacks share one handler.
     */
    @Override
    public void onDiagnosticSuccess(HashMap<String, String> message) {
        handleTransactionResponse(message);
    }

    @Override
    public void onDiagnosticResponse(HashMap<String, String> message) {
        handleTransactionResponse(message);
    }

    @Override
    public void onDiagnosticCancel(HashMap<String, String> message) {
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.setMessage("Canceling...");
        }
    }

    /**
     * Dismisses the progress dialog only if it was added, then copies the six order fields from
     * requestFields over the response, replacing any server values under the same keys. A
     * u_need_signature of "yes" goes to SignatureActivity under code 3; otherwise the receipt
     * opens directly with the capture-failed flag off.
     */
    public void handleTransactionResponse(HashMap<String, String> response) {
        Button submitButton = findViewById(R.id.payment_information_submit);
        String err = response.get("u_errorcode");
        String verbiage;

        if (progressDialog.isAdded()) {
            progressDialog.dismiss();
        }

        // SELNEBEX_ERROR takes the same path as SUCCESS, so it also leads to a signature or receipt
        // screen.
        if (err.equalsIgnoreCase("SUCCESS") || err.equalsIgnoreCase("SELNEBEX_ERROR")) {
            response.put("ordernum", requestFields.get("ordernum"));
            response.put("custref", requestFields.get("custref"));
            response.put("action", requestFields.get("action"));
            response.put("amount", requestFields.get("amount"));
            response.put("laneid", requestFields.get("laneid"));
            response.put("tax", requestFields.get("tax"));

            if (response.containsKey("u_need_signature") && response.get("u_need_signature").equals("yes")) {
                Intent intent = new Intent(this, SignatureActivity.class);
                intent.putExtra("transactionResponse", response);
                startActivityForResult(intent, 3);
            } else {
                startReceiptActivity(response, false);
            }
        } else {
            // Check if we need to change our password.
            verbiage = response.get("verbiage");
            // The submit button stays disabled while the password change runs. onActivityResult
            // resubmits on RESULT_OK under code 10 and re-enables the button otherwise.
            if (verbiage.contains("CHANGE PASSWORD NOW")) {
                startActivityForResult(new Intent(this, PasswordChangeActivity.class), 10);
            } else {
                // Show error message.
                Toast.makeText(this, "Unable to complete transaction: " + response.get("verbiage"), Toast.LENGTH_LONG)
                        .show();
                submitButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 0 and 10 resubmit the payment. Code 2 fills the stored card value. Code 3 always
        // shows the receipt, flagged when the signature capture did not return RESULT_OK. A
        // cancelled password change lets the user submit again.
        if ((requestCode == 0 || requestCode == 10) && resultCode == RESULT_OK) {
            // Re-send with new credentials.
            submitPayment();
        } else if (requestCode == 2 && resultCode == RESULT_OK && data.hasExtra("storedCardValue")) {
            setFieldText(R.id.payment_information_stored_card_value,
                    data.getStringExtra("storedCardValue"));
            updateSubmitButton();
        } else if (requestCode == 3) {
            boolean captureFailed = resultCode != RESULT_OK;
            // The receipt is built from the response that SignatureActivity returns in
            // "transactionResponse", not from the one sent to it, so that extra is expected on
            // both success and failure.
            HashMap<String, String> response = (HashMap<String, String>) data.getSerializableExtra("transactionResponse");
            startReceiptActivity(response, captureFailed);
        } else if (requestCode == 10) {
            findViewById(R.id.payment_information_submit).setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        Intent intent = getIntent();
        super.onCreate(b);

        // The title uses the raw extra, while action is normalised at the next steps. For example,
        // "Pre Auth Complete" shows as typed but becomes "preauthcomplete", and a missing extra
        // gives the string resource as title and "sale" as action.
        String title = intent.getStringExtra("action");
        if (title == null) {
            title = getString(R.string.activity_title_payment_information);
        }

        setTitle(title);

        // Look for action if we have it.
        action = intent.getStringExtra("action");
        if (action == null) {
            action = "sale";
        }

        action = action.toLowerCase().replace(" ", "");

        setContentView(R.layout.activity_payment_information);

        progressDialog = new ProgressDialogFragment();
        requestFields = new HashMap<>();

        // Set up pre-existing payment details where applicable.
        if (intent.hasExtra("existingPaymentDetails")) {
            // These prefilled values include ordernum, which is overwritten further down by the
            // timestamp.
            existingPaymentDetails = (HashMap<String, String>) intent.getSerializableExtra("existingPaymentDetails");

            // Set values based on existing info
            setFieldText(R.id.payment_information_amount, existingPaymentDetails.get("amount"));
            setFieldText(R.id.payment_information_tax, existingPaymentDetails.get("tax"));
            setFieldText(R.id.payment_information_ordernum, existingPaymentDetails.get("ordernum"));
            setFieldText(R.id.payment_information_custref, existingPaymentDetails.get("custref"));
            setFieldText(R.id.payment_information_comments, existingPaymentDetails.get("comments"));
        }

        Spinner cardEntryMethodSpinner = findViewById(R.id.payment_information_entry_method);
        LinearLayout storedCardFields = findViewById(R.id.payment_information_stored_card_fields);
        LinearLayout manualCardFields = findViewById(R.id.payment_information_manual_card_fields);

        // For preauthcomplete the spinners get no adapters or listeners, so entryMethod keeps its
        // default; submitPayment takes the ttid from existingPaymentDetails instead.
        if (action.equalsIgnoreCase("preauthcomplete")) {
            // Don't show the card entry UI if we're doing a preauthcomplete.
            findViewById(R.id.payment_information_card_entry_method_label).setVisibility(View.GONE);
            cardEntryMethodSpinner.setVisibility(View.GONE);
            storedCardFields.setVisibility(View.GONE);
            manualCardFields.setVisibility(View.GONE);
        } else {
            ArrayAdapter<CharSequence> entryMethodAdapter = ArrayAdapter.createFromResource(this,
                    R.array.card_entry_methods, android.R.layout.simple_spinner_item);
            entryMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cardEntryMethodSpinner.setAdapter(entryMethodAdapter);

            Spinner storedCardSourceSpinner = findViewById(R.id.payment_information_stored_card_source);
            ArrayAdapter<CharSequence> storedCardSourceAdapter = ArrayAdapter.createFromResource(this,
                    R.array.stored_card_sources, android.R.layout.simple_spinner_item);
            storedCardSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            storedCardSourceSpinner.setAdapter(storedCardSourceAdapter);

            EntryMethodListener entryMethodListener =
                    new EntryMethodListener(this, storedCardFields, manualCardFields);
            cardEntryMethodSpinner.setOnItemSelectedListener(entryMethodListener);

            StoredCardSourceListener sourceListener = new StoredCardSourceListener(this);
            storedCardSourceSpinner.setOnItemSelectedListener(sourceListener);

            // Returns cannot set tax here, and submitPayment also leaves "tax" out of the request
            // for them.
            if (action.equalsIgnoreCase("return")) {
                disableField(R.id.payment_information_tax);
                disableField(R.id.payment_information_tax_exempt);
            }
        }

        setupTaxExemptListener();

        // The order number is the current time in whole seconds, so 1,234,567 ms becomes 1234. Two
        // submissions within the same second share a number.
        long ordernum = Calendar.getInstance().getTimeInMillis() / 1000;
        setFieldText(R.id.payment_information_ordernum, String.valueOf(ordernum));

        EditText amountField = findViewById(R.id.payment_information_amount);

        EditText cardNumField = findViewById(R.id.payment_information_account);
        EditText expDateField = findViewById(R.id.payment_information_expdate);
        // One watcher instance, given this activity, serves the amount, account and expiry fields.
        PaymentTextWatcher textWatcher = new PaymentTextWatcher(this);
        amountField.addTextChangedListener(textWatcher);
        cardNumField.addTextChangedListener(textWatcher);
        expDateField.addTextChangedListener(textWatcher);

        cardNumField.setOnFocusChangeListener(new AmountFocusListener(this));

        amountField.requestFocus();

        // Computes the initial button state after any prefilled amount is in place.
        updateSubmitButton();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is present only if requestFields was non-empty when the state was saved;
        // otherwise the map created in onCreate stays.
        if (savedInstanceState.containsKey("requestFieldsForResponse")) {
            requestFields = (HashMap<String, String>) savedInstanceState.getSerializable("requestFieldsForResponse");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only after a submit has filled requestFields, which is why the
        // restore step checks for it.
        if (requestFields != null && !requestFields.isEmpty()) {
            outState.putSerializable("requestFieldsForResponse", this.requestFields);
        }
    }

    /**
     * Request code 2 brings back "storedCardValue", which onActivityResult puts into the stored
     * card field before re-checking the submit button.
     */
    public void openStoredCardList(View view) {
        Intent intent = new Intent(this, StoredCardReportActivity.class);
        intent.putExtra("storedCardType", storedCardSource);
        startActivityForResult(intent, 2);
    }

    /**
     * The button is disabled and the progress dialog shown before anything is sent.
     * handleTransactionResponse dismisses the dialog, and only its error branch re-enables the
     * button.
     */
    public void submitPayment() {
        Button submitButton = findViewById(R.id.payment_information_submit);
        Switch taxExempt = findViewById(R.id.payment_information_tax_exempt);

        submitButton.setEnabled(false);
        progressDialog.show(getFragmentManager(), "progress");

        // Gather all of the info first, then determine where data
        // can be retrieved from based on the desired card entry
        // method. This way we only set data that is relevant
        // to the action being performed.
        HashMap<String, String> request = createRequestFields();
        request.put("action", action);
        request.put("amount", getFieldText(R.id.payment_information_amount).replace("$", ""));
        request.put("ordernum", getFieldText(R.id.payment_information_ordernum));
        request.put("custref", getFieldText(R.id.payment_information_custref));
        request.put("comments", getFieldText(R.id.payment_information_comments));
        if (!action.equalsIgnoreCase("return")) {
            request.put("tax", (taxExempt.isChecked()
                    ? "NT" : getFieldText(R.id.payment_information_tax).replace("$", "")));
        }

        // Copied before any card-specific values are added, so requestFields holds only order
        // fields, never account, expiry or cv data.
        this.copyRequestFields(request);

        String fieldValue;
        String fieldName = "ttid";

        // A case-sensitive equals is enough here because action was lower-cased in onCreate.
        if (action.equals("preauthcomplete")) {
            fieldValue = existingPaymentDetails.get("ttid");
        } else {
            switch (entryMethod) {
                case 0: // Card device
                    HashMap<String, String> deviceInfo = this.getDeviceSettings();
                    request.put("u_device", deviceInfo.get("deviceIdentifier"));
                    request.put("u_devicetype", deviceInfo.get("deviceType"));
                    // Device entry sends the request itself and returns, skipping the shared put
                    // and send at the end.
                    client.sendWithDevice(request, true);
                    return;
                case 1: // Stored card
                    // Both branches read the same field; only the key it is sent under differs.
                    if (storedCardSource == 0) {
                        // Token
                        fieldValue = getFieldText(R.id.payment_information_stored_card_value);
                        fieldName = "token";
                    } else {
                        // Sent as ttid
                        fieldValue = getFieldText(R.id.payment_information_stored_card_value);
                    }
                    break;
                case 2: // Manual entry
                    request.put("account", getFieldText(R.id.payment_information_account));
                    request.put("expdate", getFieldText(R.id.payment_information_expdate));
                    request.put("cardholdername", getFieldText(R.id.payment_information_cardholdername));
                    request.put("street", getFieldText(R.id.payment_information_street));
                    request.put("zip", getFieldText(R.id.payment_information_zip));

                    fieldValue = getFieldText(R.id.payment_information_cv);
                    // The cv value is sent through the shared put below rather than here.
                    fieldName = "cv";
                    break;
                // Any entryMethod other than 0, 1 or 2 returns without sending a request.
                default:
                    return;
            }
        }

        request.put(fieldName, fieldValue);
        client.send(request);
    }

    /* When the submit button is clicked, send the transaction
     * if the form is valid, otherwise show an error.
     */
    public void submitPaymentInformation(View view) {
        // Invalid forms stop here. With no saved credentials, requestCredentials is called instead
        // of sending; a RESULT_OK under code 0 in onActivityResult later calls submitPayment.
        if (!isFormValid()) {
            showError(null);
        } else if (!hasSavedCredentials()) {
            requestCredentials(action);
        } else {
            submitPayment();
        }
    }
}
