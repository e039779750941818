package com.selnebex.uniterm.uniterm;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stored card sources by spinner position: 0 is a stored token, any other a transaction ttid.
 */
public class StoredCardSourceListener implements AdapterView.OnItemSelectedListener {
    private final PaymentInformationActivity activity;

    public StoredCardSourceListener(PaymentInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.storedCardSource = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
