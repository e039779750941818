/*
 * Handles the entry-method spinner on the payment screen. It records the chosen position in the
 * activity's entryMethod field, shows at most one of the two card field groups, and re-checks the
 * submit button.
 */
package com.selnebex.uniterm.uniterm;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * Entry methods by spinner position: 0 card device, 1 stored card, 2 manual entry. Only the
 * fields of the chosen method are shown.
 */
public class EntryMethodListener implements AdapterView.OnItemSelectedListener {
    private final PaymentInformationActivity activity;
    private final LinearLayout storedCardFields;
    private final LinearLayout manualCardFields;

    public EntryMethodListener(PaymentInformationActivity activity, LinearLayout storedCardFields,
                               LinearLayout manualCardFields) {
        this.activity = activity;
        this.storedCardFields = storedCardFields;
        this.manualCardFields = manualCardFields;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.entryMethod = position;
        // Position 0 hides both groups, so card-device entry shows no extra fields.
        storedCardFields.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        manualCardFields.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
        // This runs after entryMethod and the visibility are set, so the button check sees the new
        // method.
        activity.updateSubmitButton();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
