package vendor.lib.client.core.listeners;

import java.util.HashMap;

/**
 * Receives the replies of requests sent through the request client. Each screen overrides only the
 * callbacks it needs.
 */
public interface DiagnosticListener {
    default void onResponse(HashMap<String, String> response) {}

    default void onErrorResponse(HashMap<String, String> response) {}

    default void onDiagnosticResult(HashMap<String, String> response) {}

    default void onDiagnosticProgress(HashMap<String, String> message) {}

    default void onDiagnosticSuccess(HashMap<String, String> message) {}

    default void onDiagnosticResponse(HashMap<String, String> message) {}

    default void onDiagnosticCancel(HashMap<String, String> message) {}

    default void onDeviceTypesReceived(String response) {}

    default void onBluetoothDevicesReceived(String response) {}
}
