/*
 * Shows a transaction report: the base class supplies the rows in items, and populateAdapter
 * reverses them in place and binds them to the report ListView through a TransactionAdapter.
 */
package com.selnebex.uniterm.uniterm;

import android.os.Bundle;
import android.widget.ListView;

import com.selnebex.uniterm.R;

import java.util.Collections;

import vendor.lib.client.core.listeners.DiagnosticListener;

public class TransactionReportActivity extends ListActivityBase implements DiagnosticListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
    }
    
	@Override
	protected void populateAdapter()
	{
		// The reversal changes the shared items list in place, so each further call flips the
		// order back again.
		Collections.reverse(items);	// The report is shown in reverse order
		ListView txListView = findViewById(R.id.report_list_view);
		TransactionAdapter txAdapter = new TransactionAdapter(this, R.layout.list_item_transaction_report, items);

		// Assign the report adapter to the ListView
		txListView.setAdapter(txAdapter);
	}
}
