/*
 * Lets React Native code run under Robolectric without its native library. One shadow makes
 * getJSModule return a proxy that records every JS call's arguments in jsCalls. Another turns
 * ReactBridge's static setup into a no-op, and a third keeps WritableNativeMap's string entries in
 * a plain map. call turns a promise-based method into a blocking call, and registerUnitermService
 * makes binding to the service return a real binder.
 */
package com.selnebex.reactlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.selnebex.uniterm.service.UnitermService;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for what needs React Native's native library: the JS modules (each call's arguments go
 * to jsCalls) and WritableNativeMap (its values are kept in its shadow).
 */
public final class ReactStandIn {
    /**
     * Nothing here clears the list, so tests read its last entry; copy-on-write lets calls from
     * other threads add entries while a test is reading.
     */
    public static final List<Object[]> jsCalls = new CopyOnWriteArrayList<>();

    /** Calls method with a promise, runs the main looper until it settles, returns the value. */
    public static Object call(Consumer<Promise> method) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The proxy handles every Promise method: resolve completes the future with its first
        // argument, and any other method completes it exceptionally with the arguments in the
        // message.
        method.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, m, args) -> m.getName().equals("resolve") ? result.complete(args[0])
                        : result.completeExceptionally(new AssertionError("rejected " + Arrays.toString(args)))));
        // The loop runs up to 400 rounds of 25 ms, about 10 seconds, and idles the main looper in
        // each round so posted callbacks run.
        for (int i = 0; i < 400 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // On timeout getNow returns the string "no answer". A rejection instead makes getNow throw
        // a CompletionException wrapping the AssertionError.
        return result.getNow("no answer");
    }

    public static void registerUnitermService(Application app) {
        Intent intent = new Intent().setClassName(app, UnitermService.class.getName());
        // The binder comes from a created service instance, so a bindService call with this intent
        // connects straight to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(UnitermService.class).create().get().onBind(intent));
    }

    @Implements(ReactContext.class)
    public static class ShadowReactContext {
        @Implementation
        protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
            // Every method of the JS interface appends its argument array to jsCalls; for void
            // methods the proxy's return value is ignored.
            return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                    (proxy, method, args) -> jsCalls.add(args)));
        }
    }

    @Implements(ReactBridge.class)
    public static class ShadowReactBridge {
        /**
         * Does nothing, so no native setup runs.
         */
        @Implementation
        protected static void staticInit() {}
    }

    @Implements(WritableNativeMap.class)
    public static class ShadowWritableNativeMap {
        public final Map<String, Object> values = new HashMap<>();

        /**
         * No native peer is created; the shadow's map holds the data.
         */
        @Implementation
        protected static HybridData initHybrid() { return null; }

        /**
         * Only putString is recorded, and tests read the values back by key.
         */
        @Implementation
        protected void putString(String key, String value) { values.put(key, value); }
    }
}
