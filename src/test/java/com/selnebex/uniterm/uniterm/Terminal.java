package com.selnebex.uniterm.uniterm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.selnebex.reactlibrary.KeystoreWrapper;
import com.selnebex.uniterm.service.AndroidKeyStoreProvider;
import com.selnebex.uniterm.service.CardDevice;
import com.selnebex.uniterm.service.PaymentServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the terminal tests share: the host's key store, stored settings and login, and waiting for
 * replies that the request client delivers from its thread.
 */
final class Terminal {
    static final String USER = "demo";
    static final String PASSWORD = "Demo1234!";
    static final String EXPIRED_USER = "expired";
    static final String EXPIRED_PASSWORD = "Expired1!";

    private Terminal() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host's key store, a connected Bluetooth card device and, when user is given, a login. */
    static void setUp(String user, String password) {
        AndroidKeyStoreProvider.install();
        Context context = context();
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("device/connection_type", "BT")
                .putString("device/identifier", "BT:00:11:22:33:44:55")
                .putString("device/type", "bt_pinpad");
        if (user != null) {
            KeystoreWrapper wrapper = new KeystoreWrapper(context);
            editor.putString("username", wrapper.encryptString(user))
                    .putString("password", wrapper.encryptString(password));
        }
        editor.commit();
    }

    /** Runs the main looper, clock included, until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and starts it as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Intent intent = started[0];
        if (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertNotNull(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /**
     * Clicks and, without running the main looper, waits until the request client has answered, so
     * that the reply comes before the screen's next frame, as the stand-ins' replies do.
     */
    static void clickAnswered(BaseActivity activity, int id) {
        try {
            Field field = RequestClient.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(activity.client);
            long answered = executor.getCompletedTaskCount();
            click(activity, id);
            while (executor.getCompletedTaskCount() == answered) {
                Thread.sleep(1);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks while the payment core is held, so that the request (or, after a screen's first one,
     * its reply) goes on only once the condition holds, as when a card device or the network
     * takes its time.
     */
    static void clickHeld(Activity activity, int id, BooleanSupplier condition) {
        synchronized (CardDevice.class) {
            synchronized (PaymentServer.getInstance()) {
                click(activity, id);
                waitFor(condition);
            }
        }
    }

    /** Waits for the activity to finish and hands its result back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        waitFor(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * The stand-in server keeps its state for the whole run: puts its expired user back as seeded,
     * for tests that change that user's password.
     */
    static void expireUser() {
        try {
            Field users = PaymentServer.class.getDeclaredField("users");
            users.setAccessible(true);
            Object user = ((Map<?, ?>) users.get(PaymentServer.getInstance())).get(EXPIRED_USER);
            for (String[] field : new String[][] {{"password", EXPIRED_PASSWORD}, {"passwordExpires", null}}) {
                Field f = user.getClass().getDeclaredField(field[0]);
                f.setAccessible(true);
                f.set(user, field[1] != null ? field[1] : (Object) 0L);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
