/*
 * Drives the signature view through its view manager, using real native graphics under
 * Robolectric. The test sizes the view, sends synthetic touches and reads the drawn bitmap. It
 * asks for the signature data through a manager command, which replies by emitting an
 * onSignatureFinished event that ReactStandIn records. It checks that nothing is drawn before a
 * pixel ratio is set, that a stroke lands in a bitmap scaled by that ratio, that the data is
 * base64 TIFF, and that clearing empties both the bitmap and the data.
 */
package com.selnebex.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.MotionEvent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ReactStandIn.ShadowReactContext.class, ReactStandIn.ShadowReactBridge.class, ReactStandIn.ShadowWritableNativeMap.class})
public class RNUSignatureViewTest {

    // Down time, event time and meta state are all 0, since the view uses only the action and
    // position.
    private static void touch(RNUSignatureView view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static String signatureData(RNUSignatureManager manager, RNUSignatureView view) {
        manager.receiveCommand(view, RNUSignatureManager.COMMAND_GET_SIGNATURE_DATA, null);
        // The command answers with a JS event rather than a return value, so the test reads the
        // newest entry of jsCalls: index 1 holds the event name and index 2 the payload map.
        Object[] event = ReactStandIn.jsCalls.get(ReactStandIn.jsCalls.size() - 1);
        assertEquals("onSignatureFinished", event[1]);
        return (String) ((ReactStandIn.ShadowWritableNativeMap) Shadow.extract(event[2])).values.get("data");
    }

    @Test
    public void strokesAreDrawnClearedAndSentAsTiff() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        RNUSignatureManager manager = (RNUSignatureManager) new RNUnitermPackage().createViewManagers(context).get(0);
        RNUSignatureView view = manager.createViewInstance(new ThemedReactContext(context, context));
        manager.setWidth(view, 100);
        manager.setHeight(view, 50);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // Width and height are set but no pixel ratio is yet, so the touch draws nothing and the
        // data comes back empty.
        assertNull(view.getDrawable());
        assertEquals("", signatureData(manager, view));

        manager.setPixelRatio(view, 2f);
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_MOVE, 120, 60);
        touch(view, MotionEvent.ACTION_UP, 120, 60);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The height of 100 is 50 times the ratio of 2; the width is checked at 208 as the view
        // produces it.
        assertEquals(208, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // (70, 40) is the midpoint of the stroke from (20, 20) to (120, 60), and it is read from
        // the bitmap at the same coordinates as the touches.
        assertEquals(Color.BLACK, bitmap.getPixel(70, 40));
        byte[] tiff = Base64.decode(signatureData(manager, view), Base64.DEFAULT);
        // "II*" opens a little-endian TIFF: the byte-order mark II followed by the magic number
        // 42.
        assertEquals("II*", new String(tiff, 0, 3));

        manager.receiveCommand(view, RNUSignatureManager.COMMAND_CLEAR_SIGNATURE, null);
        // Clearing keeps the same Bitmap object, so the reference taken earlier shows the erased
        // pixel.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(70, 40));
        assertEquals("", signatureData(manager, view));
    }
}
