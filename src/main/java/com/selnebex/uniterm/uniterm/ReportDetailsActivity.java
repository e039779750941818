/*
 * Shows every field of one report row as a key/value list and, for rows opened from a report,
 * fetches the transaction's signature image and appends it as a final signature row. The fetch
 * needs saved credentials; when none are saved it waits for the credential screen to return OK. A
 * failed fetch shows an error and closes the screen. The options menu offers report actions only
 * when a report code was supplied, passing the same row and code on to ReportActionsActivity.
 */
package com.selnebex.uniterm.uniterm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vendor.lib.client.core.listeners.DiagnosticListener;

public class ReportDetailsActivity extends BaseActivity implements DiagnosticListener {
    private ReportDetailsAdapter adapter;
    /**
     * Backing list of the adapter; onResponse appends to it and then calls notifyDataSetChanged.
     */
    private ArrayList<HashMap<String,String>> items;
    private HashMap<String, String> rowData;
    private String reportAction;

    /**
     * One row map per field, holding key and value; row order follows HashMap iteration, not the
     * order the fields arrived in.
     */
    private ArrayList<HashMap<String, String>> toRows(HashMap<String, String> record) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        for (Map.Entry<String, String> entry : record.entrySet()) {
            HashMap<String, String> row = new HashMap<>();
            row.put("key", entry.getKey());
            row.put("value", entry.getValue());
            rows.add(row);
        }

        return rows;
    }

    /**
     * Asks for the signature image stored under the row's ttid; the reply arrives in onResponse.
     */
    private void requestSignature() {
        HashMap<String, String> requestParams = createRequestFields();
        requestParams.put("action", "admin");
        requestParams.put("admin", "getimages");
        requestParams.put("image_type", "signature");
        requestParams.put("ttid", rowData.get("ttid"));
        client.sendRequest(requestParams);
    }

    @Override
    public void onResponse(HashMap<String, String> responseData) {
        // Success needs u_errorcode equal to SUCCESS in any letter case plus a DataBlock; any
        // other reply ends the screen.
        if (responseData.containsKey("u_errorcode") && responseData.get("u_errorcode").equalsIgnoreCase("SUCCESS") && responseData.containsKey("DataBlock")) {
            ArrayList<HashMap<String, String>> images = parseDataBlock(responseData.get("DataBlock"));
            // Only the first image is used, and an empty image string adds no row.
            if (images.size() > 0) {
                HashMap<String, String> image = images.get(0);
                if (!image.get("image").isEmpty()) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("key", "signature");
                    row.put("value", image.get("image"));
                    items.add(row);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            Toast.makeText(this, "Unable to retrieve report details.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            requestSignature();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_details);

        Intent intent = getIntent();
        reportAction = intent.getStringExtra("reportAction");

        String title = "Report Details";
        // An explicit title extra wins; otherwise gut, gl and gft are transaction reports and bt
        // and pbt batch reports, with Report Details for any other code.
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        } else {
            if (reportAction.equals("gut") || reportAction.equals("gl") || reportAction.equals("gft")) {
                title = "Transaction Details";
            } else if (reportAction.equals("bt") || reportAction.equals("pbt")) {
                title = "Batch Details";
            }
        }
        setTitle(title);

        rowData = (HashMap<String, String>) intent.getSerializableExtra("rowData");
        items = toRows(rowData);
        adapter = new ReportDetailsAdapter(this, R.layout.list_item_report_details, items);
        ListView listView = findViewById(R.id.report_details_list_view);
        listView.setAdapter(adapter);

        // A null reportAction means no signature fetch and no actions menu.
        if (reportAction != null) {
            if (!hasSavedCredentials()) {
                // Null is passed as the action; onActivityResult only needs the OK result to start
                // the fetch.
                requestCredentials(null);
            } else {
                requestSignature();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (reportAction != null) {
            getMenuInflater().inflate(R.menu.menu_report_actions, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.report_actions) {
            Intent intent = new Intent(this, ReportActionsActivity.class);
            intent.putExtra("rowData", rowData);
            intent.putExtra("reportAction", reportAction);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
