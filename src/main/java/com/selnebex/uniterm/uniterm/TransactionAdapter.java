/*
 * Once RowAdapter has inflated or recycled a transaction report row, bind copies five entries of
 * the record map into that row's TextViews.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.view.View;

import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One transaction report row: type, amount, ttid, timestamp and account.
 */
public class TransactionAdapter extends RowAdapter {
    public TransactionAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items) {
        super(context, resource, items);
    }

    @Override
    protected void bind(View row, HashMap<String, String> item) {
        // A key missing from the record gives null, which goes straight to the TextView, so rows
        // always show all five views.
        setText(row, R.id.transaction_type, item.get("type"));
        setText(row, R.id.transaction_amount, item.get("amount"));
        setText(row, R.id.transaction_ttid, item.get("ttid"));
        setText(row, R.id.transaction_timestamp, item.get("timestamp"));
        setText(row, R.id.transaction_account, item.get("account"));
    }
}
