package com.selnebex.uniterm.uniterm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import vendor.lib.client.core.listeners.DiagnosticListener;
import vendor.lib.data.RecordSet;

/**
 * Runs requests through the native bridge one at a time on a background thread and hands every
 * reply to the activity, which is the DiagnosticListener, on the main thread. Replies that arrive
 * after the activity is destroyed are dropped.
 */
public class RequestClient {
    private final Activity activity;
    private final DiagnosticListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;

    public RequestClient(Activity activity) {
        this.activity = activity;
        this.listener = (DiagnosticListener) activity;

        // One thread, so requests run in the order they were sent. It ends when idle.
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, "RequestClient");
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            if (!activity.isDestroyed()) {
                callback.run();
            }
        });
    }

    /**
     * Runs the request on the client's thread and hands a SUCCESS reply to onSuccess, any other to
     * onError. Progress messages go to onDiagnosticProgress when asked for. A failure inside the
     * bridge still yields a reply, so the screen waiting for it can go on.
     */
    private void run(HashMap<String, String> request, boolean showProgress,
                     Consumer<HashMap<String, String>> onSuccess, Consumer<HashMap<String, String>> onError) {
        Consumer<HashMap<String, String>> progress = !showProgress ? null : message -> {
            HashMap<String, String> copy = new HashMap<>(message);
            deliver(() -> listener.onDiagnosticProgress(copy));
        };
        executor.execute(() -> {
            HashMap<String, String> reply;
            try {
                reply = UnitermNativeBridge.runTrans(request, progress);
            } catch (RuntimeException e) {
                reply = new HashMap<>();
                reply.put("u_errorcode", "INTERNAL_ERROR");
                reply.put("code", "DENY");
                reply.put("verbiage", e.toString());
            }
            HashMap<String, String> result = reply;
            deliver(() -> ("SUCCESS".equalsIgnoreCase(result.get("u_errorcode")) ? onSuccess : onError).accept(result));
        });
    }

    public void initialize() {
        executor.execute(() -> UnitermNativeBridge.initialize(activity.getApplicationContext()));
    }

    /**
     * The device types go to onDeviceTypesReceived. The bonded Bluetooth devices go to
     * onBluetoothDevicesReceived as a record set of name, mac and uid; without Bluetooth access
     * no list is sent.
     */
    public void loadDevices() {
        executor.execute(() -> {
            String deviceTypes = UnitermNativeBridge.getDeviceTypes();
            deliver(() -> listener.onDeviceTypesReceived(deviceTypes));

            String bluetoothDevices = readBondedDevices();
            if (bluetoothDevices != null) {
                deliver(() -> listener.onBluetoothDevicesReceived(bluetoothDevices));
            }
        });
    }

    private String readBondedDevices() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return null;
        }

        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("name", device.getName());
                    row.put("mac", device.getAddress());
                    row.put("uid", "");
                    rows.add(row);
                }
            }
            return RecordSet.format(rows, "name", "mac", "uid");
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Every reply goes to onResponse.
     */
    public void sendRequest(HashMap<String, String> request) {
        run(request, false, listener::onResponse, listener::onResponse);
    }

    /**
     * SUCCESS goes to onResponse, anything else to onErrorResponse.
     */
    public void sendRequest(HashMap<String, String> request, boolean showProgress) {
        run(request, showProgress, listener::onResponse, listener::onErrorResponse);
    }

    /**
     * Every reply goes to onDiagnosticResponse.
     */
    public void send(HashMap<String, String> request) {
        run(request, false, listener::onDiagnosticResponse, listener::onDiagnosticResponse);
    }

    /**
     * A request through the card device. SUCCESS goes to onDiagnosticSuccess, anything else to
     * onDiagnosticResponse.
     */
    public void sendWithDevice(HashMap<String, String> request, boolean showProgress) {
        run(request, showProgress, listener::onDiagnosticSuccess, listener::onDiagnosticResponse);
    }

    /**
     * badlanesOk true is the forced load, false the full load. SUCCESS goes to
     * onDiagnosticResult, anything else to onErrorResponse.
     */
    public void requestDeviceLoad(HashMap<String, String> params, Boolean badlanesOk) {
        HashMap<String, String> request = new HashMap<>(params);
        request.put("u_action", "deviceload");
        request.put("u_badlanesok", Boolean.TRUE.equals(badlanesOk) ? "yes" : "no");
        run(request, false, listener::onDiagnosticResult, listener::onErrorResponse);
    }

    /**
     * Asks the configured device for its version. SUCCESS goes to onDiagnosticResult, anything
     * else to onErrorResponse.
     */
    public void requestDeviceVersion() {
        HashMap<String, String> device = BaseActivity.readDeviceSettings(activity);
        HashMap<String, String> request = new HashMap<>();
        request.put("u_action", "deviceversion");
        request.put("u_device", device.get("deviceIdentifier"));
        request.put("u_devicetype", device.get("deviceType"));
        run(request, false, listener::onDiagnosticResult, listener::onErrorResponse);
    }
}
