/*
 * Fills a batch report row from one DataBlock row map, copying BatchNum, count, total and
 * timestamp into four text views through the RowAdapter helper.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.view.View;

import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One batch report row: batch number, transaction count, total and timestamp.
 */
public class BatchReportAdapter extends RowAdapter {
    public BatchReportAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items) {
        super(context, resource, items);
    }

    @Override
    protected void bind(View row, HashMap<String, String> item) {
        // These keys must match the report header's field names as parseDataBlock keys them; a key
        // the row lacks passes null to setText.
        setText(row, R.id.batch_number, item.get("BatchNum"));
        setText(row, R.id.batch_count, item.get("count"));
        setText(row, R.id.batch_total, item.get("total"));
        setText(row, R.id.batch_timestamp, item.get("timestamp"));
    }
}
