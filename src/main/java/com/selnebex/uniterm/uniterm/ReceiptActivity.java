/*
 * Renders a transaction receipt from a map of fields passed in the launching intent, then asks the
 * host for merchant details and shows the receipt only once they arrive in onResponse. The
 * isOriginalReceipt flag decides which field names and which timestamp format are read, so it must
 * be set before initFieldIds and showTransactionDetails run. Once merchant info is present, the
 * menu can email the receipt as a JPEG snapshot of the rendered layout, written to the app's
 * receipts folder and shared through a FileProvider. A background CleanupTask prunes old snapshots
 * on start, after the email chooser returns, and when sending fails.
 */
package com.selnebex.uniterm.uniterm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.content.FileProvider;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selnebex.uniterm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import vendor.lib.client.core.listeners.DiagnosticListener;

public class ReceiptActivity extends BaseActivity implements DiagnosticListener {
    private LinearLayout receiptContent;
    /**
     * Set from the isOriginalReceipt extra in onCreate; true when transactionDetails is a fresh
     * host reply rather than a saved report row.
     */
    public boolean originalReceipt = false;
    /**
     * Maps transaction-detail keys to the receipt views that show them; built by initFieldIds.
     */
    private HashMap<String, Integer> fieldIds;
    private HashMap<String, String> transactionDetails;
    /**
     * Null until the merchant-info reply arrives; the email menu item does nothing while it is
     * null.
     */
    private HashMap<String, String> merchantInfo;

    /**
     * Deletes snapshots in the receipts folder last modified more than 600 seconds ago, so a file
     * written for the current send is newer and survives.
     */
    private class CleanupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            File receiptDir = new File(getFilesDir(), "receipts");
            // listFiles returns null when the folder does not exist yet, which the null check
            // covers.
            File[] files = receiptDir.listFiles();
            if (files != null) {
                long now = new Date().getTime();
                long diff;
                for (File file : files) {
                    // Age in whole seconds: a file modified 700000 ms ago gives 700, which exceeds
                    // 600 and is deleted; 599999 ms gives 599 and the file is kept.
                    diff = (now - file.lastModified())/1000;
                    if (diff > 600) {
                        file.delete();
                    }
                }
            }
            return null;
        }
    }

    /**
     * A DENY code wins over partial approval; any other code, null included, gives APPROVED unless
     * partialPermitted is true.
     */
    private String approvalStatus(String code, boolean partialPermitted) {
        if (code != null && code.equals("DENY")) return "DECLINED";
        if (partialPermitted) return "TRANSACTION PARTIALLY APPROVED";
        return "APPROVED";
    }

    private void showMerchantInfo() {
        String merchName = merchantInfo.get("merch_name");
        String merchAddr1 = merchantInfo.get("merch_addr1");
        String merchAddr2 = merchantInfo.get("merch_addr2");
        String merchAddr3 = merchantInfo.get("merch_addr3");
        String merchPhone = merchantInfo.get("merch_phone");
        String merchEmail = merchantInfo.get("merch_email");
        String merchUrl = merchantInfo.get("merch_url");
        String merchId = merchantInfo.get("merch_id");

        setOptionalFieldText(R.id.receipt_name, merchName);
        // When both lines are present they are joined with a space, e.g. "12 Main St" and "Suite
        // 4" become "12 Main St Suite 4"; with no first line the view is hidden and merch_addr2 is
        // not shown anywhere.
        if (merchAddr1 != null && merchAddr2 != null) {
            merchAddr1 = String.format("%s %s", merchAddr1, merchAddr2);
            setFieldText(R.id.receipt_address_line_1, merchAddr1);
        } else if (merchAddr1 == null) {
            hideField(R.id.receipt_address_line_1);
        } else {
            setFieldText(R.id.receipt_address_line_1, merchAddr1);
        }
        setOptionalFieldText(R.id.receipt_address_line_2, merchAddr3);
        setOptionalFieldText(R.id.receipt_phone, merchPhone);
        setOptionalFieldText(R.id.receipt_email, merchEmail);
        setOptionalFieldText(R.id.receipt_website, merchUrl);
        setReceiptValue(R.id.receipt_merchid, merchId);
    }

    private void showTransactionDetails() {
        String timestamp     = transactionDetails.get("timestamp");
        String hostTimestamp = transactionDetails.get("rcpt_host_ts");
        String respCode      = transactionDetails.get("rcpt_resp_code");
        String issuerRespCode= transactionDetails.get("rcpt_issuer_resp_code");
        String custom        = transactionDetails.get("rcpt_custom");

        // Copies every mapped field into its view; a key absent from transactionDetails passes
        // null to setReceiptValue.
        for (String key : fieldIds.keySet()) {
            int viewId = fieldIds.get(key);
            setReceiptValue(viewId, transactionDetails.get(key));
        }

        // An authamount field marks a partial approval and is shown in place of amount; without it
        // the requested amount is shown and the status can only be APPROVED or DECLINED.
        String amount = transactionDetails.get("authamount");
        boolean partialApproved;
        if (amount == null) {
            amount = transactionDetails.get("amount");
            partialApproved = false;
        } else {
            partialApproved = true;
        }

        String approvalCode = transactionDetails.get("code");
        setReceiptValue(R.id.receipt_amount, amount);
        setReceiptValue(R.id.receipt_code, approvalStatus(approvalCode, partialApproved));

        try {
            SimpleDateFormat dateFormat;
            Date d;
            // Original receipts prefer the host time in MMddyyHHmmss form and fall back to epoch
            // seconds in timestamp; report rows carry a zoned yyyy-MM-dd HH:mm:ss Z string.
            if (originalReceipt) {
                dateFormat = new SimpleDateFormat("MMddyyHHmmss", Locale.US);
                if (hostTimestamp != null) {
                    d = dateFormat.parse(hostTimestamp);
                } else if (timestamp != null) {
                    // Seconds to milliseconds, computed as long to avoid int overflow
                    d = new Date(Long.parseLong(timestamp) * 1000L);
                } else {
                    // With neither timestamp the timestamp view is still set, with null.
                    d = null;
                }
            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                d = dateFormat.parse(timestamp);
            }

            String formattedDate = null;
            if (d != null) {
                // The parsing formatter is reused for output by swapping its pattern, so input and
                // output share the US locale and the same time zone.
                dateFormat.applyPattern("MM/dd/yy HH:mm:ss");
                formattedDate = dateFormat.format(d, new StringBuffer(), new FieldPosition(0)).toString();
            }
            setReceiptValue(R.id.receipt_timestamp, formattedDate);
        } catch (ParseException e) {}

        // Both codes are shown as one value, e.g. "00" and "51" give "00/51"; otherwise whichever
        // one is present is shown.
        if (respCode != null && issuerRespCode != null) {
            String formattedCode = String.format("%s/%s", respCode, issuerRespCode);
            setFieldText(R.id.receipt_resp_code, formattedCode);
        } else if (respCode != null) {
            setFieldText(R.id.receipt_resp_code, respCode);
        } else {
            setReceiptValue(R.id.receipt_resp_code, issuerRespCode);
        }
        
        // rcpt_custom holds comma-separated "key:value" pairs, e.g. "a:1,b:2" gives two rows, "a:"
        // on the left and "1" on the right; "c:" gives an empty value.
        if (custom != null && !custom.isEmpty()) {
            LinearLayout customFieldContainer = findViewById(R.id.receipt_custom_field_container);
            String[] fields = custom.split(",");
            // One params object is shared by every key and value view: zero width with weight 0.5
            // splits each row into two equal halves.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            for (int i = 0; i < fields.length; i++) {
                LinearLayout row = new LinearLayout(this);
                ReceiptTextView key = new ReceiptTextView(this);
                ReceiptTextView value = new ReceiptTextView(this);

                key.setLayoutParams(params);
                key.setGravity(Gravity.START);
                value.setLayoutParams(params);
                value.setGravity(Gravity.END);

                // A limit of -1 keeps trailing empty strings, which is what lets an entry with
                // nothing after the colon still yield a second element.
                String[] keyAndValue = fields[i].split(":", -1);
                key.setText(keyAndValue[0] + ":");
                value.setText(keyAndValue[1]);

                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.addView(key);
                row.addView(value);
                customFieldContainer.addView(row);
            }
        }
    }

    /**
     * Asks the host for the terminal's merchant parameters; the answer comes back through
     * onResponse, the only place merchantInfo is set.
     */
    private void requestMerchantInfo() {
        HashMap<String, String> requestParams = createRequestFields();
        requestParams.put("action", "admin");
        requestParams.put("admin", "merchinfo");
        requestParams.put("merchinfo", "termparams");
        client.sendRequest(requestParams);
    }

    /**
     * Snapshots the rendered receipt layout through its drawing cache, so what is mailed is what
     * is on screen, including the merchant details filled in by onResponse.
     */
    private void sendReceiptEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String merchName = merchantInfo.get("merch_name");
        File receiptDir  = new File(getFilesDir(), "receipts");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The empty default means no BCC extra is added unless the preference holds an address.
        String receiptBcc = prefs.getString("uniterm/receiptbcc", "");

        receiptContent.setDrawingCacheEnabled(true);
        // The white background colour is drawn under the cache so transparent areas come out white
        // in the JPEG.
        receiptContent.setDrawingCacheBackgroundColor(Color.WHITE);
        receiptContent.buildDrawingCache();
        Bitmap bitmap = receiptContent.getDrawingCache();

        try {
            FileOutputStream fileOut;
            if (!receiptDir.exists()) {
                receiptDir.mkdir();
            }
            // createTempFile adds a unique part to the name, so repeated sends do not overwrite
            // each other; these are the files CleanupTask later removes.
            File tempFile = File.createTempFile("receipt", ".jpg", receiptDir);
            fileOut = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
            fileOut.close();
            receiptContent.setDrawingCacheEnabled(false);

            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Receipt for your Purchase with ".concat(merchName));
            // The authority must match the app's declared FileProvider, whose configured paths
            // must cover the receipts folder.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.selnebex.uniterm.fileprovider", tempFile));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Please see attached receipt.");

            String[] bccRecipient = {
                receiptBcc
            };
            if (!bccRecipient[0].isEmpty())
                emailIntent.putExtra(Intent.EXTRA_BCC, bccRecipient);

            // Request code 2 is what onActivityResult checks to run cleanup once the chooser
            // returns.
            startActivityForResult(Intent.createChooser(emailIntent, "Send receipt email"), 2);
        } catch (IOException e) {
            Toast.makeText(this, "Unable to generate receipt attachment.", Toast.LENGTH_SHORT).show();
            // Cleanup the receipts dir
            new CleanupTask().execute();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No email clients found.", Toast.LENGTH_SHORT).show();
            // Cleanup the receipts dir
            new CleanupTask().execute();
        }
    }

    /**
     * Must run after originalReceipt is set: host replies and saved report rows name the same
     * facts differently, e.g. auth versus authnum for the authorisation number view.
     */
    private void initFieldIds() {
        fieldIds = new HashMap<>();
        fieldIds.put("account", R.id.receipt_account);
        fieldIds.put("laneid", R.id.receipt_laneid);
        fieldIds.put("rcpt_acct_type", R.id.receipt_accttype);
        fieldIds.put("ordernum", R.id.receipt_ordernum);
        fieldIds.put("custref", R.id.receipt_custref);
        fieldIds.put("ttid",    R.id.receipt_ttid);
        fieldIds.put("examount", R.id.receipt_examount);
        fieldIds.put("tax", R.id.receipt_tax);
        fieldIds.put("cashbackamount", R.id.receipt_cashbackamount);
        fieldIds.put("stan", R.id.receipt_stan);
        fieldIds.put("rcpt_emv_name", R.id.receipt_rcpt_emv_name);
        fieldIds.put("rcpt_emv_aid", R.id.receipt_rcpt_emv_aid);
        fieldIds.put("rcpt_emv_tvr", R.id.receipt_rcpt_emv_tvr);
        fieldIds.put("rcpt_emv_tsi", R.id.receipt_rcpt_emv_tsi);
        fieldIds.put("rcpt_emv_ac", R.id.receipt_rcpt_emv_ac);
        fieldIds.put("rcpt_emv_actype", R.id.receipt_rcpt_emv_actype);
        if (originalReceipt) {
            fieldIds.put("cardtype", R.id.receipt_cardtype);
            fieldIds.put("rcpt_entry_mode", R.id.receipt_entrymode);
            fieldIds.put("auth", R.id.receipt_authnum);
            fieldIds.put("batch", R.id.receipt_batchnum);
            // For original receipts the transaction type view shows the action field, which
            // ReportActionsActivity copies from its request into the reply.
            fieldIds.put("action", R.id.receipt_trantype);
        } else {
            fieldIds.put("card", R.id.receipt_cardtype);
            fieldIds.put("entrymode", R.id.receipt_entrymode);
            fieldIds.put("authnum", R.id.receipt_authnum);
            fieldIds.put("batnum", R.id.receipt_batchnum);
            fieldIds.put("type", R.id.receipt_trantype);
        }
    }

    @Override
    public void onResponse(HashMap<String, String> responseData) {
        // The whole reply map becomes merchantInfo; showMerchantInfo picks the merch_* keys out of
        // it.
        merchantInfo = responseData;
        showMerchantInfo();
        receiptContent.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs regardless of resultCode.
        if (requestCode == 2) {
            // Cleanup the receipts dir
            new CleanupTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        setTitle("Receipt");

        Intent intent = getIntent();
        if (intent.getBooleanExtra("sigCaptureFailed", false)) {
            Toast.makeText(this, "Unable to capture signature.", Toast.LENGTH_SHORT).show();
        }
        originalReceipt = intent.getBooleanExtra("isOriginalReceipt", false);

        initFieldIds();

        // Must be read before showTransactionDetails, which reads from it.
        transactionDetails = (HashMap<String, String>) intent.getSerializableExtra("transactionDetails");
        receiptContent = findViewById(R.id.receipt_content);
        // Hidden until onResponse has filled the merchant fields.
        receiptContent.setVisibility(View.GONE);
        showTransactionDetails();
        requestMerchantInfo();
        // Also prunes snapshots left by earlier visits to this screen.
        new CleanupTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receipt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The send item is ignored until merchant info has arrived, since the subject line and the
        // snapshot both use it.
        if (id == R.id.receipt_send_email && merchantInfo != null) {
            sendReceiptEmail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
