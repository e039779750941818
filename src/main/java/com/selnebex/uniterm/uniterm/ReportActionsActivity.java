/*
 * Lists the follow-up actions allowed for one report row, chosen by the report code and the row's
 * type, and carries out the one tapped. Reversal, void, return and settle first check for saved
 * credentials, then send a host request behind a non-cancellable progress dialog; the reply opens
 * as an original receipt and this screen finishes. Preauth completion and receipt viewing instead
 * open other screens with fields taken from the row. When credentials must be entered first, the
 * action key goes to requestCredentials and comes back through onActivityResult to be retried.
 */
package com.selnebex.uniterm.uniterm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.HashMap;

import vendor.lib.client.core.listeners.DiagnosticListener;

public class ReportActionsActivity extends BaseActivity implements DiagnosticListener {
    private HashMap<String, String> rowData;
    private String reportAction;
    /**
     * Action keys, index-aligned with actionDisplayNames so a tapped list position maps to its
     * key.
     */
    ArrayList<String> actions;
    private ArrayList<String> actionDisplayNames;
    private ProgressDialogFragment progressDialog;
    /**
     * Kept from the last host request so onResponse can copy its action and laneid into the reply.
     */
    private HashMap<String, String> requestParams;

    private void performAction(String action) {
        final int VOID = 1;
        final int RETURN = 2;
        int transactionType;

        // Maps the action key to a code; VOID and RETURN name 1 and 2 while the others use
        // literals. An unknown key gives -1, which matches no case below and does nothing.
        switch(action) {
            case "reversal":
                transactionType = 0;
                break;
            case "void":
                transactionType = VOID;
                break;
            case "return":
                transactionType = RETURN;
                break;
            case "settle":
                transactionType = 3;
                break;
            case "preauthcomplete":
                transactionType = 4;
                break;
            case "viewreceipt":
                transactionType = 5;
                break;
            default:
                transactionType = -1;
        }

        switch (transactionType) {
            case 0:  case 1: case 2: case 3:
                // Without saved credentials the action is handed to requestCredentials and stops
                // here; onActivityResult restarts it with the same key.
                if (!hasSavedCredentials()) {
                    requestCredentials(action);
                    return;
                }
                progressDialog = new ProgressDialogFragment();
                progressDialog.setCancelable(false);
                progressDialog.show(getFragmentManager(), "progress");

                requestParams = createRequestFields();
                requestParams.put("action", action);
                if (action.equals("settle")) {
                    // Settlement targets the row's BatchNum; the other three address a single
                    // transaction by ttid.
                    requestParams.put("batch", rowData.get("BatchNum"));
                } else {
                    requestParams.put("ttid", rowData.get("ttid"));
                }
                client.sendRequest(requestParams);
                break;
            case 4:
                // Only these six row fields prefill the payment screen, which opens in Preauth
                // Complete mode.
                HashMap<String, String> transactionDetails = new HashMap<>();
                transactionDetails.put("ttid", rowData.get("ttid"));
                transactionDetails.put("amount", rowData.get("amount"));
                transactionDetails.put("tax", rowData.get("tax"));
                transactionDetails.put("ordernum", rowData.get("ordernum"));
                transactionDetails.put("custref", rowData.get("custref"));
                transactionDetails.put("comments", rowData.get("comments"));

                Intent paymentInfoIntent = new Intent(this, PaymentInformationActivity.class);
                paymentInfoIntent.putExtra("action", "Preauth Complete");
                paymentInfoIntent.putExtra("existingPaymentDetails", transactionDetails);
                startActivity(paymentInfoIntent);
                break;
            case 5:
                Intent receiptIntent = new Intent(this, ReceiptActivity.class);
                // False because rowData is a saved report row, so ReceiptActivity reads the
                // row-style keys such as authnum and the zoned timestamp.
                receiptIntent.putExtra("isOriginalReceipt", false);
                receiptIntent.putExtra("transactionDetails", rowData);
                startActivity(receiptIntent);
                break;
        }
    }

    /**
     * Returns two parallel lists under the keys actions and actionDisplayNames. For gut rows other
     * than SETTLE: receipt, reverse and void, plus Complete when the type is PREAUTH; gl gives
     * receipt and return; gft only the receipt; bt always settle. Any other report code gives two
     * empty lists.
     */
    private HashMap<String, ArrayList<String>> buildActions() {
        HashMap<String, ArrayList<String>> results = new HashMap<>();
        ArrayList<String> actions = new ArrayList<>();
        ArrayList<String> actionDisplayNames = new ArrayList<>();
        String type = rowData.get("type");

        if (reportAction.equals("gut")) {
            if (!type.equals("SETTLE")) {
                actions.add("viewreceipt");
                actionDisplayNames.add("View Receipt");
                actions.add("reversal");
                actionDisplayNames.add("Reverse");
                actions.add("void");
                actionDisplayNames.add("Void");
            }
            if (type.equals("PREAUTH")) {
                actions.add("preauthcomplete");
                actionDisplayNames.add("Complete");
            }
        } else if (reportAction.equals("gl")) {
            if (!type.equals("SETTLE")) {
                actions.add("viewreceipt");
                actionDisplayNames.add("View Receipt");
                actions.add("return");
                actionDisplayNames.add("Return");
            }
        } else if (reportAction.equals("gft")) {
            if (!type.equals("SETTLE")) {
                actions.add("viewreceipt");
                actionDisplayNames.add("View Receipt");
            }
        } else if (reportAction.equals("bt")) {
            actions.add("settle");
            actionDisplayNames.add("Settle");
        }

        results.put("actions", actions);
        results.put("actionDisplayNames", actionDisplayNames);

        return results;
    }

    @Override
    public void onResponse(HashMap<String, String> responseData) {
        // Dismisses only when the dialog fragment is still added.
        if (progressDialog.isAdded()) progressDialog.dismiss();
        // The reply gains the request's action and laneid, which ReceiptActivity's
        // original-receipt field map shows as the transaction type and lane.
        responseData.put("action", requestParams.get("action"));
        responseData.put("laneid", requestParams.get("laneid"));
        Intent receiptIntent = new Intent(this, ReceiptActivity.class);
        receiptIntent.putExtra("isOriginalReceipt", true);
        receiptIntent.putExtra("transactionDetails", responseData);
        startActivity(receiptIntent);
        // Finishing removes this screen from the back stack, so leaving the receipt does not
        // return here.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 with RESULT_OK is taken as credentials entered; the action key is read
        // back from the result data.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            performAction(data.getStringExtra("action"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_actions);
        setTitle("Report Actions");

        this.rowData = (HashMap<String, String>) getIntent().getSerializableExtra("rowData");
        this.reportAction = getIntent().getStringExtra("reportAction");

        HashMap<String, ArrayList<String>> actionData = buildActions();
        this.actions = actionData.get("actions");
        this.actionDisplayNames = actionData.get("actionDisplayNames");

        ListView reportActionsList = findViewById(R.id.report_actions_list_view);
        // Shows the readable names; the click listener looks up the key at the same position.
        reportActionsList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, this.actionDisplayNames));
        reportActionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String action = actions.get(position);
                performAction(action);
            }
        });
    }
}
