/*
 * Subclasses supply the two JSONObject callbacks and receive already converted payloads. The text
 * callbacks route each response: a 200 body is parsed by XMLParser under rootKey and handed to
 * onSuccess, and everything else becomes an error object built here. An error body that parses
 * under a "result" root is attached to that object, giving subclasses the server's reason along
 * with the status.
 */
package torlalin.check.backend;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns XML responses into JSONObject callbacks. Non-200 successes, replies without the root
 * element and transport failures all reach onFailure(JSONObject) with a "statusCode" key.
 */
public abstract class ResponseHandler extends TextHttpResponseHandler {
    private static final  String TAG = "ResponseHandler";

    private XMLParser parser = null;
    /**
     * Element name the success payload must sit under, fixed for each handler.
     */
    private final String rootKey;

    public ResponseHandler(String _rootKey) {
        rootKey = _rootKey;
        parser = new XMLParser();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.i("ResponseHandler", "onSuccess: " + responseString);
        // Only 200 counts; another 2xx such as 204 reaches onFailure with just its status code and
        // no body parsing.
        if(statusCode == 200) {
            // parseXML gives null for a body it cannot parse or without rootKey, which fails.
            JSONObject jsonObject = parser.parseXML(responseString, rootKey);
            if(jsonObject != null) {
                onSuccess(jsonObject);
            } else {
                // Goes through the text failure path with a null throwable, so the error object
                // carries statusCode 200.
                onFailure(statusCode, headers, responseString, null);
            }
        } else {
            Log.i("ResponseHandler", "onSuccess: statusCode != 200 statusCode: " + Integer.toString(statusCode));
            JSONObject error = null;
            try {
                error = new JSONObject();
                error.put("statusCode", statusCode);
                onFailure(error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.i("ResponseHandler", "onFailure: " + responseString);
        JSONObject error = null;

        try {
            error = new JSONObject();
            Log.i("ResponseHandler", "onFailure: " + responseString);
            error.put("statusCode", statusCode);
            // instanceof is false for null, so a failure without a body skips parsing.
            if (responseString instanceof String) {
                String tmpString = responseString;
                if(tmpString.length() > 0) {
                    // A 500 reply with a result element yields statusCode 500 plus that element's
                    // content under "result".
                    JSONObject responseJSON = parser.parseXML(responseString, "result");
                    if(responseJSON != null) {
                        error.put("result", responseJSON);
                    }
                }

            }
            onFailure(error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public abstract void onSuccess(JSONObject response);
    public abstract void onFailure(JSONObject errorObj) throws JSONException;
}
