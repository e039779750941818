/*
 * Exposes RNUSignatureView to React Native as a native component named by REACT_CLASS. The layout
 * props width, height and pixelRatio are forwarded to the view, which builds its drawing surface
 * once the other values are set. JavaScript drives it through two numeric commands. Fetching the
 * signature returns nothing directly; instead it fires an onSignatureFinished event carrying the
 * encoded image. Clearing wipes the drawing, and the view itself then emits onSignatureCleared.
 */
package com.selnebex.reactlibrary;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

import javax.annotation.Nullable;

public class RNUSignatureManager extends SimpleViewManager<RNUSignatureView> {

    /**
     * Must match the component name used on the JavaScript side; getName returns it.
     */
    static public final String REACT_CLASS = "RNUSignatureView";

    /**
     * These ids are the values that getCommandsMap publishes and that receiveCommand switches on.
     */
    public static final int COMMAND_GET_SIGNATURE_DATA = 1;
    public static final int COMMAND_CLEAR_SIGNATURE = 2;


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public RNUSignatureView createViewInstance(ThemedReactContext reactContext) {
      return new RNUSignatureView(reactContext);
    }

    @ReactProp(name = "width")
    public void setWidth(RNUSignatureView view, @Nullable int width){
        view.setWidth(width);
    }

    @ReactProp(name = "height")
    public void setHeight(RNUSignatureView view, @Nullable int height){
        view.setHeight(height);
    }

    @ReactProp(name = "pixelRatio")
    public void setPixelRatio(RNUSignatureView view, @Nullable float pixelRatio){
        view.setPixelRatio(pixelRatio);
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        // Maps the JavaScript command names to the ids, so renaming a key here changes what
        // JavaScript must call.
        return MapBuilder.of(
                "getSignatureData", COMMAND_GET_SIGNATURE_DATA,
                "clearSignature", COMMAND_CLEAR_SIGNATURE
        );
    }

    @Override
    public void receiveCommand(RNUSignatureView view, int commandType, @Nullable ReadableArray args) {

        switch (commandType) {
            case COMMAND_GET_SIGNATURE_DATA: {
                // The result goes out as an event addressed to this view's id. Under key data it
                // carries the Base64 text, or an empty string when the converter returned no
                // bytes.
                WritableMap event = new WritableNativeMap();
                event.putString("data", view.parseEnteredSignature());
                ((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "onSignatureFinished", event);
                return;
            }

            // Clearing needs no arguments, and args is ignored by both commands.
            case COMMAND_CLEAR_SIGNATURE: {
                view.clearEnteredSignature();
            }
        }
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Registers the three events as bubbling under their own names, so JavaScript props with
        // the same names receive them. The view sends onSignatureStarted and onSignatureCleared,
        // and receiveCommand sends onSignatureFinished.
        return MapBuilder.builder()
                .put(
                        "onSignatureFinished",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onSignatureFinished")
                        )
                )
                .put(
                        "onSignatureStarted",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onSignatureStarted")
                        )
                )
                .put(
                        "onSignatureCleared",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onSignatureCleared")
                        )
                )
                .build();
    }
}
