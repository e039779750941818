/*
 * A runnable example, written as a Robolectric test, that calls the bridge module the way
 * JavaScript would and prints what each promise resolves with. It registers the service binder and
 * installs the key store provider before building and initializing the module. It then sets a
 * custom host, saves API credentials and sends a sale request, in that order.
 */
package com.selnebex.reactlibrary;

import android.app.Application;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.selnebex.uniterm.service.AndroidKeyStoreProvider;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the JS caller of RNUniterm: mvn -q test -Dtest=ReactExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReactExample {

    private static void print(String name, Consumer<Promise> method) throws Exception {
        // ReactStandIn.call idles the main looper until the promise settles, so each line shows
        // the settled value, or "no answer" if the wait runs out.
        System.out.println(name + " resolved " + ReactStandIn.call(method));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        ReactStandIn.registerUnitermService(app);
        RNUnitermModule uniterm = (RNUnitermModule) new RNUnitermPackage()
                .createNativeModules(new ReactApplicationContext(app)).get(0);
        uniterm.initialize();

        print("setCustomHost", p -> uniterm.setCustomHost("pay.example.net", "443", false, p));
        print("saveCredentials", p -> uniterm.saveCredentials(
                JavaOnlyMap.of("auth_apikey_id", "UTDEMOKEY01", "auth_apikey_secret", "uT-demo-secret-7f3a9c"), p));
        print("request", p -> uniterm.request(JavaOnlyMap.of("action", "sale", "amount", "12.34", "account", "4111111111111111", "expdate", "1230"), p));
    }
}
