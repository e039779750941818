/*
 * Binds each report record, a string map, to a row view for a list: getView reuses a recycled row
 * or inflates the layout given to the constructor, then passes that row and the record at that
 * position to the subclass's bind, which fills its TextViews through setText.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list of report records, one row each, inflated from the given layout and filled by bind.
 */
public abstract class RowAdapter extends ArrayAdapter<HashMap<String, String>> {
    /**
     * The layout is kept here so that getView can inflate new rows itself.
     */
    private final int resource;

    public RowAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    protected abstract void bind(View row, HashMap<String, String> item);

    /**
     * The row must hold a TextView with this id; if it has none, findViewById gives null and the
     * setText call throws a NullPointerException.
     */
    protected static void setText(View row, int id, String text) {
        ((TextView) row.findViewById(id)).setText(text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout's views, so only a null convertView needs
        // inflating. Because of this, bind must overwrite every field it shows, or text from an
        // earlier record stays visible.
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the list adds the row itself; passing parent still
            // applies the layout root's parameters.
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        bind(row, getItem(position));
        return row;
    }
}
