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
 * One transaction report row: type, amount, ttid, timestamp and account.
 */
public class TransactionAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final int resource;

    public TransactionAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items) {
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
        ((TextView) row.findViewById(R.id.transaction_type)).setText(item.get("type"));
        ((TextView) row.findViewById(R.id.transaction_amount)).setText(item.get("amount"));
        ((TextView) row.findViewById(R.id.transaction_ttid)).setText(item.get("ttid"));
        ((TextView) row.findViewById(R.id.transaction_timestamp)).setText(item.get("timestamp"));
        ((TextView) row.findViewById(R.id.transaction_account)).setText(item.get("account"));
        return row;
    }
}
