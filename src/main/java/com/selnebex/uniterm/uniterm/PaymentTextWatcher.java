/*
 * Re-checks the payment screen's submit button after each edit of a watched field; the two earlier
 * callbacks do nothing.
 */
package com.selnebex.uniterm.uniterm;

import android.text.Editable;
import android.text.TextWatcher;

public class PaymentTextWatcher implements TextWatcher {
    private final PaymentInformationActivity activity;

    public PaymentTextWatcher(PaymentInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs once the Editable holds its final text, so the check reads the updated value.
        activity.updateSubmitButton();
    }
}
