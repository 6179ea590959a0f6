/*
 * Does the Chroma work for bound clients. Each incoming Message is taken on the main looper, its
 * what, data and replyTo are copied, and the request is queued on one worker thread, so requests
 * run one at a time in arrival order. The worker fetches what it needs from the web service over
 * blocking HTTP, builds readings and colour matches, and sends one reply Message. An IOException
 * or RuntimeException, an unknown code or a successful notification registration ends the request
 * with no reply.
 */
package com.welnemex.framework.chroma.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.APIVersion;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchLookupTable;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.node.reading.ColorSense;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.chroma.LookupTableItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The bound Chroma service. Requests come as Messages: 0 module set-up, 1 reading, 2 reading with
 * a colour match, 252 notification registration, 253 vendor look-up. Module data, batch tables,
 * colour-set tables and vendors come from the Chroma web service at the setting (system property)
 * "com.welnemex.web". Replies go to the message's replyTo with the same what (3 for an
 * incompatible colour set, 254 for a failed vendor look-up or registration).
 */
public class ChromaService extends Service {
    /**
     * With a single thread, the batch check-and-put and all of this service's web calls run one
     * after another.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final Gson mGson = new Gson();
    /**
     * The handler must not block the main thread. It copies the message fields, because the
     * Message is recycled after handleMessage returns, and then hands the work off.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            final int what = msg.what;
            final Bundle data = msg.getData();
            final Messenger replyTo = msg.replyTo;
            mWorker.submit(new Runnable() {
                @Override
                public void run() {
                    handle(what, data, replyTo);
                }
            });
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void handle(int what, Bundle data, Messenger replyTo) {
        // Without this class loader, getParcelable cannot unmarshal this library's parcelable
        // classes from the bundle.
        data.setClassLoader(ChromaService.class.getClassLoader());
        Bundle reply = new Bundle();
        int replyWhat = what;
        try {
            switch (what) {
                case 0: {
                    // Module set-up: the web entry's batch, its Base64 calibration and its model
                    // form the ChromaModuleInfo. The node serial is echoed back so the reply can
                    // be matched to its node.
                    String serial = data.getString("com.welnemex.chroma.bundle.chromaserial");
                    // An unknown serial (404) yields no module object, so the request ends in the
                    // catch with no reply.
                    JsonObject module = mGson.fromJson(get("/chroma/modules/" + encode(serial)), JsonObject.class);
                    ChromaModuleInfo info = new ChromaModuleInfo(module.get("batch").getAsInt(),
                            Base64.decode(module.get("calibration").getAsString(), Base64.DEFAULT),
                            serial, module.get("model").getAsString());
                    reply.putString("com.welnemex.node.bundle.nodeserial", data.getString("com.welnemex.node.bundle.nodeserial"));
                    reply.putParcelable(ChromaModuleInfo.class.getName(), info);
                    break;
                }
                case 1:
                case 2: {
                    ChromaModuleInfo info = data.getParcelable(ChromaModuleInfo.class.getName());
                    ColorSense sense = data.getParcelable(ColorSense.class.getName());
                    // Each batch's lookup table is downloaded once and kept by VTRGBCReading, so
                    // later readings from the same batch skip the request.
                    if (!VTRGBCReading.batchExists(info.getBatch())) {
                        ArrayList<LookupTableItem> items = mGson.fromJson(get("/chroma/batches/" + info.getBatch()),
                                new TypeToken<ArrayList<LookupTableItem>>() {}.getType());
                        VTRGBCReading.putBatch(info.getBatch(), items);
                    }
                    // initWithClear is called only after the batch table is in place, which the
                    // check above ensures.
                    VTRGBCReading reading = VTRGBCReading.initWithClear(new Date(), 0, sense, info);
                    reply.putParcelable(ChromaModuleInfo.class.getName(), info);
                    reply.putParcelable(VTRGBCReading.class.getName(), reading);
                    // Match requests also need the colour set's table for the batch given by
                    // RealChromaBatchNumber, which is read from the request and not from info.
                    if (what == 2) {
                        ColorSet colorSet = data.getParcelable(ColorSet.class.getName());
                        int batch = data.getInt("RealChromaBatchNumber");
                        reply.putParcelable(ColorSet.class.getName(), colorSet);
                        byte[] lut = getBytes("/chroma/colorsets/" + encode(colorSet.getCode()) + "/" + batch);
                        // When there is no table (404) for this set and batch, the reply uses what
                        // 3 and still carries info, the reading and the colour set.
                        if (lut == null) {
                            replyWhat = 3;
                        } else {
                            ChromaMatchLookupTable table = new ChromaMatchLookupTable(colorSet.getCode(), lut, batch, colorSet.getCode(), colorSet.getUpdateAtTimeStamp());
                            // MaxMatches comes from the request and is 0 when absent, because that
                            // is Bundle.getInt's default.
                            ArrayList<ChromaMatchColor> matches = table.findBestMatches(reading, data.getInt("MaxMatches"));
                            reply.putParcelableArrayList(ChromaMatchColor.class.getName(), matches);
                        }
                    }
                    break;
                }
                // Notification registration posts the email, subject, module serial and colour-set
                // code. A missing parcelable becomes a JSON null.
                case 252: {
                    ChromaModuleInfo info = data.getParcelable(ChromaModuleInfo.class.getName());
                    ColorSet colorSet = data.getParcelable(ColorSet.class.getName());
                    JsonObject body = new JsonObject();
                    body.addProperty("Email", data.getString("Email"));
                    body.addProperty("Subject", data.getString("Subject"));
                    body.addProperty("serial", info == null ? null : info.getSerialNumber());
                    body.addProperty("colorset", colorSet == null ? null : colorSet.getCode());
                    String failure = post("/chroma/notifications", body.toString());
                    // Success sends no reply. Only a failure answers, with what 254, the
                    // colour-set code under the vendor-code key, and the service's reason.
                    if (failure == null) {
                        return;
                    }
                    replyWhat = 254;
                    reply.putString("com.welnemex.chroma.bundle.vendorcode", colorSet == null ? null : colorSet.getCode());
                    reply.putString("Reason", failure);
                    break;
                }
                // Vendor look-up: the web entry holds a vendor object and its color_sets list, and
                // both are turned into parcelables.
                case 253: {
                    String code = data.getString("com.welnemex.chroma.bundle.vendorcode");
                    reply.putString("com.welnemex.chroma.bundle.vendorcode", code);
                    String json = get("/chroma/vendors/" + encode(code));
                    // A 404 is answered as 254 with a fixed reason instead of ending in the catch.
                    if (json == null) {
                        replyWhat = 254;
                        reply.putString("Reason", "Unknown vendor");
                        break;
                    }
                    JsonObject vendor = mGson.fromJson(json, JsonObject.class);
                    reply.putParcelable(ChromaMatchVendor.class.getName(), mGson.fromJson(vendor.get("vendor"), ChromaMatchVendor.class));
                    List<ColorSet> colorSets = mGson.fromJson(vendor.get("color_sets"), new TypeToken<ArrayList<ColorSet>>() {}.getType());
                    reply.putParcelableArrayList(ColorSet.class.getName(), new ArrayList<>(colorSets));
                    break;
                }
                default:
                    return;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(APIVersion.LOGGING_TAG, "Chroma request " + what + " failed", e);
            return;
        }
        // Without replyTo the work is still done, but the result is dropped.
        if (replyTo != null) {
            Message message = Message.obtain(null, replyWhat);
            message.setData(reply);
            try {
                replyTo.send(message);
            } catch (RemoteException e) {
                Log.e(APIVersion.LOGGING_TAG, "Unable to reply to a Chroma request", e);
            }
        }
    }

    /**
     * Path parts are form-encoded, so "AB 12" becomes "AB+12".
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private String get(String path) throws IOException {
        byte[] body = getBytes(path);
        return body == null ? null : new String(body, "UTF-8");
    }

    /** The body of a GET, or null when the web service has no such entry (404). */
    private byte[] getBytes(String path) throws IOException {
        // The base address is read on every call, so a changed property applies to the next
        // request. getResponseCode is what actually sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("com.welnemex.web", "") + path).openConnection();
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            // For other error codes, getInputStream throws an IOException, which the caller's
            // catch handles.
            return readAll(connection.getInputStream());
        } finally {
            // Runs on every path, including the null return and exceptions.
            connection.disconnect();
        }
    }

    /** Posts JSON; null on success, else the web service's reason. */
    private String post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("com.welnemex.web", "") + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
            // Any 2xx status counts as success; for example, 201 / 100 == 2.
            if (connection.getResponseCode() / 100 == 2) {
                return null;
            }
            InputStream error = connection.getErrorStream();
            // The error body is used as the reason when there is one; otherwise the HTTP status
            // message is used.
            return error == null ? connection.getResponseMessage() : new String(readAll(error), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads until end of stream (-1). The buffer is never empty, so read does not return 0
        // before then.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
