/*
 * Exposes the native bridge to bound clients through an IUnitermService binder. Large values move
 * in pieces of at most 262,144 characters. For a large input, the client gets an id from
 * getBulkDataId, fills it with pushBulkData, and sendBulkDataRequest then uses it as one request
 * field. For a large reply value, run stores it under a new id that the reply names as
 * BulkDataBlock, and fetchBulkData returns it chunk by chunk until null. Binder calls share the
 * bulkData map, so every access to it is synchronized on the map.
 */
package com.selnebex.uniterm.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Bound service that runs requests through the native bridge. Values longer than one bulk entry
 * (262,144 characters) travel through the bulk-data calls in both directions.
 */
public class UnitermService extends Service {
    /**
     * Chunk size in characters: 1024 * 256 = 262,144. A value exactly this long still goes
     * directly in the reply.
     */
    private static final int BULK_DATA_MAX = 1024 * 256;

    private final HashMap<Integer, StringBuilder> bulkData = new HashMap<>();
    /**
     * Ids start at 1 and only rise, and newBulkData hands them out under the bulkData lock.
     */
    private int nextBulkDataId = 1;

    private final IUnitermService.Stub binder = new IUnitermService.Stub() {
        @Override
        public Bundle runTrans(Bundle reqBundle) {
            return run(toMap(reqBundle));
        }

        @Override
        public boolean modifyConfig(Bundle bundle) {
            return UnitermNativeBridge.modifyconfig(toMap(bundle));
        }

        @Override
        public String fetchBulkData(int dataId) {
            synchronized (bulkData) {
                StringBuilder data = bulkData.get(dataId);
                // An id that is not in the map also returns null, so a caller cannot tell a
                // missing id from one that is used up.
                if (data == null || data.length() == 0) {
                    // The end of the data: the id is forgotten.
                    bulkData.remove(dataId);
                    return null;
                }
                int end = Math.min(BULK_DATA_MAX, data.length());
                String chunk = data.substring(0, end);
                // Deleting the returned chunk lets the next call go on from where this one
                // stopped. A 600,000-character value comes back as 262,144, 262,144 and 75,712
                // characters, then null.
                data.delete(0, end);
                return chunk;
            }
        }

        @Override
        public int getBulkDataId() {
            return newBulkData(new StringBuilder());
        }

        @Override
        public void pushBulkData(int bulkDataId, String value) {
            synchronized (bulkData) {
                StringBuilder data = bulkData.get(bulkDataId);
                // An id that is not in the map, even one getBulkDataId never issued, gets a fresh
                // buffer.
                if (data == null) {
                    data = new StringBuilder();
                    bulkData.put(bulkDataId, data);
                }
                data.append(value);
            }
        }

        @Override
        public Bundle sendBulkDataRequest(int dataId, Bundle bundle, String fieldName) {
            StringBuilder data;
            synchronized (bulkData) {
                // The buffer is removed, so an id serves one request only; a missing id sends an
                // empty string for the field.
                data = bulkData.remove(dataId);
            }
            HashMap<String, String> request = toMap(bundle);
            request.put(fieldName, data == null ? "" : data.toString());
            return run(request);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        UnitermNativeBridge.initialize(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private int newBulkData(StringBuilder data) {
        synchronized (bulkData) {
            int id = nextBulkDataId++;
            bulkData.put(id, data);
            return id;
        }
    }

    /**
     * A reply value too long for one bulk entry is held for fetchBulkData; the reply then names
     * it under "BulkDataBlock" instead of its own key.
     */
    private Bundle run(HashMap<String, String> request) {
        HashMap<String, String> reply = UnitermNativeBridge.runTrans(request, null);
        Bundle result = new Bundle();
        for (String key : reply.keySet()) {
            String value = reply.get(key);
            if (value != null && value.length() > BULK_DATA_MAX) {
                // The long value is stored under a new id, and its own key is left out of the
                // reply.
                result.putString("BulkDataBlock", String.valueOf(newBulkData(new StringBuilder(value))));
            } else {
                result.putString(key, value);
            }
        }
        return result;
    }

    private static HashMap<String, String> toMap(Bundle bundle) {
        HashMap<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }
}
