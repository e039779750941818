/*
 * An EditText for money that takes decimal numeric input, aligns right, starts as "0" and keeps
 * the cursor pinned to the end. All three constructors run the same init, which attaches a
 * MoneyTextWatcher that is given this field twice.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class MoneyField extends EditText {
    public static int maxDigits = 9;

    public MoneyField(Context context) {
        super(context);
        init();
    }

    public MoneyField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MoneyField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        this.setGravity(Gravity.RIGHT);
        this.addTextChangedListener(new MoneyTextWatcher(this, this));
        // The initial "0" is set after the watcher is attached, so the watcher also sees this
        // first text.
        this.setText("0");
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        // Keep the cursor at the end of the text
        if (this.getText().length() > 0) this.setSelection(this.getText().length());
        else this.setSelection(0);
    }
}
