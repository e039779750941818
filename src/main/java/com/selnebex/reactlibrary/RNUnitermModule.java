/*
 * Native module registered to JavaScript as RNUniterm that fronts a service bound by class name
 * within the same app package. It binds to that service, pushes configuration changes through
 * UnitermNativeBridge and keeps API credentials in default shared preferences, encrypted by
 * KeystoreWrapper. Transaction requests run on a thread pool: oversized values are split into
 * bulk-data chunks, and each promise resolves with the reply as JSON text. It also zips the
 * service's log files for sharing, and it keeps a static reference to itself so other classes can
 * reach barcodeCaptured and the keyboard-capture flag.
 */
package com.selnebex.reactlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selnebex.uniterm.service.IUnitermService;
import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class RNUnitermModule extends ReactContextBaseJavaModule {
    /**
     * Threshold and chunk size, in characters (262,144). Any request value longer than this
     * travels as bulk data, cut into pieces no longer than this.
     */
    private Integer bulkDataMax = 1024*256;
    /**
     * Set by the constructor to the most recently created module, and null until one exists.
     */
    private static RNUnitermModule instance;
    /**
     * Toggled only from JavaScript and read through isCapturingKeyboardInput. It is volatile so
     * that reads on other threads see the latest value.
     */
    private volatile boolean capturingKeyboardInput = false;

    /**
     * Null until the binding callback fires, and null again after a disconnect. It is volatile
     * because request threads poll it while the binding callbacks assign it.
     */
    private volatile IUnitermService mUnitermService = null;
    private ServiceConnection mUnitermServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (this) {
                mUnitermService = IUnitermService.Stub.asInterface(service);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (this) {
                mUnitermService = null;
            }
        }
    };

    /**
     * Binding is asynchronous, so mUnitermService may still be null when this returns, which is
     * why request threads poll afterwards. A refused bind is only logged.
     */
    private void connectUniterm() {
        synchronized (this) {
            if (mUnitermService != null) return;

            Intent serviceIntent = new Intent();
            // Targets the service explicitly by class name within this app's own package;
            // BIND_AUTO_CREATE below starts it if it is not running.
            serviceIntent.setClassName(reactContext.getPackageName(), "com.selnebex.uniterm.service.UnitermService");

            boolean bound = reactContext.bindService(serviceIntent, mUnitermServiceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Log.d("RNUNITERM", "Unable to bind UniTerm service to context");
            }
        }
    }

    private final ReactApplicationContext reactContext;
    public RNUnitermModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
        // Each new module overwrites this, so getInstance returns the latest one.
        instance = this;
    }

    /**
     * Called from native code rather than JavaScript. It emits a global barcodeCaptured device
     * event with the code under key barcode.
     */
    public void barcodeCaptured(String barcode){
        WritableMap params = Arguments.createMap();
        params.putString("barcode", barcode);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("barcodeCaptured", params);
    }

    /**
     * This is both a lifecycle override and a JavaScript method. The native bridge is initialized
     * before the service is bound.
     */
    @Override
    @ReactMethod
    public void initialize() {
        UnitermNativeBridge.initialize(getReactApplicationContext());
        connectUniterm();
    }

    @ReactMethod
    public void register_product(String vendor_name, String major_version, String minor_version, String manuf_mfr,
                                 String manuf_model, String regcode, String processor_id,
                                 String disk_id, String device_serial) {
        UnitermNativeBridge.register_product(vendor_name, major_version, minor_version, manuf_mfr, manuf_model, regcode, processor_id, disk_id, device_serial);
    }

    @ReactMethod
    public void setHost(String host, Promise promise) {
        final HashMap<String, String> config = new HashMap<>();

        // Only the exact string production selects the live host; any other value selects the test
        // host.
        if(host.equals("production")){
            config.put("payment_server/host", "live.payments.example");
        }
        else{
            config.put("payment_server/host", "test.payments.example");
        }

        // Both hosts use port 443 with full certificate validation.
        config.put("payment_server/port", "443");
        config.put("payment_server/ssl_cert_validate", "full");
        modifyConfig(config, promise);
    }

    @ReactMethod
    public void setCustomHost(String server, String port, boolean enableLogging, Promise promise) {
        final HashMap<String, String> config = new HashMap<>();
        config.put("payment_server/host", server);
        config.put("payment_server/port", port);
        config.put("payment_server/ssl_cert_validate", "full");

        // The logging keys are added only when logging is enabled; otherwise only the host
        // settings are sent.
        if(enableLogging){
            config.put("logging/system", "file|console");
            config.put("logging/device", "file|console");
            config.put("logging/level", "error|warn|info|conn|tran_detail|mon_detail|debug");
        }

        modifyConfig(config, promise);
    }

    private void modifyConfig(final HashMap<String, String> config, final Promise promise){
        // Runs the bridge call on its own thread so the calling thread is not blocked. The promise
        // resolves with the bridge's boolean and is not rejected here.
        new Thread(){
            public void run() {
                boolean success = UnitermNativeBridge.modifyconfig(config);
                promise.resolve(success);
            }
        }.start();
    }

    @ReactMethod
    public void getHost() {}

    @ReactMethod
    public void getHostAppVersion(Promise promise) {
        try {
            PackageManager pm = reactContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(reactContext.getPackageName(), 0);
            // Resolves with the versionName from this app's own package info.
            promise.resolve(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void saveCredentials(ReadableMap credentials, Promise promise) {
        KeystoreWrapper wrapper = new KeystoreWrapper(this.reactContext);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.reactContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The key id is optional. When it is absent, any id saved earlier stays in preferences
        // untouched.
        if (credentials.hasKey("auth_apikey_id")) {
            editor.putString("auth_apikey_id", wrapper.encryptString(credentials.getString("auth_apikey_id")));
        }

        // The secret is always written. If encryption returns null, putString with a null value
        // removes the key, so the promise below resolves 0.
        editor.putString("auth_apikey_secret", wrapper.encryptString(credentials.getString("auth_apikey_secret")));

        // Drops older username and password entries so that only API key credentials remain.
        editor.remove("username");
        editor.remove("password");

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // credentialsAreSaved below already sees the change.
        editor.apply();
        promise.resolve(this.credentialsAreSaved() ? 1 : 0);
    }

    @ReactMethod
    public void checkForCredentials(Promise promise) {
        // Resolves 1 when an encrypted secret is stored and 0 otherwise; the key id is not
        // checked.
        promise.resolve(this.credentialsAreSaved() ? 1 : 0);
    }

    @ReactMethod
    public void logout(Promise promise) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.reactContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove("auth_apikey_id");
        editor.remove("auth_apikey_secret");

        editor.apply();
        // Resolves 0 after the removal, because apply has already updated the in-memory values.
        promise.resolve(this.credentialsAreSaved() ? 1 : 0);
    }

    @ReactMethod
    public void startCapturingKeyboardInput() { capturingKeyboardInput = true; }

    @ReactMethod
    public void stopCapturingKeyboardInput() { capturingKeyboardInput = false; }

    @ReactMethod
    public void request(ReadableMap params, Promise promise) {
        HashMap<String, String> map = readableMapToHashMap(params);
        // Stored API credentials are added unless both username and password are supplied. They
        // overwrite any auth_apikey_ entries in params, and if nothing is saved both become null.
        if(!params.hasKey("username") || !params.hasKey("password")) {
            HashMap<String, String> creds = getCredentials();
            map.put("auth_apikey_id", creds.get("auth_apikey_id"));
            map.put("auth_apikey_secret", creds.get("auth_apikey_secret"));
        }

        UnitermRequest request = new UnitermRequest();
        // THREAD_POOL_EXECUTOR lets several requests run at once instead of queueing on
        // AsyncTask's serial executor.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Pair(map, promise));
    }

    @ReactMethod
    public void backgroundRequest(ReadableMap params, Promise promise) {
        // Identical to request, which already does its work off the calling thread.
        this.request(params, promise);
    }

    @ReactMethod
    public void exportLogs(Promise promise) {
        try {
            // Zips are written to files/log_exports. A failed mkdir is only logged, and temp-file
            // creation in the missing directory then throws into the catch below.
            File export_dir = new File(this.reactContext.getFilesDir(), "log_exports");
            if(!export_dir.exists()){
                if (!export_dir.mkdir()) {
                    Log.d("EXPORTLOGS", "Unable to create export dir");
                }
            }
            File logpath = new File(this.reactContext.getFilesDir(), "uniterm");
            File logdir = new File(logpath, "logs");
            // listFiles returns null when the logs directory is missing or unreadable, and that
            // case is handled the same as an empty directory.
            File[] files = logdir.listFiles();
            if (files == null || files.length == 0){
                Log.d("EXPORTLOGS", "No log files found");
                promise.reject("EXPORTLOGS", "No log files found");
                return;
            }

            // createTempFile inserts a unique part between the prefix and the suffix, so repeated
            // exports never overwrite each other.
            File zipFile = File.createTempFile("uniterm.log.", ".zip", export_dir);
            FileOutputStream dest = new FileOutputStream(zipFile);
            BufferedInputStream origin = null;
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[2048];

            for (File f : files) {
                String path = f.getPath();
                FileInputStream fi = new FileInputStream(path);
                origin = new BufferedInputStream(fi, 2048);

                // Each entry is named by the text after the last slash in its path, so the zip
                // holds plain file names with no directories.
                ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            // The authority is the package name plus .fileprovider, and it must match a
            // FileProvider declared by the app.
            Uri uri = FileProvider.getUriForFile(this.reactContext, this.reactContext.getPackageName() + ".fileprovider", zipFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent chooser = Intent.createChooser(sendIntent, "Open with...");
            // The chooser opens only when some app handles ACTION_SEND, but the promise resolves
            // with the content URI either way.
            if(sendIntent.resolveActivity(reactContext.getPackageManager()) != null) {
                getCurrentActivity().startActivity(chooser);
            }
            promise.resolve(uri.toString());

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a zip or provider error, rejects the promise with that
            // exception.
            promise.reject(e);
        }
    }

    private Boolean credentialsAreSaved() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.reactContext);

        String secret = sharedPreferences.getString("auth_apikey_secret", null);
        // Credentials count as saved when the secret is present; the key id is optional.
        if (secret != null) {
            return true;
        }

        return false;
    }

    private HashMap<String, String> getCredentials() {
        HashMap<String, String> map = new HashMap<>();

        // Without a saved secret both values are null, and request then puts them into the map
        // unchanged.
        if (!this.credentialsAreSaved()) {
            map.put("auth_apikey_id", null);
            map.put("auth_apikey_secret", null);
            return map;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.reactContext);
        String id = sharedPreferences.getString("auth_apikey_id", null);
        String secret = sharedPreferences.getString("auth_apikey_secret", null);
        KeystoreWrapper wrapper = new KeystoreWrapper(this.reactContext);
        // The id may be absent because it is optional. A failed decryption comes back from
        // KeystoreWrapper as a null value, not as an exception.
        String apikeyId = wrapper.decryptString(id);
        String apikeySecret = wrapper.decryptString(secret);
        map.put("auth_apikey_id", apikeyId);
        map.put("auth_apikey_secret", apikeySecret);

        return map;
    }

    private HashMap<String, String> readableMapToHashMap(ReadableMap readableMap) {
        HashMap<String, String> hashmap = new HashMap<>();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();

            // Numbers are sent as double text, so 5 becomes "5.0", and booleans as "true" or
            // "false". Every other type goes through getString.
            if(readableMap.getType(key) == ReadableType.Number) {
                hashmap.put(key, String.valueOf(readableMap.getDouble(key)));
            } else if(readableMap.getType(key) == ReadableType.Boolean) {
                hashmap.put(key, String.valueOf(readableMap.getBoolean(key)));
            } else {
                hashmap.put(key, readableMap.getString(key));
            }
        }
        return hashmap;
    }

    public static RNUnitermModule getInstance() {
        // Null until a module has been constructed.
        return instance;
    }

    public boolean isCapturingKeyboardInput() {
        return capturingKeyboardInput;
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module among the native modules.
        return "RNUniterm";
    }

    /**
     * One task per request: doInBackground runs on a pool thread, and onPostExecute then resolves
     * the promise on the main thread.
     */
    private class UnitermRequest extends AsyncTask<Pair<HashMap<String, String>, Promise>, Void, HashMap<String, String>> {

        Promise callbackPromise;

        @Override
        protected HashMap<String, String> doInBackground(Pair<HashMap<String, String>, Promise>... pairs) {
            Bundle b = new Bundle();
            HashMap<String, String> data = pairs[0].first;
            // Stored for onPostExecute, which AsyncTask runs after this method returns.
            this.callbackPromise = pairs[0].second;
            HashMap<String, String> response = new HashMap<>();

            connectUniterm();
            // Polls at most 10 times, 500 ms apart, so a request waits up to about 5 seconds for
            // the binding before giving up.
            for (int i = 0; i < 10 && mUnitermService == null; i++) {
                try { Thread.sleep(500); } catch (Exception e) { }
            }
            synchronized (this) {
                if (mUnitermService == null) {
                    // A missing connection is reported as an ordinary DENY reply, not as a promise
                    // rejection.
                    response.put("code", "DENY");
                    response.put("verbiage", "Not connected to Uniterm Service");
                    return response;
                }
            }
            try {
                //Go through the map and convert to Bundle object for uniterm
                int bulkDataId = 0;
                String bulkFieldName = null;
                String bulkData = null;
                Iterator<String> it = data.keySet().iterator();
                while (it.hasNext()) {
                    String k = it.next();
                    String v = data.get(k);


                    //If the value exists and is over the threshold, then queue the value to be sent as BulkData
                    if (v != null && v.length() > bulkDataMax) {
                        bulkDataId = mUnitermService.getBulkDataId();
                        bulkFieldName = k;
                        bulkData = v;
                        continue;
                    }
                    b.putString(k, v);
                }

                //If there is data queued up to send as bulk, execute the process
                Bundle ret;
                if (bulkFieldName != null) {
                    //Pack the data into chunks by the maximum value
                    int numberOfBlocks = (int)Math.ceil((double) bulkData.length() / bulkDataMax);
                    for (int i = 0; i < numberOfBlocks; i++) {
                        int position = (i * bulkDataMax);
                        String chunk = bulkData.substring(position, Math.min(position + bulkDataMax, bulkData.length()));
                        // All chunks are pushed in order before the request that names the same
                        // bulk id and field is sent.
                        mUnitermService.pushBulkData(bulkDataId, chunk);
                    }
                    ret = mUnitermService.sendBulkDataRequest(bulkDataId, b, bulkFieldName);
                } else {
                    ret = mUnitermService.runTrans(b);
                }

                //Now handle getting any bulk data results
                if(ret.containsKey("BulkDataBlock")) {
                    StringBuilder sb = new StringBuilder();
                    boolean done = false;
                    String gotID = ret.getString("BulkDataBlock");
                    if(gotID != null) {
                        int dataBlockID = Integer.parseInt(gotID);
                        while(!done) {
                            String chunk = mUnitermService.fetchBulkData(dataBlockID);
                            if(chunk == null) {
                                done = true;
                            }
                            else {
                                sb.append(chunk);
                            }
                        }

                        ret.putString("DataBlock", sb.toString());
                    }
                }

                //Convert back to HashMap
                for(String key : ret.keySet()) {
                    response.put(key, ret.getString(key));
                }

            } catch (Exception e) {
                // Clears any partial results so the error reply carries only code and verbiage,
                // with the exception text as the verbiage.
                response.clear();
                response.put("code", "DENY");
                response.put("verbiage", e.toString());
            }

            return response;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            // The promise always resolves with a JSON object string, whether the reply came from
            // the service or is a local DENY.
            JSONObject jObj = new JSONObject(result);
            String json = jObj.toString();
            callbackPromise.resolve(json);
        }
    }
}
