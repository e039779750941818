package com.selnebex.uniterm.uniterm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selnebex.uniterm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Report list screens: requests a report, parses its DataBlock into items and lets the subclass
 * fill the list. A tapped row opens its details.
 */
public abstract class ListActivityBase extends BaseActivity {
    protected ArrayList<HashMap<String, String>> items;
    private String reportAction;

    protected abstract void populateAdapter();

    /**
     * Asks the gateway for the report named by reportAction over the last 120 days.
     */
    protected void requestCardList() {
        HashMap<String, String> params = createRequestFields();
        params.put("action", "admin");
        params.put("admin", reportAction);

        HashMap<String, String> dateRange = buildDateRange(120);
        params.put("bdate", dateRange.get("bdate"));
        params.put("edate", dateRange.get("edate"));

        client.sendRequest(params);
    }

    protected void onNoData() {
        Toast.makeText(this, "No data found.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The title extra is only set when given, so the details screen can otherwise derive its
     * title from reportAction.
     */
    protected void showDetails(int index, String reportAction, String title) {
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.putExtra("rowData", items.get(index));
        intent.putExtra("reportAction", reportAction);
        if (title != null) {
            intent.putExtra("title", title);
        }
        startActivity(intent);
    }

    /**
     * From the given number of days ago to today, both as yyyy-MM-dd.
     */
    protected HashMap<String, String> buildDateRange(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        HashMap<String, String> range = new HashMap<>();

        range.put("edate", format.format(calendar.getTime()));
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        range.put("bdate", format.format(calendar.getTime()));
        return range;
    }

    @Override
    public void onResponse(HashMap<String, String> response) {
        if (response.containsKey("u_errorcode") && response.get("u_errorcode").equalsIgnoreCase("SUCCESS")
                && response.containsKey("DataBlock")) {
            items = parseDataBlock(response.get("DataBlock"));
            if (items.isEmpty()) {
                onNoData();
            } else {
                populateAdapter();
            }
        } else {
            Toast.makeText(this, "Unable to retrieve report: " + response.get("verbiage"), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the credentials screen opened from onCreate.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            requestCardList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);
        reportAction = getIntent().getStringExtra("reportAction");

        ListView listView = findViewById(R.id.report_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetails(position, reportAction, null);
            }
        });

        if (!hasSavedCredentials()) {
            requestCredentials(null);
        } else {
            requestCardList();
        }
    }
}
