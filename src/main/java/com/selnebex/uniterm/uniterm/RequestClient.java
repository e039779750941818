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
import java.util.concurrent.ThreadFactory;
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
    // Only read and written on the executor's thread.
    private boolean bridgeInitialized = false;

    public RequestClient(Activity activity) {
        this.activity = activity;
        this.listener = (DiagnosticListener) activity;

        // One thread, so requests run in the order they were sent. It ends when idle.
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "RequestClient");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    private static boolean isSuccess(HashMap<String, String> reply) {
        return "SUCCESS".equalsIgnoreCase(reply.get("u_errorcode"));
    }

    private void initializeBridge() {
        if (!bridgeInitialized) {
            UnitermNativeBridge.initialize(activity.getApplicationContext());
            bridgeInitialized = true;
        }
    }

    private void deliver(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    callback.run();
                }
            }
        });
    }

    /**
     * A failure inside the bridge still yields a reply, so the screen waiting for it can go on.
     */
    private HashMap<String, String> runRequest(HashMap<String, String> request, boolean showProgress) {
        Consumer<HashMap<String, String>> progress = null;
        if (showProgress) {
            progress = new Consumer<HashMap<String, String>>() {
                @Override
                public void accept(HashMap<String, String> message) {
                    final HashMap<String, String> copy = new HashMap<>(message);
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDiagnosticProgress(copy);
                        }
                    });
                }
            };
        }

        HashMap<String, String> reply;
        try {
            initializeBridge();
            reply = UnitermNativeBridge.runTrans(request, progress);
        } catch (RuntimeException e) {
            reply = new HashMap<>();
            reply.put("u_errorcode", "INTERNAL_ERROR");
            reply.put("code", "DENY");
            reply.put("verbiage", e.toString());
        }
        return reply;
    }

    public void initialize() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                initializeBridge();
            }
        });
    }

    /**
     * The device types go to onDeviceTypesReceived. The bonded Bluetooth devices go to
     * onBluetoothDevicesReceived as a record set of name, mac and uid; without Bluetooth access
     * no list is sent.
     */
    public void loadDevices() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                initializeBridge();
                final String deviceTypes = UnitermNativeBridge.getDeviceTypes();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceTypesReceived(deviceTypes);
                    }
                });

                final String bluetoothDevices = readBondedDevices();
                if (bluetoothDevices != null) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBluetoothDevicesReceived(bluetoothDevices);
                        }
                    });
                }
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
    public void sendRequest(final HashMap<String, String> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> reply = runRequest(request, false);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(reply);
                    }
                });
            }
        });
    }

    /**
     * SUCCESS goes to onResponse, anything else to onErrorResponse.
     */
    public void sendRequest(final HashMap<String, String> request, final boolean showProgress) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> reply = runRequest(request, showProgress);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess(reply)) {
                            listener.onResponse(reply);
                        } else {
                            listener.onErrorResponse(reply);
                        }
                    }
                });
            }
        });
    }

    /**
     * Every reply goes to onDiagnosticResponse.
     */
    public void send(final HashMap<String, String> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> reply = runRequest(request, false);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDiagnosticResponse(reply);
                    }
                });
            }
        });
    }

    /**
     * A request through the card device. Progress messages go to onDiagnosticProgress when asked
     * for; SUCCESS goes to onDiagnosticSuccess, anything else to onDiagnosticResponse.
     */
    public void sendWithDevice(final HashMap<String, String> request, final boolean showProgress) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> reply = runRequest(request, showProgress);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess(reply)) {
                            listener.onDiagnosticSuccess(reply);
                        } else {
                            listener.onDiagnosticResponse(reply);
                        }
                    }
                });
            }
        });
    }

    private void sendDiagnostic(final HashMap<String, String> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> reply = runRequest(request, false);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess(reply)) {
                            listener.onDiagnosticResult(reply);
                        } else {
                            listener.onErrorResponse(reply);
                        }
                    }
                });
            }
        });
    }

    /**
     * badlanesOk true is the forced load, false the full load. SUCCESS goes to
     * onDiagnosticResult, anything else to onErrorResponse.
     */
    public void requestDeviceLoad(HashMap<String, String> params, Boolean badlanesOk) {
        HashMap<String, String> request = new HashMap<>(params);
        request.put("u_action", "deviceload");
        request.put("u_badlanesok", Boolean.TRUE.equals(badlanesOk) ? "yes" : "no");
        sendDiagnostic(request);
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
        sendDiagnostic(request);
    }
}
