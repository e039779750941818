/*
 * Stand-in for the terminal's native library and its Java face; the library itself cannot be had.
 * It does the work from its input: keeps the ini config files/uniterm/uniterm.ini (through
 * IniParser), encodes signature bitmaps as bilevel TIFF, writes its log under files/uniterm/logs
 * when logging/system has "file", and runs each request against the card device and payment
 * server stand-ins (CardDevice, PaymentServer).
 */
package com.selnebex.uniterm.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.selnebex.ini.IniParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.function.Consumer;

public class UnitermNativeBridge {
    private static final String TAG = "UnitermNativeBridge";

    private static Context context;

    private UnitermNativeBridge() {}

    /**
     * Keeps the application context and puts the default config in place when there is none.
     */
    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        File ini = iniFile();
        if (ini.exists()) {
            return;
        }
        ini.getParentFile().mkdirs();
        try (InputStream in = context.getResources().openRawResource(R.raw.uniterm_ini);
             OutputStream out = new FileOutputStream(ini)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to write the default config", e);
        }
    }

    public static synchronized void register_product(String vendor_name, String major_version, String minor_version,
                                                     String manuf_mfr, String manuf_model, String regcode,
                                                     String processor_id, String disk_id, String device_serial) {
        log("register_product vendor=" + vendor_name + " version=" + major_version + "." + minor_version
                + " model=" + manuf_model);
    }

    /**
     * Puts each "section/key" into the ini and saves it; false when the file cannot be written.
     */
    public static synchronized boolean modifyconfig(HashMap<String, String> kvs) {
        if (context == null) {
            return false;
        }
        try {
            File file = iniFile();
            file.getParentFile().mkdirs();
            if (!file.exists() && !file.createNewFile()) {
                return false;
            }
            IniParser ini = new IniParser(file.toString());
            for (String key : kvs.keySet()) {
                String value = kvs.get(key);
                if (value != null) {
                    ini.put(key, value);
                }
            }
            ini.save();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Unable to modify the config", e);
            return false;
        }
    }

    /**
     * The native library shows its device prompts over the attached activity; the stand-in's card
     * device has none to show.
     */
    public static void attach(Activity a) {
    }

    /**
     * Uncompressed baseline bilevel TIFF (one strip, WhiteIsZero): a pixel is ink when it is not
     * transparent and dark. Null for no bitmap or a bitmap without ink.
     */
    public static byte[] BitmapToTiff(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] strip = new byte[rowBytes * height];
        int[] pixels = new int[width];
        boolean ink = false;
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                int luminance = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
                if (Color.alpha(p) > 0 && luminance < 128) {
                    strip[y * rowBytes + x / 8] |= (byte) (0x80 >>> (x % 8));
                    ink = true;
                }
            }
        }
        if (!ink) {
            return null;
        }

        int entries = 12;
        int ifdOffset = 8;
        int resolutionOffset = ifdOffset + 2 + entries * 12 + 4;
        int stripOffset = resolutionOffset + 16;
        ByteBuffer out = ByteBuffer.allocate(stripOffset + strip.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifdOffset);
        out.putShort((short) entries);
        tiffEntry(out, 256, 4, width);                      // ImageWidth
        tiffEntry(out, 257, 4, height);                     // ImageLength
        tiffEntry(out, 258, 3, 1);                          // BitsPerSample
        tiffEntry(out, 259, 3, 1);                          // Compression: none
        tiffEntry(out, 262, 3, 0);                          // PhotometricInterpretation: WhiteIsZero
        tiffEntry(out, 273, 4, stripOffset);                // StripOffsets
        tiffEntry(out, 277, 3, 1);                          // SamplesPerPixel
        tiffEntry(out, 278, 4, height);                     // RowsPerStrip
        tiffEntry(out, 279, 4, strip.length);               // StripByteCounts
        tiffEntry(out, 282, 5, resolutionOffset);           // XResolution
        tiffEntry(out, 283, 5, resolutionOffset + 8);       // YResolution
        tiffEntry(out, 296, 3, 2);                          // ResolutionUnit: inch
        out.putInt(0);
        out.putInt(200).putInt(1).putInt(200).putInt(1);
        out.put(strip);
        return out.array();
    }

    /**
     * One IFD entry with count 1; SHORT values sit left-justified in the value field.
     */
    private static void tiffEntry(ByteBuffer out, int tag, int type, int value) {
        out.putShort((short) tag).putShort((short) type).putInt(1);
        if (type == 3) {
            out.putShort((short) value).putShort((short) 0);
        } else {
            out.putInt(value);
        }
    }

    /**
     * Runs one request: u_action goes to the card device; a payment naming a device (u_device) has
     * the card device read the card first; everything else goes to the payment server.
     */
    public static HashMap<String, String> runTrans(HashMap<String, String> request, Consumer<HashMap<String, String>> progress) {
        HashMap<String, String> reply;
        try {
            reply = route(request, progress);
        } catch (RuntimeException e) {
            Log.e(TAG, "Request failed", e);
            reply = new HashMap<>();
            reply.put("u_errorcode", "INTERNAL_ERROR");
            reply.put("code", "DENY");
            reply.put("verbiage", e.toString());
        }
        log("request action=" + field(request, "action") + " admin=" + field(request, "admin")
                + " u_action=" + field(request, "u_action") + " -> " + field(reply, "u_errorcode"));
        return reply;
    }

    private static HashMap<String, String> route(HashMap<String, String> request, Consumer<HashMap<String, String>> progress) {
        if (!field(request, "u_action").isEmpty()) {
            return CardDevice.handle(request);
        }
        String action = field(request, "action").toLowerCase();
        boolean cardPresent = action.equals("sale") || action.equals("preauth") || action.equals("return");
        if (field(request, "u_device").isEmpty() || !cardPresent) {
            return PaymentServer.getInstance().process(request, null);
        }
        HashMap<String, String> error = CardDevice.checkDevice(request);
        if (error != null) {
            return error;
        }
        PaymentServer.Card card = CardDevice.readCard(request, progress);
        HashMap<String, String> reply = PaymentServer.getInstance().process(request, card);
        if ("SUCCESS".equals(reply.get("u_errorcode")) && CardDevice.needsSignature(action)) {
            reply.put("u_need_signature", "yes");
        }
        return reply;
    }

    public static String getDeviceTypes() {
        return CardDevice.getDeviceTypes();
    }

    private static String field(HashMap<String, String> map, String key) {
        String value = map.get(key);
        return value == null ? "" : value;
    }

    private static File iniFile() {
        return new File(new File(context.getFilesDir(), "uniterm"), "uniterm.ini");
    }

    /**
     * Appends a line to files/uniterm/logs/uniterm.log when the config's logging/system has "file".
     */
    private static synchronized void log(String line) {
        if (context == null) {
            return;
        }
        try {
            File file = iniFile();
            if (!file.exists() || !new IniParser(file.toString()).get("logging", "system").contains("file")) {
                return;
            }
            File logDir = new File(file.getParentFile(), "logs");
            logDir.mkdirs();
            try (FileWriter writer = new FileWriter(new File(logDir, "uniterm.log"), true)) {
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to write the log", e);
        }
    }
}
