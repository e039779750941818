package com.selnebex.uniterm.uniterm;

/**
 * Shown while ReloadTask writes the settings into the terminal's config.
 */
public class ReloadDialogFragment extends ProgressDialogFragment {
    public ReloadDialogFragment() {
        setMessage("Reloading settings...");
    }
}
