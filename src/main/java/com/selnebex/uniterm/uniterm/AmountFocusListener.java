/*
 * Re-checks the payment screen's submit button each time the amount field gains or loses focus,
 * whichever way the focus changes.
 */
package com.selnebex.uniterm.uniterm;

import android.view.View;

public class AmountFocusListener implements View.OnFocusChangeListener {
    private final PaymentInformationActivity activity;

    public AmountFocusListener(PaymentInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        activity.updateSubmitButton();
    }
}
