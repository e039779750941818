package com.selnebex.uniterm.uniterm;

import android.widget.CompoundButton;

import com.selnebex.uniterm.R;

/**
 * A tax-exempt payment sends "NT" as its tax, so the tax field is locked while the switch is on.
 */
public class TaxExemptListener implements CompoundButton.OnCheckedChangeListener {
    private final PaymentInformationActivity activity;

    public TaxExemptListener(PaymentInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.findViewById(R.id.payment_information_tax).setEnabled(!isChecked);
    }
}
