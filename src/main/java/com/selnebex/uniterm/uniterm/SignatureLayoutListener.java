package com.selnebex.uniterm.uniterm;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Waits until the signature image has been laid out with a size, then sets up the drawing canvas
 * once and stops listening.
 */
public class SignatureLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final SignatureActivity activity;
    private boolean done = false;

    public SignatureLayoutListener(SignatureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        ImageView image = activity.signatureImage;
        if (done || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }

        done = true;
        image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.initCanvas(image.getWidth(), image.getHeight());
    }
}
