/*
 * Stand-in for the card device (PIN pad) that the terminal's native library drives over Bluetooth
 * or the network; no device can be attached here. It presents one test card, asks for a signature
 * on approved sales and preauths, and answers the device diagnostics for the configured device.
 */
package com.selnebex.uniterm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import vendor.lib.data.RecordSet;

public class CardDevice {
    private static final String TEST_CARD_NUMBER = "4761739001010010";
    private static final String TEST_CARD_EXPDATE = "1230";
    private static final String TEST_CARD_HOLDER = "UNITERM TEST CARD";
    private static final String FIRMWARE_VERSION = "2.4.1";

    private static final String[][] DEVICE_TYPES = {
            {"bt_pinpad", "PIN Pad PP-100 (Bluetooth)", "bluetooth"},
            {"bt_mobile", "Mobile Reader MR-20 (Bluetooth)", "bluetooth"},
            {"ip_countertop", "Countertop Terminal CT-300 (Ethernet)", "ip"},
    };

    private CardDevice() {}

    public static String getDeviceTypes() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String[] type : DEVICE_TYPES) {
            HashMap<String, String> row = new HashMap<>();
            row.put("devicetype", type[0]);
            row.put("model", type[1]);
            row.put("connectivity", type[2]);
            rows.add(row);
        }
        return RecordSet.format(rows, "devicetype", "model", "connectivity");
    }

    /**
     * Null when the request names a device of a known type, else the error reply.
     */
    public static HashMap<String, String> checkDevice(HashMap<String, String> request) {
        String device = request.get("u_device");
        if (device == null || device.isEmpty()) {
            return PaymentServer.deny("DEVICE_ERROR", "No card device configured");
        }
        if (deviceType(request.get("u_devicetype")) == null) {
            return PaymentServer.deny("DEVICE_ERROR", "Unsupported device type: " + request.get("u_devicetype"));
        }
        return null;
    }

    /**
     * Prompts for the card, reports each step through progress, and hands back the test card. The
     * one reader serves one payment at a time.
     */
    public static synchronized PaymentServer.Card readCard(HashMap<String, String> request, Consumer<HashMap<String, String>> progress) {
        report(progress, request, "Insert, swipe or tap card");
        report(progress, request, "Processing...");
        return new PaymentServer.Card(TEST_CARD_NUMBER, TEST_CARD_EXPDATE, TEST_CARD_HOLDER, "CHIP");
    }

    public static boolean needsSignature(String action) {
        return action.equalsIgnoreCase("sale") || action.equalsIgnoreCase("preauth");
    }

    /**
     * Answers a diagnostics request (u_action) for the device the request names.
     */
    public static HashMap<String, String> handle(HashMap<String, String> request) {
        HashMap<String, String> reply = checkDevice(request);
        if (reply != null) {
            return reply;
        }
        String[] type = deviceType(request.get("u_devicetype"));
        String device = request.get("u_device");
        reply = new HashMap<>();
        reply.put("u_errorcode", "SUCCESS");
        reply.put("u_device", device);
        reply.put("u_devicetype", type[0]);
        switch (request.get("u_action")) {
            case "deviceinfo":
                reply.put("verbiage", "Device ready");
                reply.put("model", type[1]);
                reply.put("connectivity", type[2]);
                reply.put("serial", String.format("SN%08d", Math.abs((long) device.hashCode()) % 100000000L));
                reply.put("version", FIRMWARE_VERSION);
                return reply;
            case "devicereboot":
                reply.put("verbiage", "Device rebooted");
                return reply;
            case "deviceload":
                boolean badLanesOk = "yes".equalsIgnoreCase(request.get("u_badlanesok"));
                reply.put("u_badlanesok", badLanesOk ? "yes" : "no");
                reply.put("verbiage", badLanesOk ? "Device load complete, bad lanes accepted" : "Device load complete");
                return reply;
            case "deviceversion":
                reply.put("version", FIRMWARE_VERSION);
                reply.put("verbiage", "Device version " + FIRMWARE_VERSION);
                return reply;
            default:
                return PaymentServer.deny("DEVICE_ERROR", "Unknown device action: " + request.get("u_action"));
        }
    }

    private static String[] deviceType(String name) {
        for (String[] type : DEVICE_TYPES) {
            if (type[0].equals(name)) {
                return type;
            }
        }
        return null;
    }

    private static void report(Consumer<HashMap<String, String>> progress, HashMap<String, String> request, String verbiage) {
        if (progress == null) {
            return;
        }
        HashMap<String, String> message = new HashMap<>();
        message.put("u_errorcode", "SUCCESS");
        message.put("u_device", request.get("u_device"));
        message.put("verbiage", verbiage);
        progress.accept(message);
    }
}
