package com.selnebex.uniterm.uniterm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws finger strokes into the signature bitmap: a dot where a stroke starts, then lines with
 * round joints as it moves.
 */
public class SignatureTouchListener implements View.OnTouchListener {
    private final SignatureActivity activity;
    private final Canvas canvas;
    private final Paint paint;
    private float previousX;
    private float previousY;

    public SignatureTouchListener(SignatureActivity activity, Canvas canvas, Paint paint) {
        this.activity = activity;
        this.canvas = canvas;
        this.paint = paint;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        // The dot radius is half the stroke width, so dots and lines are equally thick.
        float radius = paint.getStrokeWidth() / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                canvas.drawCircle(currentX, currentY, radius, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                canvas.drawLine(previousX, previousY, currentX, currentY, paint);
                canvas.drawCircle(currentX, currentY, radius, paint);
                break;
            default:
                return true;
        }
        previousX = currentX;
        previousY = currentY;

        activity.signatureImage.setImageBitmap(activity.signatureBitmap);
        activity.clearButton.setEnabled(true);
        activity.doneButton.setEnabled(true);
        return true;
    }
}
