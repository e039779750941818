/*
 * Runs payments through the payment form with Robolectric. Each test opens
 * PaymentInformationActivity from a MainActivity button, fills it and submits. It then follows
 * whichever signature, credentials, password change or receipt screens the reply leads to, passing
 * results back with returnResult. Helpers wrap the common steps: open starts the form, entry
 * switches the entry method spinner and waits for it to settle, progress finds the tagged progress
 * fragment, and receipt waits until the receipt body is visible and checks the store name. The
 * last test builds a ReceiptActivity directly from a details map to check how it renders fields
 * supplied that way.
 */
package com.selnebex.uniterm.uniterm;

import static com.selnebex.uniterm.uniterm.Terminal.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnebex.uniterm.R;
import com.selnebex.uniterm.service.PaymentServer;
import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode has Robolectric render with real graphics code, which the signature capture
 * and the layout-dependent waits below run under.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest {
    private MainActivity main;

    @Before
    public void start() {
        // Every test starts with a login set up; the tests that need no login, or an expired one,
        // call setUp again before opening the form.
        Terminal.setUp(USER, PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PaymentInformationActivity open(int button) {
        click(main, button);
        return next(main, PaymentInformationActivity.class);
    }

    private static void entry(PaymentInformationActivity pay, int method) {
        Spinner spinner = pay.findViewById(R.id.payment_information_entry_method);
        spinner.setSelection(method);
        // Waiting for both the activity's entryMethod field and a finished layout means the fields
        // shown for the chosen method exist and are measured before the caller types into them.
        waitFor(() -> pay.entryMethod == method && !spinner.isLayoutRequested());
    }

    private static boolean submitEnabled(PaymentInformationActivity pay) {
        return pay.findViewById(R.id.payment_information_submit).isEnabled();
    }

    private static Fragment progress(PaymentInformationActivity pay) {
        return pay.getFragmentManager().findFragmentByTag("progress");
    }

    private static void submit(PaymentInformationActivity pay) {
        clickAnswered(pay, R.id.payment_information_submit);
    }

    private static ReceiptActivity receipt(PaymentInformationActivity pay) {
        ReceiptActivity receipt = next(pay, ReceiptActivity.class);
        waitFor(() -> receipt.findViewById(R.id.receipt_content).getVisibility() == View.VISIBLE);
        assertEquals("Selnebex Demo Store", receipt.getFieldText(R.id.receipt_name));
        return receipt;
    }

    /**
     * Down time and event time are both the current uptime and meta state is 0; a down, move and
     * up sequence forms one stroke on the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void cardDeviceSaleIsSignedAndShowsReceipt() {
        PaymentInformationActivity pay = open(R.id.button_sale);
        type(pay, R.id.payment_information_amount, "2500");
        // The click is held until the progress fragment is visible, so the fragment and its
        // message view can be captured while the sale is still in flight.
        clickHeld(pay, R.id.payment_information_submit, () -> progress(pay) != null && progress(pay).isVisible());
        // Child 1 of the progress view is its text line; it still reads Processing... after the
        // signature screen opens, so the progress stays up across that hand-off.
        TextView message = (TextView) ((ViewGroup) progress(pay).getView()).getChildAt(1);

        SignatureActivity sign = next(pay, SignatureActivity.class);
        assertEquals("Processing...", message.getText().toString());
        // Touches are sent only after the signature bitmap exists.
        waitFor(() -> sign.signatureBitmap != null);
        touch(sign.signatureImage, MotionEvent.ACTION_DOWN, 40, 60);
        touch(sign.signatureImage, MotionEvent.ACTION_MOVE, 120, 80);
        touch(sign.signatureImage, MotionEvent.ACTION_UP, 120, 80);
        click(sign, R.id.signature_done_button);
        returnResult(sign, pay);

        ReceiptActivity receipt = receipt(pay);
        assertEquals("APPROVED", receipt.getFieldText(R.id.receipt_code));
        assertEquals("100 Example Street Suite 5", receipt.getFieldText(R.id.receipt_address_line_1));

        // Asks the native bridge for the transaction's stored images with the admin getimages
        // call, keyed by the ttid printed on the receipt.
        HashMap<String, String> images = new HashMap<>(Map.of("username", USER, "password", PASSWORD,
                "action", "admin", "admin", "getimages", "ttid", receipt.getFieldText(R.id.receipt_ttid)));
        // parseDataBlock turns the DataBlock text into rows of maps; the first row's image field
        // is Base64, and only its first three decoded bytes are compared.
        String image = pay.parseDataBlock(UnitermNativeBridge.runTrans(images, null).get("DataBlock")).get(0).get("image");
        assertEquals("II*", new String(Base64.decode(image, Base64.DEFAULT), 0, 3));
    }

    @Test
    public void keyedSaleDeclinedThenApprovedTaxExempt() {
        PaymentInformationActivity pay = open(R.id.button_sale);
        // Entry method index 2 is the one with account and expiry fields in these tests; index 1
        // is stored card entry.
        entry(pay, 2);
        type(pay, R.id.payment_information_amount, "1250");
        click(pay, R.id.payment_information_tax_exempt);
        // Ticking tax exempt disables the tax field, and the receipt later shows NT in place of a
        // tax amount.
        assertFalse(pay.findViewById(R.id.payment_information_tax).isEnabled());
        type(pay, R.id.payment_information_account, "4111111111111112");
        type(pay, R.id.payment_information_expdate, "1230");
        submit(pay);
        // A decline re-enables Submit and removes the progress fragment, so the same form can be
        // submitted again with a corrected card number.
        waitFor(() -> submitEnabled(pay));
        assertEquals("Unable to complete transaction: INVALID CARD NUMBER", ShadowToast.getTextOfLatestToast());
        assertNull(progress(pay));

        type(pay, R.id.payment_information_account, "4111111111111111");
        submit(pay);
        ReceiptActivity receipt = receipt(pay);
        assertEquals("APPROVED", receipt.getFieldText(R.id.receipt_code));
        assertEquals("NT", receipt.getFieldText(R.id.receipt_tax));
    }

    @Test
    public void submitWithoutLoginAsksForCredentialsThenPays() {
        Terminal.setUp(null, null);
        // Also removing the saved username and password ensures nothing stored lets the form skip
        // the credentials screen.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().remove("username").remove("password").commit();
        PaymentInformationActivity pay = open(R.id.button_sale);
        type(pay, R.id.payment_information_amount, "700");
        click(pay, R.id.payment_information_submit);
        CredentialsActivity credentials = next(pay, CredentialsActivity.class);
        // The credentials screen is told which action it guards, here sale; once the login result
        // returns, the sale goes on to signature capture.
        assertEquals("sale", credentials.getIntent().getStringExtra("action"));
        type(credentials, R.id.credentials_username, USER);
        type(credentials, R.id.credentials_password, PASSWORD);
        click(credentials, R.id.credentials_submit);
        returnResult(credentials, pay);
        next(pay, SignatureActivity.class);
    }

    @Test
    public void storedCardSaleReceiptIsEmailed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("uniterm/receiptbcc", "office@example.com").commit();
        PaymentInformationActivity pay = open(R.id.button_sale);
        type(pay, R.id.payment_information_amount, "999");
        entry(pay, 1);
        // With stored card entry chosen but no card picked yet, Submit stays disabled even though
        // an amount is set.
        assertFalse(submitEnabled(pay));

        View value = pay.findViewById(R.id.payment_information_stored_card_value);
        ((ViewGroup) value.getParent()).getChildAt(1).performClick();
        StoredCardReportActivity cards = next(pay, StoredCardReportActivity.class);
        ListView list = cards.findViewById(R.id.report_list_view);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.stored_card_select_button).performClick();
        returnResult(cards, pay);
        // The first row's select button hands its token back through the activity result into the
        // stored card value field.
        assertEquals("TKN4111DEMO01", pay.getFieldText(R.id.payment_information_stored_card_value));
        submit(pay);
        ReceiptActivity receipt = receipt(pay);

        shadowOf(receipt).clickMenuItem(R.id.receipt_send_email);
        // The receipt menu's email item starts a chooser that wraps an email intent. Its BCC comes
        // from the preference set above, its attachment is a FileProvider URI, and exactly one
        // file sits in the app's receipts directory.
        Intent email = shadowOf(receipt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("office@example.com", email.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selnebex.uniterm.fileprovider", uri.getAuthority());
        assertEquals(1, new File(receipt.getFilesDir(), "receipts").listFiles().length);
        try (InputStream in = receipt.getContentResolver().openInputStream(uri)) {
            // Shift binds tighter than OR, so this is the first byte times 256 plus the second,
            // compared as one 16-bit value.
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }
    }

    @Test
    public void changePasswordNowSendsPaymentAgain() {
        expireUser();
        // The expired login is set up after start built main, so it is the login the payment is
        // submitted with.
        Terminal.setUp(EXPIRED_USER, EXPIRED_PASSWORD);
        PaymentInformationActivity pay = open(R.id.button_sale);
        entry(pay, 2);
        type(pay, R.id.payment_information_amount, "500");
        type(pay, R.id.payment_information_account, "5454545454545454");
        type(pay, R.id.payment_information_expdate, "1230");
        submit(pay);

        PasswordChangeActivity change = next(pay, PasswordChangeActivity.class);
        // Cancelling the change leaves the payment unsent and Submit enabled; submitting again
        // reopens the change screen.
        change.onBackPressed();
        returnResult(change, pay);
        assertTrue(submitEnabled(pay));
        submit(pay);
        change = next(pay, PasswordChangeActivity.class);
        type(change, R.id.password_change_current_password, EXPIRED_PASSWORD);
        type(change, R.id.password_change_new_password, "Renewed9!");
        type(change, R.id.password_change_confirm_password, "Renewed9!");
        click(change, R.id.password_change_submit);
        // After a successful change the payment is sent again without another click; the amount
        // typed as 500 is read as cents and comes back on the receipt as 5.00.
        returnResult(change, pay);
        assertEquals("5.00", receipt(pay).getFieldText(R.id.receipt_amount));
    }

    /** A return's form: tax locked and never sent, Submit only with an amount and the chosen card. */
    @Test
    public void returnFormRules() {
        click(main, R.id.button_return);
        // Builds the form from the intent MainActivity started for Return; recreate() then
        // destroys and rebuilds it, so the checks run against a rebuilt instance.
        PaymentInformationActivity pay = Robolectric.buildActivity(PaymentInformationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().recreate().get();
        assertFalse(pay.findViewById(R.id.payment_information_tax).isEnabled());
        assertFalse(pay.findViewById(R.id.payment_information_tax_exempt).isEnabled());
        type(pay, R.id.payment_information_amount, "");
        assertFalse(submitEnabled(pay));
        // Typed digits are read as cents; here 123456789012 is cut to its first nine digits,
        // 123456789, shown as $1234567.89.
        type(pay, R.id.payment_information_amount, "123456789012");
        assertEquals("$1234567.89", pay.getFieldText(R.id.payment_information_amount));
        assertTrue(submitEnabled(pay));

        entry(pay, 2);
        // Switching to keyed entry adds account and expiry as required fields; each is checked in
        // turn below, and Submit returns only when both are filled.
        assertFalse(submitEnabled(pay));
        type(pay, R.id.payment_information_account, "4111111111111111");
        assertFalse(submitEnabled(pay));
        type(pay, R.id.payment_information_expdate, "1230");
        assertTrue(submitEnabled(pay));
        type(pay, R.id.payment_information_amount, "100");
        submit(pay);
        ReceiptActivity receipt = receipt(pay);
        assertEquals("return", receipt.getFieldText(R.id.receipt_trantype));
        // For a return the receipt hides the whole tax row, the parent of the tax text.
        assertEquals(View.GONE, ((View) receipt.findViewById(R.id.receipt_tax).getParent()).getVisibility());
    }

    /** Receipt fields the stand-in server never sends. */
    @Test
    public void receiptOfPartialApproval() {
        // An authamount of 15.00 below an amount of 20.00, with code AUTH, is expected to show as
        // a partial approval for 15.00.
        HashMap<String, String> details = new HashMap<>(Map.of("action", "sale", "amount", "20.00", "authamount", "15.00",
                "code", "AUTH", "rcpt_resp_code", "A1", "rcpt_issuer_resp_code", "00", "rcpt_host_ts", "031524143005",
                "rcpt_custom", "Tip:2.00,Table:7,Note:"));
        Intent intent = new Intent(context(), ReceiptActivity.class)
                .putExtra("isOriginalReceipt", true).putExtra("transactionDetails", details);
        ReceiptActivity receipt;
        // Holding the PaymentServer instance's monitor while the receipt is built and its email
        // item clicked keeps any code synchronized on that same instance from running in between;
        // in that window the email click starts no activity.
        synchronized (PaymentServer.getInstance()) {
            receipt = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
            shadowOf(receipt).clickMenuItem(R.id.receipt_send_email);
            assertNull(shadowOf(receipt).getNextStartedActivity());
        }
        assertEquals("15.00", receipt.getFieldText(R.id.receipt_amount));
        assertEquals("TRANSACTION PARTIALLY APPROVED", receipt.getFieldText(R.id.receipt_code));
        // Response and issuer codes are joined with a slash, and the twelve-digit host timestamp
        // is regrouped as slashed pairs followed by colon pairs.
        assertEquals("A1/00", receipt.getFieldText(R.id.receipt_resp_code));
        assertEquals("03/15/24 14:30:05", receipt.getFieldText(R.id.receipt_timestamp));
        // rcpt_custom is split on commas into rows, and each row is split after its colon into
        // label and value; row 1 here comes from Table:7.
        ViewGroup row = (ViewGroup) ((ViewGroup) receipt.findViewById(R.id.receipt_custom_field_container)).getChildAt(1);
        assertEquals("Table:", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("7", ((TextView) row.getChildAt(1)).getText().toString());
    }
}
