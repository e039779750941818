/*
 * Stand-in for the payment server that the terminal's native library talks to; the real server
 * cannot be reached here. It keeps its own small seed (users, one API key pair, stored cards,
 * merchant details) and everything it records (transactions, batches, images) in memory, one
 * instance per class loader, and computes every reply from the request and that record.
 */
package com.selnebex.uniterm.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import vendor.lib.data.RecordSet;

public class PaymentServer {
    private static final PaymentServer instance = new PaymentServer();

    private static final String[] TRANSACTION_COLUMNS = {"ttid", "type", "amount", "tax", "ordernum", "custref",
            "comments", "account", "card", "entrymode", "authnum", "batnum", "code", "laneid", "timestamp"};
    private static final String[] BATCH_COLUMNS = {"BatchNum", "count", "total", "timestamp"};
    private static final String[] CARD_COLUMNS = {"token", "account", "card", "expdate", "cardholdername"};
    private static final String[] IMAGE_COLUMNS = {"ttid", "image_type", "image"};
    private static final String[] MERCHANT_COLUMNS = {"merch_name", "merch_addr1", "merch_addr2", "merch_addr3",
            "merch_phone", "merch_email", "merch_url", "merch_id"};
    private static final long PASSWORD_LIFETIME_SECS = 90L * 24 * 3600;

    private static final String OPEN = "open";
    private static final String SETTLED = "settled";
    private static final String FAILED = "failed";
    private static final String VOIDED = "voided";
    private static final String COMPLETED = "completed";
    private static final String CANCEL = "cancel";

    /**
     * Card data as the server receives it: from the card device, a stored token, an earlier
     * transaction or keyed entry.
     */
    public static class Card {
        final String number;
        final String expdate;
        final String holder;
        final String entryMode;

        public Card(String number, String expdate, String holder, String entryMode) {
            this.number = number == null ? "" : number.replaceAll("[^0-9]", "");
            this.expdate = expdate == null ? "" : expdate.replaceAll("[^0-9]", "");
            this.holder = holder == null ? "" : holder;
            this.entryMode = entryMode;
        }

        String masked() {
            int shown = Math.min(4, number.length());
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < number.length() - shown; i++) {
                out.append('X');
            }
            return out.append(number.substring(number.length() - shown)).toString();
        }

        String type() {
            if (number.startsWith("4")) return "VISA";
            if (number.matches("5[1-5].*") || number.matches("2[2-7].*")) return "MC";
            if (number.matches("3[47].*")) return "AMEX";
            if (number.matches("6(011|5|4[4-9]).*")) return "DISC";
            return "UNKNOWN";
        }

        /**
         * Null when the card can be charged, else the decline verbiage.
         */
        String declineReason() {
            if (number.length() < 12 || number.length() > 19 || !luhnValid(number)) {
                return "INVALID CARD NUMBER";
            }
            if (expdate.length() != 4) {
                return "INVALID EXPIRATION DATE";
            }
            int month = Integer.parseInt(expdate.substring(0, 2));
            int year = 2000 + Integer.parseInt(expdate.substring(2));
            if (month < 1 || month > 12) {
                return "INVALID EXPIRATION DATE";
            }
            if (YearMonth.of(year, month).isBefore(YearMonth.now())) {
                return "EXPIRED CARD";
            }
            return null;
        }

        static boolean luhnValid(String digits) {
            int sum = 0;
            for (int i = 0; i < digits.length(); i++) {
                int d = digits.charAt(digits.length() - 1 - i) - '0';
                if (i % 2 == 1) {
                    d *= 2;
                    if (d > 9) d -= 9;
                }
                sum += d;
            }
            return sum % 10 == 0;
        }
    }

    private static class User {
        String password;
        long passwordExpires;

        User(String password, long passwordExpires) {
            this.password = password;
            this.passwordExpires = passwordExpires;
        }
    }

    private static class Transaction {
        final HashMap<String, String> row = new HashMap<>();
        Card card;
        BigDecimal amount;
        String state;
        long time;
        Batch batch;
    }

    private static class Batch {
        final int number;
        final long opened;
        long settled;

        Batch(int number, long opened) {
            this.number = number;
            this.opened = opened;
        }
    }

    private final HashMap<String, User> users = new HashMap<>();
    private final HashMap<String, String> apiKeys = new HashMap<>();
    private final LinkedHashMap<String, HashMap<String, String>> storedCards = new LinkedHashMap<>();
    private final HashMap<String, Card> storedCardData = new HashMap<>();
    private final LinkedHashMap<String, String> merchant = new LinkedHashMap<>();
    private final LinkedHashMap<String, Transaction> transactions = new LinkedHashMap<>();
    private final ArrayList<Batch> batches = new ArrayList<>();
    private final LinkedHashMap<String, HashMap<String, String>> images = new LinkedHashMap<>();
    private long nextTtid = 1000001;
    private Batch openBatch;

    private PaymentServer() {
        long now = now();
        users.put("demo", new User("Demo1234!", now + PASSWORD_LIFETIME_SECS));
        users.put("expired", new User("Expired1!", now - 24 * 3600));
        apiKeys.put("UTDEMOKEY01", "uT-demo-secret-7f3a9c");

        storeCard("TKN4111DEMO01", new Card("4111111111111111", "1230", "Demo Customer", "STORED"));
        storeCard("TKN5454DEMO02", new Card("5454545454545454", "0629", "Jane Tester", "STORED"));

        merchant.put("merch_name", "Selnebex Demo Store");
        merchant.put("merch_addr1", "100 Example Street");
        merchant.put("merch_addr2", "Suite 5");
        merchant.put("merch_addr3", "Springfield, ST 00000");
        merchant.put("merch_phone", "555-0100");
        merchant.put("merch_email", "store@example.com");
        merchant.put("merch_url", "https://www.example.com");
        merchant.put("merch_id", "800000000001");

        openBatch = new Batch(1, now);
        batches.add(openBatch);
    }

    public static PaymentServer getInstance() {
        return instance;
    }

    private void storeCard(String token, Card card) {
        HashMap<String, String> row = new HashMap<>();
        row.put("token", token);
        row.put("account", card.masked());
        row.put("card", card.type());
        row.put("expdate", card.expdate);
        row.put("cardholdername", card.holder);
        storedCards.put(token, row);
        storedCardData.put(token, card);
    }

    /**
     * Runs one request. The card is what the card device read, or null when the request carries
     * its own card source.
     */
    public synchronized HashMap<String, String> process(HashMap<String, String> request, Card card) {
        String username = value(request, "username");
        String apiKeyId = value(request, "auth_apikey_id");
        User user = null;
        if (!apiKeyId.isEmpty()) {
            if (!value(request, "auth_apikey_secret").equals(apiKeys.get(apiKeyId))) {
                return deny("AUTH_ERROR", "Invalid credentials");
            }
        } else {
            user = users.get(username);
            if (user == null || !user.password.equals(value(request, "password"))) {
                return deny("AUTH_ERROR", "Invalid credentials");
            }
        }

        String action = normalize(value(request, "action"));
        String admin = normalize(value(request, "admin"));
        if (action.equals("chkpwd")) {
            HashMap<String, String> reply = success("Credentials accepted");
            if (user != null) {
                reply.put("pass_expire_secs", String.valueOf(Math.max(0, user.passwordExpires - now())));
            }
            return reply;
        }
        if (action.equals("admin") && admin.equals("chngpwd")) {
            return changePassword(user, value(request, "pwd"));
        }
        if (user != null && user.passwordExpires <= now()) {
            return deny("DENIED", "CHANGE PASSWORD NOW");
        }

        switch (action) {
            case "sale":
            case "preauth":
            case "return":
            case "preauthcomplete":
                return pay(action, request, card);
            case "void":
            case "reversal":
                return cancel(action, request);
            case "settle":
                return settle(value(request, "batch"));
            case "admin":
                return admin(admin, request);
            default:
                return deny("INVALID_REQUEST", "Unknown action");
        }
    }

    private HashMap<String, String> changePassword(User user, String newPassword) {
        if (user == null) {
            return deny("DENIED", "Password change needs a user login");
        }
        if (newPassword.length() < 8 || newPassword.equals(user.password)) {
            return deny("DENIED", "New password must have 8 characters or more and differ from the old one");
        }
        user.password = newPassword;
        user.passwordExpires = now() + PASSWORD_LIFETIME_SECS;
        HashMap<String, String> reply = success("Password changed");
        reply.put("pass_expire_secs", String.valueOf(PASSWORD_LIFETIME_SECS));
        return reply;
    }

    private HashMap<String, String> pay(String action, HashMap<String, String> request, Card card) {
        Transaction original = null;
        String ttid = value(request, "ttid");
        if (!ttid.isEmpty()) {
            original = transactions.get(ttid);
            if (original == null || original.state.equals(FAILED)) {
                return deny("DENIED", "Transaction not found");
            }
        }
        if (action.equals("preauthcomplete")
                && (original == null || !original.row.get("type").equals("PREAUTH") || !original.state.equals(OPEN))) {
            return deny("DENIED", "No open preauth for this ttid");
        }

        BigDecimal amount = parseAmount(value(request, "amount"));
        if (amount == null && original != null) {
            amount = original.amount;
        }
        if (amount == null || amount.signum() <= 0) {
            return deny("DENIED", "Invalid amount");
        }
        if (original != null && (action.equals("return") || action.equals("preauthcomplete"))
                && amount.compareTo(original.amount) > 0) {
            return deny("DENIED", "Amount exceeds the original transaction");
        }

        if (card == null) {
            String token = value(request, "token");
            if (!token.isEmpty()) {
                card = storedCardData.get(token);
                if (card == null) {
                    return deny("DENIED", "Invalid token");
                }
            } else if (original != null) {
                card = new Card(original.card.number, original.card.expdate, original.card.holder, "STORED");
            } else if (!value(request, "account").isEmpty()) {
                card = new Card(value(request, "account"), value(request, "expdate"),
                        value(request, "cardholdername"), "MANUAL");
            } else {
                return deny("DENIED", "No card data");
            }
        }

        String decline = card.declineReason();
        String cv = value(request, "cv");
        if (decline == null && !cv.isEmpty() && !cv.matches("[0-9]{3,4}")) {
            decline = "INVALID CVV";
        }

        Transaction t = record(action.toUpperCase(), amount, request, card);
        t.state = decline == null ? OPEN : FAILED;
        t.row.put("code", decline == null ? "AUTH" : "DENY");
        if (decline == null) {
            t.row.put("authnum", String.format("%06d", (Long.parseLong(t.row.get("ttid")) * 7919) % 1000000));
            if (action.equals("preauthcomplete")) {
                original.state = COMPLETED;
            }
        } else {
            t.row.put("authnum", "");
        }

        HashMap<String, String> reply = decline == null ? success("APPROVED") : deny("DENIED", decline);
        reply.put("ttid", t.row.get("ttid"));
        reply.put("auth", t.row.get("authnum"));
        reply.put("batch", t.row.get("batnum"));
        reply.put("account", t.row.get("account"));
        reply.put("cardtype", t.row.get("card"));
        reply.put("rcpt_entry_mode", card.entryMode);
        reply.put("amount", t.row.get("amount"));
        reply.put("timestamp", String.valueOf(t.time));
        return reply;
    }

    private HashMap<String, String> cancel(String action, HashMap<String, String> request) {
        Transaction original = transactions.get(value(request, "ttid"));
        if (original == null || !original.state.equals(OPEN) || original.batch != openBatch) {
            return deny("DENIED", "Transaction not found in the open batch");
        }
        original.state = VOIDED;
        Transaction t = record(action.toUpperCase(), original.amount, request, original.card);
        t.state = CANCEL;
        t.row.put("code", "AUTH");
        t.row.put("authnum", original.row.get("authnum"));

        HashMap<String, String> reply = success(action.equals("void") ? "VOIDED" : "REVERSED");
        reply.put("ttid", t.row.get("ttid"));
        reply.put("auth", t.row.get("authnum"));
        reply.put("batch", t.row.get("batnum"));
        reply.put("account", t.row.get("account"));
        reply.put("cardtype", t.row.get("card"));
        reply.put("amount", t.row.get("amount"));
        reply.put("timestamp", String.valueOf(t.time));
        return reply;
    }

    private HashMap<String, String> settle(String batchNumber) {
        if (!batchNumber.equals(String.valueOf(openBatch.number))) {
            return deny("DENIED", "Batch not open");
        }
        Batch settled = openBatch;
        settled.settled = now();
        openBatch = new Batch(settled.number + 1, settled.settled);
        batches.add(openBatch);
        for (Transaction t : transactions.values()) {
            if (t.batch == settled && t.state.equals(OPEN)) {
                // An uncompleted preauth is not captured, so it waits in the new batch.
                if (t.row.get("type").equals("PREAUTH")) {
                    t.batch = openBatch;
                    t.row.put("batnum", String.valueOf(openBatch.number));
                } else {
                    t.state = SETTLED;
                }
            }
        }
        HashMap<String, String> row = batchRow(settled);
        HashMap<String, String> reply = success("BATCH SETTLED");
        reply.put("batch", row.get("BatchNum"));
        reply.put("count", row.get("count"));
        reply.put("total", row.get("total"));
        reply.put("timestamp", String.valueOf(settled.settled));
        return reply;
    }

    private HashMap<String, String> admin(String admin, HashMap<String, String> request) {
        HashMap<String, String> reply = success("SUCCESS");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        switch (admin) {
            case "gut":
            case "gl":
            case "gft":
                String state = admin.equals("gut") ? OPEN : admin.equals("gl") ? SETTLED : FAILED;
                for (Transaction t : transactions.values()) {
                    if (t.state.equals(state) && inRange(t.time, request)) {
                        rows.add(t.row);
                    }
                }
                reply.put("DataBlock", RecordSet.format(rows, TRANSACTION_COLUMNS));
                return reply;
            case "bt":
            case "pbt":
                for (Batch b : batches) {
                    boolean wanted = admin.equals("bt")
                            ? b == openBatch && hasOpenTransactions(b) && inRange(b.opened, request)
                            : b.settled != 0 && inRange(b.settled, request);
                    if (wanted) {
                        rows.add(batchRow(b));
                    }
                }
                reply.put("DataBlock", RecordSet.format(rows, BATCH_COLUMNS));
                return reply;
            case "recurringlist":
                String type = value(request, "type");
                if (type.isEmpty() || type.equals("store")) {
                    rows.addAll(storedCards.values());
                }
                reply.put("DataBlock", RecordSet.format(rows, CARD_COLUMNS));
                return reply;
            case "merchinfo":
                reply.putAll(merchant);
                rows.add(new HashMap<>(merchant));
                reply.put("DataBlock", RecordSet.format(rows, MERCHANT_COLUMNS));
                return reply;
            case "imageadd": {
                String ttid = value(request, "ttid");
                String image = value(request, "image");
                if (!transactions.containsKey(ttid) || image.isEmpty()) {
                    return deny("DENIED", "Image needs a known ttid and image data");
                }
                HashMap<String, String> row = new HashMap<>();
                row.put("ttid", ttid);
                row.put("image_type", value(request, "image_type"));
                row.put("image", image);
                images.put(ttid + "/" + row.get("image_type"), row);
                reply.put("verbiage", "Image added");
                return reply;
            }
            case "getimages": {
                String ttid = value(request, "ttid");
                String imageType = value(request, "image_type");
                for (HashMap<String, String> row : images.values()) {
                    if (row.get("ttid").equals(ttid) && (imageType.isEmpty() || row.get("image_type").equals(imageType))) {
                        rows.add(row);
                    }
                }
                reply.put("DataBlock", RecordSet.format(rows, IMAGE_COLUMNS));
                return reply;
            }
            default:
                return deny("INVALID_REQUEST", "Unknown admin request");
        }
    }

    private Transaction record(String type, BigDecimal amount, HashMap<String, String> request, Card card) {
        Transaction t = new Transaction();
        String ttid = String.valueOf(nextTtid++);
        t.card = card;
        t.amount = amount;
        t.time = now();
        t.batch = openBatch;
        t.row.put("ttid", ttid);
        t.row.put("type", type);
        t.row.put("amount", amount.toPlainString());
        t.row.put("tax", value(request, "tax"));
        t.row.put("ordernum", value(request, "ordernum"));
        t.row.put("custref", value(request, "custref"));
        t.row.put("comments", value(request, "comments"));
        t.row.put("account", card.masked());
        t.row.put("card", card.type());
        t.row.put("entrymode", card.entryMode);
        t.row.put("batnum", String.valueOf(openBatch.number));
        t.row.put("laneid", value(request, "laneid"));
        t.row.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(t.time * 1000)));
        transactions.put(ttid, t);
        return t;
    }

    private boolean hasOpenTransactions(Batch b) {
        for (Transaction t : transactions.values()) {
            if (t.batch == b && t.state.equals(OPEN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Count and total over the captured transactions of a batch: sales and completions add, returns
     * subtract, preauths are left out.
     */
    private HashMap<String, String> batchRow(Batch b) {
        int count = 0;
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (Transaction t : transactions.values()) {
            String type = t.row.get("type");
            if (t.batch != b || !(t.state.equals(OPEN) || t.state.equals(SETTLED)) || type.equals("PREAUTH")) {
                continue;
            }
            count++;
            total = type.equals("RETURN") ? total.subtract(t.amount) : total.add(t.amount);
        }
        HashMap<String, String> row = new HashMap<>();
        row.put("BatchNum", String.valueOf(b.number));
        row.put("count", String.valueOf(count));
        row.put("total", total.toPlainString());
        long time = b.settled != 0 ? b.settled : b.opened;
        row.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(time * 1000)));
        return row;
    }

    private static boolean inRange(long epochSeconds, HashMap<String, String> request) {
        LocalDate day = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
        try {
            String bdate = value(request, "bdate");
            String edate = value(request, "edate");
            return (bdate.isEmpty() || !day.isBefore(LocalDate.parse(bdate)))
                    && (edate.isEmpty() || !day.isAfter(LocalDate.parse(edate)));
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static BigDecimal parseAmount(String amount) {
        try {
            return amount.isEmpty() ? null : new BigDecimal(amount.replace("$", "").replace(",", "").trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static HashMap<String, String> success(String verbiage) {
        HashMap<String, String> reply = new HashMap<>();
        reply.put("u_errorcode", "SUCCESS");
        reply.put("code", "AUTH");
        reply.put("verbiage", verbiage);
        return reply;
    }

    static HashMap<String, String> deny(String errorCode, String verbiage) {
        HashMap<String, String> reply = new HashMap<>();
        reply.put("u_errorcode", errorCode);
        reply.put("code", "DENY");
        reply.put("verbiage", verbiage);
        return reply;
    }

    private static String normalize(String action) {
        return action.toLowerCase().replaceAll("[^a-z]", "");
    }

    private static String value(Map<String, String> request, String key) {
        String v = request.get(key);
        return v == null ? "" : v;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
