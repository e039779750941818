package com.selnebex.uniterm.uniterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnebex.uniterm.R;
import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Terminal.setUp(Terminal.USER, Terminal.PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PaymentInformationActivity open(int button) {
        Terminal.click(main, button);
        return Terminal.next(main, PaymentInformationActivity.class);
    }

    private static Fragment progress(PaymentInformationActivity pay) {
        return pay.getFragmentManager().findFragmentByTag("progress");
    }

    private static String progressMessage(PaymentInformationActivity pay) {
        Fragment dialog = progress(pay);
        if (dialog == null || !dialog.isVisible()) return null;
        return ((TextView) ((ViewGroup) dialog.getView()).getChildAt(1)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void cardDeviceSaleIsSignedAndShowsReceipt() {
        PaymentInformationActivity pay = open(R.id.button_sale);
        Terminal.type(pay, R.id.payment_information_amount, "2500");
        Terminal.clickHeld(pay, R.id.payment_information_submit,
                () -> "Processing...".equals(progressMessage(pay)));

        SignatureActivity sign = Terminal.next(pay, SignatureActivity.class);
        Terminal.waitFor(() -> sign.signatureBitmap != null);
        touch(sign.signatureImage, MotionEvent.ACTION_DOWN, 40, 60);
        touch(sign.signatureImage, MotionEvent.ACTION_MOVE, 120, 80);
        touch(sign.signatureImage, MotionEvent.ACTION_UP, 120, 80);
        Terminal.click(sign, R.id.signature_done_button);
        Terminal.returnResult(sign, pay);

        ReceiptActivity receipt = Terminal.next(pay, ReceiptActivity.class);
        Terminal.waitFor(() -> receipt.findViewById(R.id.receipt_content).getVisibility() == View.VISIBLE);
        assertEquals("APPROVED", receipt.getFieldText(R.id.receipt_code));
        assertEquals("25.00", receipt.getFieldText(R.id.receipt_amount));
        assertEquals("Selnebex Demo Store", receipt.getFieldText(R.id.receipt_name));

        HashMap<String, String> request = new HashMap<>();
        request.put("username", Terminal.USER);
        request.put("password", Terminal.PASSWORD);
        request.put("action", "admin");
        request.put("admin", "getimages");
        request.put("ttid", receipt.getFieldText(R.id.receipt_ttid));
        String image = pay.parseDataBlock(UnitermNativeBridge.runTrans(request, null).get("DataBlock")).get(0).get("image");
        assertEquals("II*", new String(Base64.decode(image, Base64.DEFAULT), 0, 3));
    }
}
