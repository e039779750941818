/*
 * Hands React Native its native parts: createNativeModules supplies one RNUnitermModule built on
 * the given context, and createViewManagers one RNUSignatureManager, with new instances on each
 * call.
 */
package com.selnebex.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the RNUniterm module and the RNUSignatureView manager with React Native.
 */
public class RNUnitermPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so adding to or removing from it throws
        // UnsupportedOperationException.
        return Arrays.<NativeModule>asList(new RNUnitermModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new RNUSignatureManager());
    }
}
