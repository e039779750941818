package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One batch report row: batch number, transaction count, total and timestamp.
 */
public class BatchReportAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final int resource;

    public BatchReportAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        HashMap<String, String> item = getItem(position);
        ((TextView) row.findViewById(R.id.batch_number)).setText(item.get("BatchNum"));
        ((TextView) row.findViewById(R.id.batch_count)).setText(item.get("count"));
        ((TextView) row.findViewById(R.id.batch_total)).setText(item.get("total"));
        ((TextView) row.findViewById(R.id.batch_timestamp)).setText(item.get("timestamp"));
        return row;
    }
}
