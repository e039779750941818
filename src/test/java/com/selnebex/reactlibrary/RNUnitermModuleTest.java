/*
 * Tests the React Native bridge module. Each test calls a promise-based method through
 * ReactStandIn.call, checks the value it settles with, then checks a side effect. The side effects
 * checked are the INI file in the app's files directory, the stored credentials, the JSON reply to
 * a payment request with and without a bound service, a log zip exported through a FileProvider,
 * and keyboard capture in MainActivity that turns key presses into a barcodeCaptured event. setUp
 * runs before each test, so every test gets a freshly built and initialized module.
 */
package com.selnebex.reactlibrary;

import static com.selnebex.reactlibrary.ReactStandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.view.KeyEvent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.selnebex.ini.IniParser;
import com.selnebex.uniterm.MainActivity;
import com.selnebex.uniterm.service.AndroidKeyStoreProvider;

import java.io.File;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import vendor.lib.data.RecordSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReactStandIn.ShadowReactContext.class, ReactStandIn.ShadowReactBridge.class, ReactStandIn.ShadowWritableNativeMap.class})
public class RNUnitermModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Key and value pairs in order for JavaOnlyMap.of; recurring is a boolean, not a string.
    private static final Object[] SALE = {"action", "sale", "amount", "12.34", "account", "4111111111111111", "expdate", "1230", "recurring", false};
    private RNUnitermModule module;

    @Before
    public void setUp() {
        // The key store provider is installed first; the module is then taken as the package's
        // first native module and initialized before any call.
        AndroidKeyStoreProvider.install();
        module = (RNUnitermModule) new RNUnitermPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
        module.initialize();
    }

    private String ini(String key) throws Exception {
        // The INI is parsed again on each call, so each assertion sees what is on disk after the
        // call before it.
        return new IniParser(new File(app.getFilesDir(), "uniterm/uniterm.ini").getPath()).get(key);
    }

    @Test
    public void hostsChangeTheIni() throws Exception {
        // setHost picks a preset host by name and writes it to the INI; each such call resolves
        // true.
        assertEquals(true, call(p -> module.setHost("production", p)));
        assertEquals("live.payments.example", ini("payment_server/host"));
        assertEquals(true, call(p -> module.setHost("test", p)));
        assertEquals("test.payments.example", ini("payment_server/host"));
        // When the third argument is true, the module also sets logging/system to file|console;
        // the later call with false is checked only for its host.
        assertEquals(true, call(p -> module.setCustomHost("pay.example.net", "8443", true, p)));
        assertEquals("pay.example.net", ini("payment_server/host"));
        assertEquals("8443", ini("payment_server/port"));
        assertEquals("file|console", ini("logging/system"));
        assertEquals(true, call(p -> module.setCustomHost("other.example.net", "443", false, p)));
        assertEquals("other.example.net", ini("payment_server/host"));
    }

    @Test
    public void credentialsAreSavedAndDropped() throws Exception {
        assertEquals("1.0", call(module::getHostAppVersion));
        // checkForCredentials resolves 0 when nothing is stored and 1 after saveCredentials;
        // logout resolves 0 and removes what was stored.
        assertEquals(0, call(module::checkForCredentials));
        assertEquals(1, call(p -> module.saveCredentials(JavaOnlyMap.of("auth_apikey_id", "id", "auth_apikey_secret", "secret"), p)));
        assertEquals(1, call(module::checkForCredentials));
        assertEquals(0, call(module::logout));
        assertEquals(0, call(module::checkForCredentials));
        // A map with only the secret still resolves 1.
        assertEquals(1, call(p -> module.saveCredentials(JavaOnlyMap.of("auth_apikey_secret", "secret"), p)));
    }

    private JSONObject request(Object... params) throws Exception {
        // request resolves with a JSON string, which is parsed here so fields can be read.
        return new JSONObject((String) call(p -> module.request(JavaOnlyMap.of(params), p)));
    }

    @Test
    public void requestWithoutServiceIsDenied() throws Exception {
        // No service binder is registered in this test, so the request is answered with DENY and
        // the not-connected verbiage.
        JSONObject reply = request(SALE);
        assertEquals("DENY", reply.getString("code"));
        assertEquals("Not connected to Uniterm Service", reply.getString("verbiage"));
    }

    @Test
    public void saleIsApprovedAndALongValueRoundTrips() throws Exception {
        // The service binder must be registered before the first request, so that the module's
        // bind succeeds.
        ReactStandIn.registerUnitermService(app);
        call(p -> module.saveCredentials(JavaOnlyMap.of("auth_apikey_id", "UTDEMOKEY01", "auth_apikey_secret", "uT-demo-secret-7f3a9c"), p));
        // The sale goes through backgroundRequest, and its ttid is what the later admin calls
        // refer to.
        JSONObject sale = new JSONObject((String) call(p -> module.backgroundRequest(JavaOnlyMap.of(SALE), p)));
        assertEquals("AUTH", sale.getString("code"));
        String ttid = sale.getString("ttid");
        // 16 characters repeated 32768 times gives 524288 characters, twice the 1024 * 256 chunk
        // size that UnitermServiceTest uses.
        String image = "0123456789abcdef".repeat(32768);
        assertEquals("SUCCESS", request("action", "admin", "admin", "imageadd", "ttid", ttid, "image_type", "sig", "image", image).getString("u_errorcode"));
        String images = request("action", "admin", "admin", "getimages", "ttid", ttid).getString("DataBlock");
        // getimages answers with a DataBlock, and the image field of its first record must equal
        // the upload exactly.
        assertEquals(image, new RecordSet(images).getField(0, "image"));
    }

    @Test
    public void exportLogsOffersAZip() throws Exception {
        // The custom host call with true runs first; register_product then writes the line the
        // exported log must contain.
        call(p -> module.setCustomHost("pay.example.net", "443", true, p));
        module.register_product("Selnebex", "1", "0", "Maker", "T1", "", "", "", "SN1");
        Uri uri = Uri.parse((String) call(module::exportLogs));
        // The URI uses the app's FileProvider authority, so the zip is opened through the content
        // resolver.
        assertEquals("com.selnebex.uniterm.fileprovider", uri.getAuthority());
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            // The zip's first entry is the log file.
            assertEquals("uniterm.log", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes()).contains("register_product vendor=Selnebex version=1.0"));
        }
    }

    @Test
    public void capturedKeysReachBarcodeCaptured() {
        // get() without create() gives an activity instance that has not gone through its
        // lifecycle; only its dispatchKeyEvent is used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        module.startCapturingKeyboardInput();
        for (int key : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER}) {
            // While capture is on, the activity must consume both the down and the up event of
            // each key.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        module.stopCapturingKeyboardInput();
        // The last JS call carries the event name and a payload map. The barcode is the digits 4,
        // 0 and 7, without Enter.
        Object[] emitted = ReactStandIn.jsCalls.get(ReactStandIn.jsCalls.size() - 1);
        assertEquals("barcodeCaptured", emitted[0]);
        assertEquals("407", ((ReactStandIn.ShadowWritableNativeMap) Shadow.extract(emitted[1])).values.get("barcode"));
    }
}
