/*
 * Creates real transactions through the payment form, then inspects and acts on them through the
 * report screens, so each report is checked against data made in the same test. form and pay fill
 * the keyed sale form with an expiry, a unique order number and a note. report opens a list screen
 * and waits for its items, and row finds a list position by one field. details, actions, choose
 * and act step from a row to its details, its action menu and the receipt an action produces. The
 * stored card test picks cards or a recent transaction through the same list and details screens.
 */
package com.selnebex.uniterm.uniterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.selnebex.uniterm.uniterm.Terminal.*;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.selnebex.uniterm.R;
import com.selnebex.uniterm.service.PaymentServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Reports tab's reports with their details and actions, and the payment form's stored card list. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * The note contains a comma and double quotes, so the comments field must come back intact
     * through the report data.
     */
    private static final String NOTE = "Table 5, \"VIP\"";
    /**
     * Two groups of eight digits or separators, which checks that receipt timestamps are
     * formatted, not their value.
     */
    private static final String DATE = "[0-9/]{8} [0-9:]{8}";
    /**
     * Attached as a signature image to the first sale and expected back verbatim, newlines
     * included, in its details.
     */
    private static final String SIGNATURE = "SUkqAAgAAAAK\nAAABAwABAA==\n";

    @Test
    public void reportsListDetailAndActOnTransactionsAndBatches() {
        setUp(USER, PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.button_sale) != null);
        // Three keyed approvals and one declined sale; pay returns each receipt's ttid so the rows
        // can be found later.
        String sale1 = pay(main, R.id.button_sale, "12.34", "4111111111111111");
        String sale2 = pay(main, R.id.button_sale, "23.45", "5454545454545454");
        String preauth = pay(main, R.id.button_preauth, "34.56", "4111111111111111");
        PaymentInformationActivity declined = form(main, R.id.button_sale, "1.00", "4111111111111112");
        // The declined form opens no receipt, so the test waits for its toast; String.valueOf
        // keeps the check from throwing while no toast has been shown yet.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("INVALID CARD NUMBER"));
        // The signature is added directly through PaymentServer with the admin imageadd call, tied
        // to sale1's ttid.
        PaymentServer.getInstance().process(map("username", "demo", "password", "Demo1234!", "action", "admin",
                "admin", "imageadd", "ttid", sale1, "image_type", "signature", "image", SIGNATURE), null);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();

        ListActivityBase open = report(main, R.id.button_open_transactions);
        // Open transactions are listed newest first: the preauth, made last, sits above sale2,
        // which sits above sale1.
        assertTrue(row(open, "ttid", preauth) < row(open, "ttid", sale2));
        assertTrue(row(open, "ttid", sale2) < row(open, "ttid", sale1));
        ReportDetailsActivity signed = details(open, row(open, "ttid", sale1));
        assertEquals("Transaction Details", signed.getTitle());
        // The test waits until the signature row matches before reading the other fields.
        waitFor(() -> SIGNATURE.equals(fields(signed).get("signature")));
        assertEquals("12.34", fields(signed).get("amount"));
        assertEquals(NOTE, fields(signed).get("comments"));
        // A sale in an open batch offers View Receipt, Reverse and Void; the preauth below adds
        // Complete.
        ReportActionsActivity actions = actions(signed, "View Receipt", "Reverse", "Void");
        ReceiptActivity receipt = act(actions, "View Receipt");
        assertEquals("SALE", text(receipt, R.id.receipt_trantype));
        assertEquals(sale1, text(receipt, R.id.receipt_ttid));
        assertTrue(text(receipt, R.id.receipt_timestamp).matches(DATE));

        receipt = act(actions(details(open, row(open, "ttid", sale2)), "View Receipt", "Reverse", "Void"), "Void");
        assertEquals("APPROVED", text(receipt, R.id.receipt_code));
        actions = actions(details(open, row(open, "ttid", preauth)), "View Receipt", "Reverse", "Void", "Complete");
        choose(actions, "Complete");
        // Complete opens a payment form prefilled with the preauth amount, shown as $34.56, which
        // is submitted as is.
        PaymentInformationActivity complete = next(actions, PaymentInformationActivity.class);
        assertEquals("$34.56", complete.getFieldText(R.id.payment_information_amount));
        click(complete, R.id.payment_information_submit);
        receipt = next(complete, ReceiptActivity.class);
        assertEquals("APPROVED", text(receipt, R.id.receipt_code));
        String completion = text(receipt, R.id.receipt_ttid);

        open = report(main, R.id.button_open_transactions);
        // The voided sale2 and the completed preauth no longer appear, so row gives -1 for both.
        assertEquals(-1, row(open, "ttid", sale2));
        assertEquals(-1, row(open, "ttid", preauth));
        // sale1's batch number is kept so its batch can be found in the batch reports.
        String batch = open.items.get(row(open, "ttid", sale1)).get("batnum");
        actions = actions(details(open, row(open, "ttid", completion)), "View Receipt", "Reverse", "Void");
        receipt = act(actions, "Reverse");
        assertEquals("reversal", text(receipt, R.id.receipt_trantype));

        ListActivityBase batches = report(main, R.id.button_open_batches);
        ReportDetailsActivity details = details(batches, row(batches, "BatchNum", batch));
        assertEquals("Batch Details", details.getTitle());
        // An open batch offers only Settle, and settling yields a receipt that carries that batch
        // number.
        receipt = act(actions(details, "Settle"), "Settle");
        assertEquals(batch, text(receipt, R.id.receipt_batchnum));

        batches = report(main, R.id.button_settled_batches);
        // A settled batch offers no actions: actions is called with no names, so it asserts an
        // empty list.
        actions(details(batches, row(batches, "BatchNum", batch)));
        ListActivityBase settled = report(main, R.id.button_settled_transactions);
        // Once settled, sale1 offers only View Receipt and Return, and the return receipt carries
        // the sale's amount.
        receipt = act(actions(details(settled, row(settled, "ttid", sale1)), "View Receipt", "Return"), "Return");
        assertEquals("return", text(receipt, R.id.receipt_trantype));
        assertEquals("12.34", text(receipt, R.id.receipt_amount));
        assertTrue(text(receipt, R.id.receipt_timestamp).matches(DATE));

        ListActivityBase failed = report(main, R.id.button_failed_transactions);
        // The declined sale is found by its order number, which form makes unique with
        // System.nanoTime.
        int row = row(failed, "ordernum", declined.getFieldText(R.id.payment_information_ordernum));
        receipt = act(actions(details(failed, row), "View Receipt"), "View Receipt");
        assertEquals("DECLINED", text(receipt, R.id.receipt_code));
    }

    @Test
    public void storedCardListAsksForLoginThenHandsBackTokenOrTtid() {
        setUp(null, null);
        PaymentInformationActivity form = Robolectric.buildActivity(PaymentInformationActivity.class).setup().get();
        // Index 1 selects stored card entry before the list is opened directly.
        select(form, R.id.payment_information_entry_method, 1);
        form.openStoredCardList(null);
        StoredCardReportActivity cards = next(form, StoredCardReportActivity.class);
        // With no login set up, the stored card list first asks for credentials and shows its rows
        // only after the result returns.
        login(cards);
        ListView list = cards.findViewById(R.id.report_list_view);
        waitFor(() -> list.getChildCount() > 1);
        press(list.getChildAt(row(cards, "token", "TKN4111DEMO01")), R.id.stored_card_details_button);
        ReportDetailsActivity details = next(cards, ReportDetailsActivity.class);
        assertEquals("Stored Card Details", details.getTitle());
        assertEquals("XXXXXXXXXXXX1111", fields(details).get("account"));
        int second = row(cards, "token", "TKN5454DEMO02");
        // Shrinking the list to one row's height and selecting the second card scrolls that card
        // to the top, so child 0 is then its row; list children are views for visible rows only.
        list.getLayoutParams().height = list.getChildAt(0).getHeight();
        list.setSelection(second);
        waitFor(() -> list.getFirstVisiblePosition() == second && list.getChildCount() > 0);
        press(list.getChildAt(0), R.id.stored_card_select_button);
        returnResult(cards, form);
        assertEquals("TKN5454DEMO02", form.getFieldText(R.id.payment_information_stored_card_value));
        type(form, R.id.payment_information_amount, "7.00");
        click(form, R.id.payment_information_submit);
        String sale = text(next(form, ReceiptActivity.class), R.id.receipt_ttid);

        PaymentInformationActivity again = Robolectric.buildActivity(PaymentInformationActivity.class).setup().get();
        // Stored card source 2 lists transactions instead of saved cards; its first row is the
        // 7.00 sale just made, and selecting it hands back that ttid.
        select(again, R.id.payment_information_stored_card_source, 2);
        again.openStoredCardList(null);
        cards = next(again, StoredCardReportActivity.class);
        ListView open = cards.findViewById(R.id.report_list_view);
        waitFor(() -> open.getChildCount() > 0);
        press(open.getChildAt(0), R.id.stored_card_select_button);
        returnResult(cards, again);
        assertEquals(sale, again.getFieldText(R.id.payment_information_stored_card_value));
    }

    @Test
    public void emptyReportEndsAndFailedReportTellsUser() {
        // A wrong password makes the settled batches report fail; the report screen finishes
        // itself and shows the error in a toast.
        setUp(USER, "wrong");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.button_settled_batches) != null);
        click(main, R.id.button_settled_batches);
        BatchReportActivity failed = next(main, BatchReportActivity.class);
        waitFor(failed::isFinishing);
        assertEquals("Unable to retrieve report: Invalid credentials", ShadowToast.getTextOfLatestToast());

        click(main, R.id.button_failed_transactions);
        TransactionReportActivity empty = next(main, TransactionReportActivity.class);
        // onResponse is called directly with a SUCCESS reply whose DataBlock has a header line and
        // no rows, which the screen treats as no data.
        empty.onResponse(map("u_errorcode", "SUCCESS", "DataBlock", "ttid,type,amount\n"));
        assertTrue(empty.isFinishing());
        assertEquals("No data found.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Submits without waiting, so callers decide whether a receipt or a decline follows; the order
     * number is unique per call so failed rows can be told apart.
     */
    private static PaymentInformationActivity form(MainActivity main, int button, String amount, String account) {
        click(main, button);
        PaymentInformationActivity form = next(main, PaymentInformationActivity.class);
        select(form, R.id.payment_information_entry_method, 2);
        type(form, R.id.payment_information_amount, amount);
        type(form, R.id.payment_information_account, account);
        type(form, R.id.payment_information_expdate, "1230");
        type(form, R.id.payment_information_ordernum, "R" + System.nanoTime());
        type(form, R.id.payment_information_comments, NOTE);
        click(form, R.id.payment_information_submit);
        return form;
    }

    private static String pay(MainActivity main, int button, String amount, String account) {
        return text(next(form(main, button, amount, account), ReceiptActivity.class), R.id.receipt_ttid);
    }

    /**
     * Waits on the activity field that tracks the chosen spinner: entryMethod for the entry method
     * spinner, storedCardSource for any other.
     */
    private static void select(PaymentInformationActivity form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        boolean method = spinner == R.id.payment_information_entry_method;
        waitFor(() -> (method ? form.entryMethod : form.storedCardSource) == position);
    }

    private static void login(Activity from) {
        CredentialsActivity login = next(from, CredentialsActivity.class);
        type(login, R.id.credentials_username, USER);
        type(login, R.id.credentials_password, PASSWORD);
        click(login, R.id.credentials_submit);
        returnResult(login, from);
    }

    private static ListActivityBase report(MainActivity main, int button) {
        click(main, button);
        // Both batch buttons open BatchReportActivity; every other report button opens
        // TransactionReportActivity.
        Class<? extends ListActivityBase> type = button == R.id.button_open_batches
                || button == R.id.button_settled_batches ? BatchReportActivity.class : TransactionReportActivity.class;
        ListActivityBase report = next(main, type);
        // Waiting for items to be non-null keeps row lookups from running before the list has
        // data.
        waitFor(() -> report.items != null);
        return report;
    }

    private static List<Object> shown(Activity activity, int list) {
        Adapter adapter = ((ListView) activity.findViewById(list)).getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getItem(i));
        return shown;
    }

    /**
     * Compares value with each row's entry under key and returns the first matching position, or
     * -1 when no row matches.
     */
    private static int row(ListActivityBase report, String key, String value) {
        List<Object> rows = shown(report, R.id.report_list_view);
        for (int i = 0; i < rows.size(); i++) if (value.equals(((Map<?, ?>) rows.get(i)).get(key))) return i;
        return -1;
    }

    private static ReportDetailsActivity details(ListActivityBase report, int row) {
        ((ListView) report.findViewById(R.id.report_list_view)).performItemClick(null, row, row);
        return next(report, ReportDetailsActivity.class);
    }

    private static Map<Object, Object> fields(ReportDetailsActivity details) {
        Map<Object, Object> fields = new HashMap<>();
        for (Object row : shown(details, R.id.report_details_list_view)) {
            fields.put(((Map<?, ?>) row).get("key"), ((Map<?, ?>) row).get("value"));
        }
        return fields;
    }

    private static ReportActionsActivity actions(ReportDetailsActivity details, Object... names) {
        shadowOf(details).clickMenuItem(R.id.report_actions);
        ReportActionsActivity actions = next(details, ReportActionsActivity.class);
        // The shown actions must equal names exactly and in order, so an extra, missing or
        // reordered action fails the test.
        assertEquals(List.of(names), shown(actions, R.id.report_actions_list_view));
        return actions;
    }

    private static void choose(ReportActionsActivity actions, String name) {
        int i = shown(actions, R.id.report_actions_list_view).indexOf(name);
        ((ListView) actions.findViewById(R.id.report_actions_list_view)).performItemClick(null, i, i);
    }

    private static ReceiptActivity act(ReportActionsActivity actions, String name) {
        choose(actions, name);
        return next(actions, ReceiptActivity.class);
    }

    private static void press(View row, int button) {
        row.findViewById(button).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
