package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.view.View;

import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Card type 0 lists stored cards (account, card brand, expiry date); any other lists transactions
 * whose card can be reused (account, transaction type, amount).
 */
public class StoredCardAdapter extends RowAdapter {
    private final int cardType;

    public StoredCardAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items, int cardType) {
        super(context, resource, items);
        this.cardType = cardType;
    }

    @Override
    protected void bind(View row, HashMap<String, String> item) {
        setText(row, R.id.stored_card_account, item.get("account"));
        setText(row, R.id.stored_card_type, item.get(cardType == 0 ? "card" : "type"));
        setText(row, R.id.stored_card_expdate, item.get(cardType == 0 ? "expdate" : "amount"));
    }
}
