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
 * One key/value row of a report record.
 */
public class ReportDetailsAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final int resource;

    public ReportDetailsAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items) {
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
        ((TextView) row.findViewById(R.id.report_details_key)).setText(item.get("key"));
        ((TextView) row.findViewById(R.id.report_details_value)).setText(item.get("value"));
        return row;
    }
}
