/*
 * Sends XML bodies over one static AsyncHttpClient shared by all instances. The constructor stores
 * the context and sets headers and timeouts on that shared client, and the static post uses
 * whatever context the latest construction stored, so posting before any construction passes a
 * null context.
 */
package torlalin.check.backend;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

public class HttpClient {

    private static final String TAG = "RestClient";

    private static Context context;
    private static AsyncHttpClient client = new AsyncHttpClient();

    public HttpClient(Context appContext) {
        context = appContext;

        client.addHeader("Content-Type", "application/xml");
        client.addHeader("Accept", "application/xml");
        client.addHeader("Cache-Control", "no-cache");
        client.addHeader("Pragma", "no-cache");

        // 60 second timeout; up to 5 retries with a 6 * 1000 ms retry timeout.
        client.setTimeout(60 * 1000);
        client.setMaxRetriesAndTimeout(5, 6 * 1000);
    }

    public static void post(String url, String xmlString,
                            TextHttpResponseHandler responseHandler) {
        HttpEntity entity = null;

        try {
            // If the entity cannot be built, the request is not sent and the handler is never
            // called.
            entity = new StringEntity(xmlString, "UTF-8");
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "StringEntity: IllegalArgumentException " + e);
            return;
        }

        String contentType = "application/xml";
        client.post(context, url, entity, contentType, responseHandler);
    }

}
