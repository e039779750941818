/*
 * TextView that, from each of its three constructors, sets a monospace typeface at 12 scaled
 * pixels so every character takes the same width; ReceiptActivity builds its custom key and value
 * cells from it.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ReceiptTextView extends TextView {
    public ReceiptTextView(Context context) {
        super(context);
        applyStyle();
    }

    public ReceiptTextView(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
      applyStyle();
    }


    public ReceiptTextView(Context context, AttributeSet attributeSet, int styleDefault) {
      super(context, attributeSet, styleDefault);
      applyStyle();
    }

    private void applyStyle() {
      this.setTypeface(Typeface.MONOSPACE);
      this.setTextSize(12);
    }

}
