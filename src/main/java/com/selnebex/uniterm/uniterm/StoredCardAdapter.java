package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Card type 0 lists stored cards (account, card brand, expiry date); any other lists transactions
 * whose card can be reused (account, transaction type, amount).
 */
public class StoredCardAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final int resource;
    private final int cardType;

    public StoredCardAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items, int cardType) {
        super(context, resource, items);
        this.resource = resource;
        this.cardType = cardType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        HashMap<String, String> item = getItem(position);
        ((TextView) row.findViewById(R.id.stored_card_account)).setText(item.get("account"));
        if (cardType == 0) {
            ((TextView) row.findViewById(R.id.stored_card_type)).setText(item.get("card"));
            ((TextView) row.findViewById(R.id.stored_card_expdate)).setText(item.get("expdate"));
        } else {
            ((TextView) row.findViewById(R.id.stored_card_type)).setText(item.get("type"));
            ((TextView) row.findViewById(R.id.stored_card_expdate)).setText(item.get("amount"));
        }
        return row;
    }
}
