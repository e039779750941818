/*
 * Collects a signature drawn on an image, converts it to TIFF through the native bridge and
 * uploads it against the transaction's ttid. initCanvas builds the drawing surface from a width
 * and height given by its caller and wires touch drawing into that bitmap. Done runs the encoding
 * on a background task, whose result reaches submitSignature on the main thread. An empty encoding
 * cancels the screen and a SUCCESS upload reply finishes it with RESULT_OK, while back is ignored.
 */
package com.selnebex.uniterm.uniterm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.selnebex.uniterm.R;
import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.util.HashMap;

import vendor.lib.client.core.listeners.DiagnosticListener;

public class SignatureActivity extends BaseActivity implements DiagnosticListener {
    Button clearButton;
    Button doneButton;
    Bitmap signatureBitmap;
    ImageView signatureImage;
    private View loadingSpinner;
    boolean captureRequested = false;

    private class SignatureEncodeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread because it converts the whole bitmap.
            return encodeSignature();
        }

        @Override
        protected void onPostExecute(String encodedSignature) {
            submitSignature(encodedSignature);
        }
    }

    /**
     * Example: width 100 gives 100 + (8 - 4) = 104 columns. The touch listener gets this canvas
     * and paint, so strokes land in the same bitmap that encodeSignature later converts.
     */
    void initCanvas(int width, int height) {
        // Create an additional 8 pixels to ensure that the image width is evenly divisible by 8
        signatureBitmap = Bitmap.createBitmap(width + (8 - (width % 8)), height, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(signatureBitmap);
        Paint tempPaint = new Paint();
        tempPaint.setColor(Color.BLACK);
        tempPaint.setStrokeWidth(15);

        signatureImage.setOnTouchListener(new SignatureTouchListener(this, tempCanvas, tempPaint));
    }

    private void submitSignature(String encodedImage) {
        // An empty string comes from encodeSignature when the native conversion returned null; the
        // launching intent goes back unchanged with RESULT_CANCELED.
        if (encodedImage.isEmpty()) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }
        // The caller must supply transactionResponse with a ttid, which ties the uploaded image to
        // the transaction.
        HashMap<String, String> transactionResponse = (HashMap<String, String>)getIntent().getSerializableExtra("transactionResponse");
        HashMap<String, String> requestParams = createRequestFields();
        requestParams.put("action", "admin");
        requestParams.put("admin", "imageadd");
        requestParams.put("image_type", "signature");
        requestParams.put("ttid", transactionResponse.get("ttid"));
        requestParams.put("image", encodedImage);
        client.sendRequest(requestParams);
    }

    private String encodeSignature() {
        byte[] imageBytes = UnitermNativeBridge.BitmapToTiff(signatureBitmap);
        if (imageBytes == null) {
            Log.w("UniTerm", "Empty Signature");
            return "";
        }
        // Base64.DEFAULT inserts a line break every 76 characters of output.
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    public void captureEnteredSignature(View view) {
        captureRequested = true;
        // Shows a spinner while the background encode and the upload run.
        loadingSpinner.setVisibility(View.VISIBLE);
        new SignatureEncodeTask().execute();
    }

    public void clearEnteredSignature(View view) {
        if (signatureBitmap != null) {
            // Erasing keeps the same bitmap object, so the canvas held by the touch listener keeps
            // drawing into it.
            signatureBitmap.eraseColor(Color.TRANSPARENT);
            signatureImage.setImageBitmap(signatureBitmap);
            clearButton.setEnabled(false);
            doneButton.setEnabled(false);
        }
    }

    @Override
    public void onResponse(HashMap<String, String> responseData) {
        // Other replies leave the screen open.
        if (responseData.containsKey("u_errorcode") && responseData.get("u_errorcode").equals("SUCCESS")) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Signature Required");
        setContentView(R.layout.activity_signature);
        loadingSpinner = findViewById(R.id.signature_loading_spinner);
        doneButton = findViewById(R.id.signature_done_button);
        clearButton = findViewById(R.id.signature_clear_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // signatureImage must be set before initCanvas runs, since initCanvas attaches its touch
        // listener to this view.
        signatureImage = findViewById(R.id.signature_image);
        signatureImage.getViewTreeObserver().addOnGlobalLayoutListener(new SignatureLayoutListener(this));
    }
}
