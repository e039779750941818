/*
 * Tests the payment service through its AIDL interface. Before each test a fresh service is
 * created and bound, and each request bundle carries demo login fields plus the given pairs. The
 * tests check that a sale is approved and a bad password is denied, and that the chunked bulk-data
 * path moves a large field both ways. They also check that modifyConfig rewrites the INI file,
 * that the log records a request without its password, and that the native TIFF encoder renders a
 * drawn line.
 */
package com.selnebex.uniterm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.selnebex.ini.IniParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import vendor.lib.data.RecordSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitermServiceTest {
    /**
     * The chunk size in characters for pushBulkData, and the largest chunk fetchBulkData may
     * return.
     */
    private static final int BULK_DATA_MAX = 1024 * 256;
    private IUnitermService service;

    @Before
    public void bind() {
        // asInterface on an in-process binder returns the service's own stub, so calls run without
        // IPC.
        Intent intent = new Intent().setClassName("com.selnebex.uniterm", UnitermService.class.getName());
        service = IUnitermService.Stub.asInterface(
                Robolectric.buildService(UnitermService.class, intent).create().get().onBind(intent));
    }

    private static Bundle request(String... keysAndValues) {
        Bundle b = new Bundle();
        b.putString("username", "demo");
        b.putString("password", "Demo1234!");
        // Pairs are read as key then value; a key given again, such as password, overwrites the
        // default.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    private String sale() throws Exception {
        Bundle reply = service.runTrans(request("action", "sale", "amount", "12.34", "tax", "0.00",
                "account", "4111111111111111", "expdate", "1230", "cv", "123"));
        assertEquals("SUCCESS", reply.getString("u_errorcode"));
        assertEquals("AUTH", reply.getString("code"));
        assertEquals("12.34", reply.getString("amount"));
        assertNotNull(reply.getString("ttid"));
        return reply.getString("ttid");
    }

    @Test
    public void saleIsApprovedAndBadPasswordDenied() throws Exception {
        sale();
        // A token replaces the card data, and the wrong password must yield DENY with AUTH_ERROR.
        Bundle denied = service.runTrans(request("action", "sale", "amount", "12.34", "password", "wrong",
                "token", "TKN4111DEMO01"));
        assertEquals("DENY", denied.getString("code"));
        assertEquals("AUTH_ERROR", denied.getString("u_errorcode"));
    }

    @Test
    public void bulkFieldsTravelWholeBothWays() throws Exception {
        String ttid = sale();
        StringBuilder image = new StringBuilder();
        // Base-36 counters are joined by '+', with '\n' before every 64th one starting at 0. The
        // value therefore needs quoting in a DataBlock and grows past 300000 characters.
        for (int i = 0; image.length() < 300000; i++) {
            image.append(Integer.toString(i, 36)).append(i % 64 == 0 ? "\n" : "+");
        }
        int id = service.getBulkDataId();
        // A little over 300000 characters in slices of 262144 gives two pushes.
        for (int pos = 0; pos < image.length(); pos += BULK_DATA_MAX) {
            service.pushBulkData(id, image.substring(pos, Math.min(pos + BULK_DATA_MAX, image.length())));
        }
        Bundle added = service.sendBulkDataRequest(id, request("action", "admin", "admin", "imageadd",
                "ttid", ttid, "image_type", "signature"), "image");
        assertEquals("SUCCESS", added.getString("u_errorcode"));

        Bundle images = service.runTrans(request("action", "admin", "admin", "getimages",
                "ttid", ttid, "image_type", "signature"));
        // This reply carries no DataBlock; BulkDataBlock instead holds the id used to fetch the
        // block in chunks.
        assertNull(images.getString("DataBlock"));
        int blockId = Integer.parseInt(images.getString("BulkDataBlock"));
        StringBuilder block = new StringBuilder();
        int chunks = 0;
        // fetchBulkData returns null once the block is used up, which ends the loop.
        for (String chunk; (chunk = service.fetchBulkData(blockId)) != null; chunks++) {
            assertTrue(chunk.length() <= BULK_DATA_MAX);
            block.append(chunk);
        }
        // Two chunks means the block is larger than one chunk but fits in two.
        assertEquals(2, chunks);
        assertEquals(image.toString(), new RecordSet(block.toString()).getField(0, "image"));
    }

    @Test
    public void modifyConfigChangesIniFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File ini = new File(context.getFilesDir(), "uniterm/uniterm.ini");
        // The INI file already exists right after binding, with port 443.
        assertEquals("443", new IniParser(ini.toString()).get("payment_server/port"));

        Bundle config = new Bundle();
        // Keys are section/key paths into the INI file.
        config.putString("logging/system", "file|console");
        config.putString("payment_server/host", "pay.example.net");
        assertTrue(service.modifyConfig(config));
        IniParser parser = new IniParser(ini.toString());
        assertEquals("file|console", parser.get("logging/system"));
        assertEquals("pay.example.net", parser.get("payment_server/host"));

        sale();
        File log = new File(context.getFilesDir(), "uniterm/logs/uniterm.log");
        String logText = new String(Files.readAllBytes(log.toPath()));
        // The sale is logged with its action, but the password value must not appear in the log.
        assertTrue(logText.contains("action=sale"));
        assertFalse(logText.contains("Demo1234!"));
    }

    @Test
    public void bitmapToTiffShowsTheStroke() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A bitmap with nothing drawn on it encodes to null.
        assertNull(UnitermNativeBridge.BitmapToTiff(bitmap));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        new Canvas(bitmap).drawLine(5, 10, 35, 10, paint);

        BufferedImage tiff = ImageIO.read(new ByteArrayInputStream(UnitermNativeBridge.BitmapToTiff(bitmap)));
        assertEquals(40, tiff.getWidth());
        assertEquals(20, tiff.getHeight());
        // Alpha is masked off. The middle of the 4-pixel line at y 10 is black, while a pixel
        // above the line and one left of its start at x 5 are white, so undrawn areas come out
        // white.
        assertEquals(0x000000, tiff.getRGB(20, 10) & 0xffffff);
        assertEquals(0xffffff, tiff.getRGB(20, 2) & 0xffffff);
        assertEquals(0xffffff, tiff.getRGB(2, 10) & 0xffffff);
    }
}
