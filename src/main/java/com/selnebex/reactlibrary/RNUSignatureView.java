/*
 * Turns an image view into a signature pad. Once width, height and pixel ratio are known, it
 * allocates a bitmap, draws touch strokes onto it and shows that bitmap as the view's image.
 * Touch-down and clearing send onSignatureStarted and onSignatureCleared events to JavaScript.
 * parseEnteredSignature hands the bitmap to UnitermNativeBridge.BitmapToTiff and returns the
 * resulting bytes as Base64.
 */
package com.selnebex.reactlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.selnebex.uniterm.service.UnitermNativeBridge;

public class RNUSignatureView extends AppCompatImageView {

    /**
     * The creating context, which the constructor casts to a React context so events can reach
     * JavaScript; the cast throws for any other kind of context.
     */
    private ReactContext mReactContext;
    private int width;
    private int height;
    /**
     * Null until a setter runs while the other two values are positive. After that, each setter
     * call replaces it with a fresh bitmap, and every stroke drawn so far is lost.
     */
    private Bitmap signatureBitmap;
    private float pixelRatio;

    public RNUSignatureView(Context context) {
        super(context);
        mReactContext = (ReactContext) context;
    }

    /**
     * Each setter rebuilds only when the other two values are already positive. The order in which
     * React applies the props therefore does not matter, because whichever of the three arrives
     * last triggers the first build.
     */
    public void setWidth(int w){
        this.width = w;
        if (height > 0 && pixelRatio > 0){
                addSignatureImageTouchListener(width, height, pixelRatio);
        }
    }

    public void setHeight(int h){
        this.height = h;
        if (width > 0 && pixelRatio > 0){
            addSignatureImageTouchListener(width, height, pixelRatio);
        }
    }

    public void setPixelRatio(float ratio){
        this.pixelRatio = ratio;
        if(width > 0 && height > 0){
            addSignatureImageTouchListener(width, height, pixelRatio);
        }
    }

    private void addSignatureImageTouchListener(int width, int height, float pixelRatio){

        // The bitmap is sized in device pixels: the layout size times pixelRatio, truncated to an
        // int.
        int bitWidth = (int)(width * pixelRatio);
        int bitHeight = (int)(height * pixelRatio);
        // Pad the bitmap width up to the next multiple of 8
        int remainder = bitWidth % 8;
        // For example, width 100 at ratio 2.5 gives 250, remainder 2 and padding 6, so the bitmap
        // is 256 pixels wide.
        int padding = 8 - remainder;
        bitWidth += padding;

        signatureBitmap = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(signatureBitmap);

        // A stroke width of 15 matches the 7.5-radius dots, so lines and their end dots have the
        // same thickness.
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(15);

            final RNUSignatureView imageView = this;
            this.setOnTouchListener(new View.OnTouchListener(){

                // The last touch point is kept across events, so each move draws a segment
                // starting where the previous event ended.
                float currentX, currentY, previousX, previousY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    currentX = event.getX();
                    currentY = event.getY();
                    switch(event.getAction()){

                        case MotionEvent.ACTION_DOWN:
                        {
                            previousX = currentX;
                            previousY = currentY;
                            // Draws a dot on touch-down so that a tap with no movement still
                            // leaves a mark.
                            canvas.drawCircle(currentX, currentY, 7.5f, paint);
                            mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onSignatureStarted", null);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:
                        {
                            canvas.drawLine(previousX, previousY, currentX, currentY, paint);
                            // Redrawing a dot at each point rounds the joints between consecutive
                            // line segments.
                            canvas.drawCircle(currentX, currentY, 7.5f, paint);
                            previousX = currentX;
                            previousY = currentY;
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            break;
                        }
                        default:
                            break;
                    }
                    // Setting the same bitmap again after every event makes the view show the new
                    // strokes. Returning true keeps the rest of the gesture coming to this
                    // listener.
                    imageView.setImageBitmap(signatureBitmap);
                    return true;
                }
            });
        }

        public void clearEnteredSignature(){
            if(signatureBitmap != null){
                // Erasing keeps the bitmap and its size, so drawing continues on the same surface.
                signatureBitmap.eraseColor(Color.TRANSPARENT);
                this.setImageBitmap(signatureBitmap);
            }
            // Sent even when no bitmap exists yet.
            mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onSignatureCleared", null);
        }

        public String parseEnteredSignature(){
            // Passes the bitmap to the native converter, and it is null if sizing never completed.
            // A null result becomes an empty string with a logged warning.
            byte[] returnBytes = UnitermNativeBridge.BitmapToTiff(signatureBitmap);
            if (returnBytes == null){
                Log.w("UniTerm", "Empty Signature");
                return "";
            }
            return Base64.encodeToString(returnBytes, Base64.DEFAULT);
        }
}
