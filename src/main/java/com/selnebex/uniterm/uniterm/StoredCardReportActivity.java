package com.selnebex.uniterm.uniterm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.selnebex.uniterm.R;

import java.util.Collections;
import java.util.HashMap;

import vendor.lib.client.core.listeners.DiagnosticListener;

public class StoredCardReportActivity extends ListActivityBase implements DiagnosticListener
{
	private int cardType;
	
	// Gets the list index of the row containing the pressed button
	private int getRowPosition(View detailsButton)
	{
		// Assumes the button sits exactly two levels below the row view in list_item_stored_cards;
		// changing that nesting breaks the lookup.
		View clickedCard = (View)detailsButton.getParent().getParent();		// Get the row view of the inflated layout
		ListView cardListView = findViewById(R.id.report_list_view);		// Get the ListView
		
		// ListView.indexOfChild gives you the position relative to what is visible - we want the position as part of the entire list
		return cardListView.getFirstVisiblePosition() + cardListView.indexOfChild(clickedCard);
	}
	
	public void getCardDetails(View detailsButton)
	{
		int clickedIndex = getRowPosition(detailsButton);		// Get the row index that the user clicked on
		if(this.items != null)
			showDetails(clickedIndex, null, "Stored Card Details");			// Show the details of the clicked card
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Flag which kind of card list is requested and shown
		cardType = getIntent().getIntExtra("storedCardType", 0);
		// cardType is read before super.onCreate so it is already set if the base class requests
		// or shows the list during its own setup.
		super.onCreate(savedInstanceState);
		setTitle("Stored Cards");
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

	@Override
	protected void onNoData() { }

	@Override
	protected void requestCardList()
	{
		HashMap<String,String> reqHash = createRequestFields();
		
		reqHash.put("action","admin");
		
		// Stored card request or report list request?
		if(this.cardType == 0)
		{
			reqHash.put("admin", "recurringlist");
			reqHash.put("type",  "store");
		} else {
			HashMap<String,String> daterange = buildDateRange(120);		// Form a date range going back 120 days
			reqHash.put("bdate", daterange.get("bdate"));
			reqHash.put("edate", daterange.get("edate"));
			
			// Any cardType other than 0, 1 or 2 sends a dated request with no "admin" value.
			if(this.cardType == 1)
			{
				reqHash.put("admin", "gl");
			} else if(this.cardType == 2) {
				reqHash.put("admin", "gut");
			}
		}

		client.sendRequest(reqHash);
	}
	
	/**
	 * Reverses items in place, so selectCard and getCardDetails index the same order the adapter
	 * shows; a second call would flip the list back.
	 */
	@Override
	protected void populateAdapter()
	{
		// Report lists (anything other than stored cards) are shown in reverse order
		if(this.cardType != 0)
			Collections.reverse(this.items);
		ListView cardListView = findViewById(R.id.report_list_view);
		StoredCardAdapter cardAdapter = new StoredCardAdapter(this, R.layout.list_item_stored_cards, this.items, this.cardType);
		
		// Assign the stored card adapter to the ListView
		cardListView.setAdapter(cardAdapter);
	}

	// Returns the selected card's token (or ttid) to the caller
	public void selectCard(View selectButton)
	{
		int clickedIndex = getRowPosition(selectButton);		// Get the row index that the user clicked on
		if(items != null)
		{
			HashMap<String,String> selectedCard = items.get(clickedIndex);		// Get the info for the stored card
			// Reusing the launching intent returns its original extras along with the selected
			// value.
			Intent resultIntent = getIntent();							// Get the original intent that we were created with
			resultIntent.putExtra("storedCardValue", selectedCard.get(this.cardType == 0 ? "token" : "ttid"));
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
}
