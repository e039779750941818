package com.selnebex.uniterm.uniterm;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.selnebex.uniterm.R;

import java.util.Collections;

public class BatchReportActivity extends ListActivityBase implements vendor.lib.client.core.listeners.DiagnosticListener {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent intent = getIntent();
        String pageTitle = intent.getStringExtra("title");

        setTitle(pageTitle);
    }

    @Override
    protected void populateAdapter() {
        // Reverses items in place, so each call flips the order again; two calls on the same
        // list restore the original order.
        Collections.reverse(items);

        ListView reportListView = findViewById(R.id.report_list_view);

        BatchReportAdapter adapter = new BatchReportAdapter(this, R.layout.list_item_batch_report, items);
        reportListView.setAdapter(adapter);
    }
}
