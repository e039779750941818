package com.selnebex.uniterm.uniterm;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a field as dollars and cents built from its digits, e.g. typing 1, 2, 5 gives "$0.01",
 * "$0.12", "$1.25". At most MoneyField.maxDigits digits are kept; extra ones are dropped.
 */
public class MoneyTextWatcher implements TextWatcher {
    private final EditText field;
    private final EditText selectionField;
    private boolean formatting = false;

    /**
     * field is the one rewritten; selectionField gets its cursor put at the end afterwards.
     */
    public MoneyTextWatcher(EditText field, EditText selectionField) {
        this.field = field;
        this.selectionField = selectionField;
    }

    private static String format(CharSequence text) {
        StringBuilder digits = new StringBuilder(text.toString().replaceAll("[^0-9]", "").replaceFirst("^0+", ""));
        if (digits.length() > MoneyField.maxDigits) {
            digits.setLength(MoneyField.maxDigits);
        }
        while (digits.length() < 3) {
            digits.insert(0, '0');
        }
        int split = digits.length() - 2;
        return "$" + digits.substring(0, split) + "." + digits.substring(split);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Setting the formatted text calls back into this watcher.
        if (formatting) {
            return;
        }

        String formatted = format(s);
        if (formatted.equals(s.toString())) {
            return;
        }

        formatting = true;
        try {
            field.setText(formatted);
            selectionField.setSelection(selectionField.getText().length());
        } finally {
            formatting = false;
        }
    }
}
