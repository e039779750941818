package com.selnebex.uniterm.uniterm;

import android.app.Activity;

import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes the "section/key" settings into the terminal's config off the UI thread, then dismisses
 * the dialog on the UI thread. Other entries (such as the stored credentials) are left out.
 */
public class ReloadTask extends Thread {
    private final Activity activity;
    private final HashMap<String, String> kvs;
    private final ReloadDialogFragment dialog;

    public ReloadTask(Activity activity, HashMap<String, String> kvs, ReloadDialogFragment dialog) {
        this.activity = activity;
        this.kvs = kvs;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        HashMap<String, String> config = new HashMap<>();
        if (kvs != null) {
            for (Map.Entry<String, String> entry : kvs.entrySet()) {
                if (entry.getKey().contains("/")) {
                    config.put(entry.getKey(), entry.getValue());
                }
            }
        }

        if (!config.isEmpty()) {
            UnitermNativeBridge.modifyconfig(config);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may be stopped, or gone, by the time the config is written.
                if (dialog.isAdded()) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        });
    }
}
