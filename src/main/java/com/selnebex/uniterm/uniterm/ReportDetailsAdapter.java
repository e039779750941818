/*
 * Fills a report details row with one record entry, taking its key and value entries into two text
 * views through the RowAdapter helper.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.view.View;

import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One key/value row of a report record.
 */
public class ReportDetailsAdapter extends RowAdapter {
    public ReportDetailsAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items) {
        super(context, resource, items);
    }

    @Override
    protected void bind(View row, HashMap<String, String> item) {
        // An item that lacks either entry passes null to setText.
        setText(row, R.id.report_details_key, item.get("key"));
        setText(row, R.id.report_details_value, item.get("value"));
    }
}
