/*
 * Builds a dialog with no title in code: an indeterminate spinner beside a text view, padded by 24
 * dp. The message is kept in a field. messageView is non-null only between onCreateView and
 * onDestroyView, so setMessage changes the screen only while a view exists.
 */
package com.selnebex.uniterm.uniterm;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message. The message can be changed at any time; while the dialog is not
 * showing it is kept for the next time it is shown.
 */
public class ProgressDialogFragment extends DialogFragment {
    private String message = "Working...";
    private TextView messageView;

    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Converts 24 dp to pixels; at a density of 2.0 this gives 48, and the cast truncates any
        // fraction.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        messageView = new TextView(getActivity());
        messageView.setText(message);
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);

        return layout;
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference stops setMessage from writing to a destroyed view; the stored
        // message is used when the view is built again.
        messageView = null;
        super.onDestroyView();
    }
}
