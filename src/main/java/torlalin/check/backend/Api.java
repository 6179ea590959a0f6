/*
 * Builds XML request documents for a remote service and posts each one to BASEURL, then the DEVICE
 * segment, then a lowercase endpoint name, through a shared HttpClient. Replies come back through
 * TextHttpResponseHandler or ResponseHandler callbacks, with XMLParser turning them into
 * JSONObjects. One Api instance and a set of static fields (base URL, interface version, session
 * ID, language, cached parameter tree, transport data) are shared by every caller.
 * getInstance(Context) must run before any request so that the context, the HTTP client and the
 * parser exist. auth stores the session, its expiry and the credentials, which request reuses to
 * log in again on its own. parameter caches the server's parameter tree, which the lookup helpers
 * search for checkpoints and their Temperature, Hygiene and MP entries.
 */
package torlalin.check.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import torlalin.check.db.Measurement;

/**
 * Every network method follows one flow. It concatenates an XML document that opens with the XML
 * declaration, InterfaceVersion and the current SessionID element, then passes it with an endpoint
 * name and a handler to request. The lookup helpers never touch the network; they only walk the
 * parameter tree stored by the last successful parameter() call.
 */
public class Api {

    private static String TAG = "Api";
    /**
     * Created on first use by either getInstance overload and never reset, so every caller
     * receives the same object.
     */
    private static Api instance = null;
    /**
     * Sent as InterfaceVersion in every request and compared in clearContent. readConfig
     * overwrites it with 1.4.5 or 1.4.3 depending on the configured server, so this initial value
     * only lasts until a context is available.
     */
    public static String INTERFACEVRSION = "1.4.4";
    /**
     * Replaced by readConfig as soon as a context exists; a non-empty ServerUrl preference
     * replaces it after that.
     */
    public static String BASEURL = "https://trade.service.example";
    /**
     * Set per configuration in readConfig; within this class it is only logged.
     */
    public static String SERVERCODE = "";
    /**
     * Static and replaced on every getInstance(Context) call. readConfig returns early while it is
     * still null, leaving the static defaults in place.
     */
    private static Context context;
    private final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    /**
     * Path segment placed between BASEURL and the endpoint name in every request URL.
     */
    private final String DEVICE = "ios";
    /**
     * Parameter tree from the last successful parameter() call, replaced whole each time. It stays
     * null until then, and every lookup helper reads it.
     */
    private static JSONObject parameters = null;
    /**
     * request dereferences this client, so getInstance(Context) has to run before any network
     * method is called.
     */
    private static HttpClient client = null;
    /**
     * Created only once, by the first getInstance(Context), and kept for all later calls.
     */
    private static XMLParser parser = null;

    /**
     * Holds a placeholder until auth stores the server's SessionID. A login rejected with Result 1
     * sets it to null. Every request body embeds it through sessionId().
     */
    private static String SessionID = "sessionId";
    /**
     * Set by auth once an Authentication reply has been parsed and its Result read, before that
     * Result is checked.
     */
    private static String userName = null;
    /**
     * Starts as DE. readConfig replaces it with the device language only when that language is DE,
     * FR, IT or EN.
     */
    private static String language = "DE";

    /**
     * user and pass are remembered from the last auth call whose HTTP request succeeded. request
     * uses them to log in again after the session expires.
     */
    private String user = null;
    private String pass = null;
    /**
     * Expiry of the current session as parsed from the auth reply; sessionValid compares it with
     * the current time.
     */
    private Date validUntil = null;

    /**
     * Only stored and returned through setLiteId and getLiteId.
     */
    private String liteId = null;

    //transport
    private static JSONArray transports;
    /**
     * Last matching active destination found by activeTransportForId. It is cleared when no
     * destination matches, and it is also what that method passes to onFailure.
     */
    private static JSONObject activeTransport;

    protected Api() {

    }

    /**
     * Chooses the server configuration from the "Debug" preference. The default is "1"; the word
     * ConfigWord and all spaces are removed before the rest is parsed as an integer. Example:
     * "ConfigWord 3" becomes "3", which selects the qa host with interface version 1.4.5. It then
     * applies the ServerUrl override and picks the request language from the device locale.
     */
    private static void readConfig() {
        // Without a context the preferences cannot be read, so the current static values stay as
        // they are.
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String _config = sharedPreferences.getString("Debug", "1");
        _config = _config.replace("ConfigWord", "");
        _config = _config.replace(" ", "");
        // Integer.parseInt throws NumberFormatException for leftover text that is not a plain
        // integer, such as "3a". The exception leaves readConfig, and therefore getInstance.
        int config = Integer.parseInt(_config);
        Log.i(TAG, "config: " + Integer.toString(config));
        // Values 1 to 7 select a preset; any other integer takes the default branch, which matches
        // case 1.
        switch (config) {
            case 1: {
                BASEURL = "https://main.service.example";
                INTERFACEVRSION = "1.4.5";
                SERVERCODE = "SALES";
                break;
            }
            case 2: {
                BASEURL = "https://dev.service.example";
                INTERFACEVRSION = "1.4.5";
                SERVERCODE = "DEV2";
                break;
            }
            case 3: {
                BASEURL = "https://qa.service.example";
                INTERFACEVRSION = "1.4.5";
                SERVERCODE = "QA2";
                break;
            }
            case 4: {
                BASEURL = "https://prod.service.example";
                INTERFACEVRSION = "1.4.5";
                SERVERCODE = "PROD2";
                break;
            }
            case 5: {
                BASEURL = "https://qa2.service.example";
                INTERFACEVRSION = "1.4.5";
                SERVERCODE = "QA002";
                break;
            }
            case 6: {
                BASEURL = "https://expo.service.example";
                INTERFACEVRSION = "1.4.3";
                SERVERCODE = "CEBIT";
                break;
            }
            case 7: {
                BASEURL = "https://prod.service.example";
                INTERFACEVRSION = "1.4.3";
                SERVERCODE = "PROD3";
                break;
            }
            default: {
                BASEURL = "https://main.service.example";
                INTERFACEVRSION = "1.4.5";
                SERVERCODE = "SALES";
                break;
            }
        }
        // A server address set in the settings replaces the chosen host.
        String serverUrl = sharedPreferences.getString("ServerUrl", "");
        if (!serverUrl.isEmpty()) {
            BASEURL = serverUrl;
        }

        // Locale language codes are lowercase two-letter codes, so "fr" becomes "FR". A language
        // outside the four supported ones, for example "es" becoming "ES", falls back to DE on the
        // next line.
        language = Locale.getDefault().getLanguage().toUpperCase();

        if (!language.equals("DE") && !language.equals("FR") && !language.equals("IT") && !language.equals("EN")) {
            language = "DE";
        }
        Log.i(TAG, "BASEURL: " + BASEURL);
        Log.i(TAG, "INTERFACEVRSION: " + INTERFACEVRSION);
        Log.i(TAG, "SERVERCODE: " + SERVERCODE);
    }

    public String getBASEURL() {
        return BASEURL;
    }

    /**
     * Each call replaces the static context, rereads the configuration and builds a new HttpClient
     * for that context. The parser is created only once. Both the client and the parser must exist
     * before any request method runs.
     */
    public static Api getInstance(Context c) {
        if (instance == null) {
            instance = new Api();
        }
        context = c;
        readConfig();
        client = new HttpClient(context);
        if (parser == null) {
            parser = new XMLParser();
        }
        return instance;
    }

    /**
     * Rereads the configuration with whatever context the last getInstance(Context) stored, but
     * creates neither client nor parser. Before any call with a context, readConfig returns at
     * once and the defaults remain.
     */
    public static Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        readConfig();
        return instance;
    }

    public String getINTERFACEVERSION() {
        return INTERFACEVRSION;
    }

    /**
     * Writes the static session ID, so the change applies to every later request body built by any
     * caller.
     */
    public void setSessionId(String s) {
        SessionID = s;
    }


    private void request(String method, String body, TextHttpResponseHandler h) {
        // Only "auth" may go out without a valid session. Every other method either posts directly
        // or, once validUntil has passed, first logs in again with the remembered credentials;
        // without them it fails with 401.
        if (method.equals("auth") || sessionValid()) {
            // Example: endpoint "getfoodlist" gives BASEURL + "/ios/getfoodlist" with the default
            // DEVICE segment.
            String url = BASEURL + "/" + DEVICE + "/" + method;
            client.post(url, body, h);
        } else {

            // session expired: log in again with the stored credentials, then send the request
            if (user != null && pass != null) {

                // Copied into final locals so the anonymous login handler below can still use them
                // after request has returned.
                final String requestType = method;
                final String xmlString = body;
                // The body was built with the expired session, which the login replaces.
                final String expiredSession = String.valueOf(sessionId());

                // A failed re-login fails the waiting request: its handler gets the login's HTTP
                // status, or 401 when the login was rejected.
                auth(user, pass, new ResponseHandler("Login") {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        String url = BASEURL + "/" + DEVICE + "/" + requestType;
                        // Swaps the stale SessionID element in the body for the one the login just
                        // stored, then posts to the endpoint that was asked for. When the old
                        // session ID was null, sessionId() returned null, and both the body and
                        // expiredSession hold the text "null".
                        client.post(url, xmlString.replace(expiredSession, sessionId()), h);
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) throws JSONException {
                        h.onFailure(jsonObject.optInt("statusCode", 401), null, "", null);
                    }
                });
            } else {
                h.onFailure(401, null, "", null);
            }

        }
    }

    /**
     * Wraps the session ID in its element, for example "abc" becomes <SessionID>abc</SessionID>.
     * It returns null when no session ID is set, and because callers concatenate the result, that
     * null appears as the text "null" in the body.
     */
    private String sessionId() {
        String sessionWithID = null;
        if (SessionID != null) {
            sessionWithID = "<SessionID>" + SessionID + "</SessionID>";
        } else {
            Log.i(TAG, "sessionId failure");
        }
        return sessionWithID;
    }

    /**
     * validUntil is set only by a successful auth whose ValidUntil parses. Until then it is null,
     * and the session counts as expired, so a non-auth request logs in again first.
     */
    private Boolean sessionValid() {
        // before is strict, so a session whose expiry equals the current instant already counts as
        // expired.
        Date referenceDate = new Date();
        return validUntil != null && referenceDate.before(validUntil);
    }

    /**
     * XML.escape turns &, <, >, double quotes and apostrophes into entities, so a password
     * containing "<" cannot change the Login document's structure. For example, a<b becomes
     * a&lt;b. A null value stays null and is concatenated as the text "null".
     */
    private static String escapeXml(String value) {
        return value == null ? null : XML.escape(value);
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Builds a Login document with the escaped credentials, interface version and language;
     * request always sends it directly because the endpoint is "auth". An HTTP failure reaches
     * onFailure as {statusCode, result}. On HTTP success, Result 1 clears the session and calls
     * onFailure with the Authentication object, while Result 0 or 5 stores session ID and expiry
     * and calls onSuccess. Any other Result value calls neither callback.
     */
    public void auth(final String username, final String password, final ResponseHandler responseHandler) {
        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Login>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + "<Username>"
                + escapeXml(username)
                + "</Username>"
                + "<Password>"
                + escapeXml(password)
                + "</Password>"
                + "<Language>"
                + language
                + "</Language>"
                + "</Login>";
        request("auth", xmlString, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i(TAG, "onFailure: " + responseString);
                try {
                    JSONObject error = new JSONObject();
                    error.put("statusCode", statusCode);
                    JSONObject responseJSON = parser.parseXML(responseString, "result");
                    error.put("result", responseJSON);
                    responseHandler.onFailure(error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Stored as soon as the HTTP call succeeds, before Result is checked, so later
                // re-logins in request use these credentials.
                user = username;
                pass = password;
                try {
                    JSONObject jsonObject = parser.parseXML(responseString, "Authentication");
                    // When parseXML returns null, the reply is handed to this handler's own
                    // onFailure, so the caller still receives statusCode and result.
                    if (jsonObject == null) {
                        onFailure(statusCode, headers, responseString, null);
                        return;
                    }
                    Log.i(TAG, "auth: " + jsonObject.toString(2));
                    // getInt throws JSONException when Result is missing or not numeric. The outer
                    // catch only prints it, and no callback runs.
                    int result = jsonObject.getInt("Result");
                    userName = username;
                    Log.i("AUTH", jsonObject.toString(2));
                    if (result == 1) {
                        // Clearing the ID makes sessionId() return null, so later bodies carry no
                        // valid session.
                        setSessionId(null);
                        responseHandler.onFailure(jsonObject); //not authenticated
                    } else if (result == 0 || result == 5) {
                        // getString throws JSONException when SessionID is absent, which goes to
                        // the outer catch without a callback.
                        String sessionId = jsonObject.getString("SessionID");
                        if (sessionId != null) {
                            setSessionId(sessionId);
                        }

                        // The pattern expects a date, a space, a time and then an RFC 822 offset
                        // written directly after the seconds, such as +0100. If parsing fails,
                        // validUntil keeps its previous value, which is null after a first login,
                        // and onSuccess is still called.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                        String dateString = jsonObject.getString("ValidUntil");
                        try {
                            validUntil = df.parse(dateString);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        responseHandler.onSuccess(jsonObject);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a Logout with the current session element. The reply counts as success only when it
     * parses as a Logout object. The local session ID, expiry and credentials are not changed
     * here.
     */
    public void logout(final ResponseHandler responseHandler) {
        String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Logout>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Logout>";

        // Logout also goes through request, so an expired session causes a re-login first, and the
        // logout then carries the new session ID.
        request("logout", xmlString, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        try {
                            JSONObject error = new JSONObject();
                            error.put("statusCode", statusCode);
                            JSONObject responseJSON = parser.parseXML(responseString, "result");
                            error.put("result", responseJSON);
                            responseHandler.onFailure(error);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        JSONObject jsonObject = parser.parseXML(responseString, "Logout");
                        if (jsonObject != null) {
                            responseHandler.onSuccess(jsonObject);
                        } else {
                            onFailure(statusCode, headers, responseString, null);
                        }
                    }
                }
        );
    }

    /**
     * Requests the parameter tree with Request 0 and passes the reply element "Parameter" to
     * ResponseHandler for parsing.
     */
    public void parameter(final ResponseHandler responseHandler) {
        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<RequestParameter>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + "<Request>0</Request>"
                + sessionId()
                + "</RequestParameter>";
        Log.i(TAG, "parameter " + xmlString);
        request("parameter", xmlString, new ResponseHandler("Parameter") {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Caching here is what enables checkID, getMPsByCheckpointID and the other lookup
                // helpers; until this runs, most of them return null, false or empty results.
                parameters = jsonObject;
                responseHandler.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(JSONObject jsonObject) throws JSONException {
                responseHandler.onFailure(jsonObject);
            }
        });
    }

    /**
     * Sends measurement points without a caller callback; both outcomes are only logged.
     */
    public void upload(JSONArray mpArray) throws JSONException {

        // XML.toString with a JSONArray and a tag name wraps each element in that tag, so two
        // objects become <MP>…</MP><MP>…</MP>.
        String xmlPayload = XML.toString(mpArray, "MP");
        Log.i(TAG, "xmlPayload: " + xmlPayload);

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Upload>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + "<Data>"
                + xmlPayload
                + "</Data>"
                + "</Upload>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("measurement", xmlString, new ResponseHandler("UploadResult") {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, "silent Success");
            }

            @Override
            public void onFailure(JSONObject jsonObject) throws JSONException {
                Log.i(TAG, "silent Failure");
            }
        });
    }

    /**
     * Sends every locally stored Measurement in one Upload. After success, it deletes each stored
     * row whose TransID appears in the server's MPResult. With an empty table it returns at once
     * and sends nothing.
     */
    public void uploadDB(final ResponseHandler responseHandler) throws JSONException {

        List<Measurement> measurements = Measurement.listAll(Measurement.class);
        if (measurements.size() == 0) {
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (final Measurement measurement : measurements) {
            JSONObject jsonObject = new JSONObject();
            // Each key becomes an element name inside that measurement's <MP> element, for example
            // <TransID>…</TransID>.
            jsonObject.put("ID", measurement._ID);
            jsonObject.put("TSMeasurement", measurement.TSMeasurement);
            jsonObject.put("Username", measurement.Username);
            jsonObject.put("Value", measurement.Value);
            jsonObject.put("CorrectionID", measurement.CorrectionID);
            jsonObject.put("ImageType", measurement.ImageType);
            jsonObject.put("Image", measurement.Image);
            jsonObject.put("TransID", measurement.TransID);
            jsonObject.put("CorrectiveAction", measurement.CorrectiveAction);
            jsonObject.put("BoolA", measurement.BoolA);
            jsonObject.put("BoolB", measurement.BoolB);
            jsonObject.put("BoolC", measurement.BoolC);
            jsonObject.put("OrderNumber", measurement.OrderNumber);

            jsonArray.put(jsonObject);
        }

        String xmlPayload = XML.toString(jsonArray, "MP");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Upload>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + "<Data>"
                + xmlPayload
                + "</Data>"
                + "</Upload>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("measurement", xmlString, new ResponseHandler("UploadResult") {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, "db upload Success");
                try {
                    Log.i(TAG, jsonObject.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray mpResult = null;
                try {
                    // MPResult can be a single object or an array, so one object is wrapped into a
                    // one-element array. When MPResult is missing, get throws, mpResult stays null
                    // and nothing is deleted.
                    if (jsonObject.get("MPResult") instanceof JSONArray) {
                        mpResult = jsonObject.getJSONArray("MPResult");
                    } else if (jsonObject.get("MPResult") instanceof JSONObject) {
                        mpResult = new JSONArray();
                        JSONObject mpObject = jsonObject.getJSONObject("MPResult");
                        mpResult.put(mpObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "mpResult: " + mpResult);

                if (mpResult != null) {
                    int mpCount = mpResult.length();
                    for (int i = 0; i < mpCount; i++) {
                        String transId = mpResult.optJSONObject(i).optString("TransID");
                        if (transId != null) {
                            // Only rows the server acknowledged by TransID are removed; rows it
                            // did not list stay stored for a later upload.
                            List<Measurement> result = Measurement.find(Measurement.class, "Trans_ID = ?", transId);
                            for (Measurement measurement : result) {
                                Log.i(TAG, "deleted: " + transId);
                                measurement.delete();
                            }
                        }

                    }

                    // Reads the table again after the deletions so the number of rows left can be
                    // logged.
                    List<Measurement> test = Measurement.listAll(Measurement.class);
                    Log.i(TAG, "test.size(): " + test.size());
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) throws JSONException {
                Log.i(TAG, "db upload failure");
                try {
                    Log.i(TAG, jsonObject.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same Upload document as the silent variant, but the reply is parsed as UploadResult and
     * reported to the caller. Both an HTTP failure and a reply that does not parse reach onFailure
     * as {statusCode, result}.
     */
    public void upload(JSONArray mpArray, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(mpArray, "MP");
        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Upload>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + "<Data>"
                + xmlPayload
                + "</Data>"
                + "</Upload>";
        Log.i("TEST", "xmlString: " + xmlString);
        request("measurement", xmlString, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("XML", "onFail: " + responseString);
                try {
                    JSONObject error = new JSONObject();
                    error.put("statusCode", statusCode);
                    JSONObject responseJSON = parser.parseXML(responseString, "result");
                    error.put("result", responseJSON);
                    responseHandler.onFailure(error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject jsonObject = parser.parseXML(responseString, "UploadResult");
                if (jsonObject != null) {
                    responseHandler.onSuccess(jsonObject);
                } else {
                    onFailure(statusCode, headers, responseString, null);
                }
            }
        });
    }

    /**
     * Puts type as given inside ReqType. The caller's handler goes straight to request, so that
     * handler's reply element decides how the answer is parsed.
     */
    public void transportDest(String type, final ResponseHandler responseHandler) throws JSONException {
        String xmlPayload = type;

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<TransportDest>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "<ReqType>"
                + xmlPayload
                + "</ReqType>"
                + "</TransportDest>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("TransportDest".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * XML.toString without a tag name writes each key directly as a child element, so {"Op":"1"}
     * becomes <Op>1</Op> right after SessionID.
     */
    public void transportMgmt(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload);

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<TransportMgmt>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + xmlPayload
                + "</TransportMgmt>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("TransportMgmt".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * The payload is wrapped in a single <Data> element after Common.
     */
    public void hygieneUpload(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Data");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<HygieneUpload>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</HygieneUpload>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("HygieneUpload".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Same layout as hygieneUpload: Common, then the payload wrapped in <Data>.
     */
    public void deviceInfo(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Data");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<DeviceInfo>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</DeviceInfo>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("DeviceInfo".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Each array element becomes an <Item>, and all items sit inside one <Content> element.
     */
    public void deviceFill(JSONArray payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Item");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<DeviceFill>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + "<Content>"
                + xmlPayload
                + "</Content>"
                + "</DeviceFill>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("DeviceFill".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Each array element becomes a <Status>, grouped under <Data>.
     */
    public void deviceStatusReport(JSONArray payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Status");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<DeviceStatusReport>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + "<Data>"
                + xmlPayload
                + "</Data>"
                + "</DeviceStatusReport>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("DeviceStatusReport".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * The payload object becomes one <Device> element after Common.
     */
    public void deviceActionPossible(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Device");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<DeviceActionPossible>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</DeviceActionPossible>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("DeviceActionPossible".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * The payload is wrapped in List twice, once by XML.toString and once by the literal tags,
     * giving <List><List>…</List></List>.
     */
    public void getCorrectionList(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "List");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<GetCorrectionList>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + "<List>"
                + xmlPayload
                + "</List>"
                + "</GetCorrectionList>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("GetCorrectionList".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Unlike getCorrectionList, the payload sits in a single List element produced by
     * XML.toString.
     */
    public void getAlarmList(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "List");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<GetAlarmList>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</GetAlarmList>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("GetAlarmList".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * The payload object becomes one <Alarm> element after Common.
     */
    public void uploadAlarmNote(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Alarm");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<UploadAlarmNote>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</UploadAlarmNote>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("UploadAlarmNote".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * The payload is wrapped in <Request>, the same layout used by getFoodList, listExtRef and
     * relocation.
     */
    public void getComponentList(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Request");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<GetComponentList>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</GetComponentList>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("GetComponentList".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Like getComponentList, the payload becomes a single <Request> element; only the root element
     * and endpoint differ.
     */
    public void getFoodList(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Request");
        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<GetFoodList>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</GetFoodList>";
        Log.i(TAG, "xmlPayload: " + xmlPayload);
        Log.i("TEST", "xmlString: " + xmlString);
        request("GetFoodList".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Request-wrapped payload sent to the listextref endpoint.
     */
    public void listExtRef(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Request");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<ListExtRef>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</ListExtRef>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("ListExtRef".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Request-wrapped payload sent to the relocation endpoint.
     */
    public void relocation(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Request");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Relocation>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</Relocation>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("Relocation".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Always asks for Type 0 and builds <Request><Type>0</Type></Request> through XML.toString.
     * listContents("0") sends the same content.
     */
    public void listContents(final ResponseHandler responseHandler) throws JSONException {

        JSONObject payload = new JSONObject();
        payload.put("Type", "0");
        String xmlPayload = XML.toString(payload, "Request");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<ListContents>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</ListContents>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("ListContents".toLowerCase(), xmlString, responseHandler);
    }

    //helper
    public String mpNameById(String id) {
        // Walks every checkpoint in the cached parameters and every child of it that is an object.
        // When a child has MP, whether one object or an array, it compares each MP's ID; otherwise
        // it compares the child's own ID. Returns the Name of the first match, or null when there
        // is no match, no parameters or a JSONException. Example: a checkpoint whose CPCommon has
        // ID "7" returns that CPCommon's Name for id "7".
        try {
            if (parameters == null) {
                return null;
            }

            JSONObject checkPointSegement = parameters.getJSONObject("CheckPointSegment");

            JSONArray checkPoints = null;

            // get throws when CheckPoint is missing; the catch below then ends the search with
            // null.
            if (checkPointSegement.get("CheckPoint") instanceof JSONArray) {
                checkPoints = checkPointSegement.optJSONArray("CheckPoint");

            } else if (checkPointSegement.get("CheckPoint") instanceof JSONObject) {
                checkPoints = new JSONArray();
                JSONObject tempCheckPoint = checkPointSegement.optJSONObject("CheckPoint");
                if (tempCheckPoint != null) {
                    checkPoints.put(tempCheckPoint);
                }
            }

            if (checkPoints != null) {

                int checkPointCount = checkPoints.length();
                for (int i = 0; i < checkPointCount; i++) {
                    JSONObject checkPoint = checkPoints.getJSONObject(i);

                    Iterator<?> keys = checkPoint.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Children holding plain values, such as strings or numbers, are skipped;
                        // only nested objects are searched.
                        if (checkPoint.get(key) instanceof JSONObject) {

                            JSONObject innerObject = checkPoint.getJSONObject(key);

                            if (innerObject.has("MP")) {
                                if (innerObject.get("MP") instanceof JSONObject) {

                                    JSONObject mp = innerObject.getJSONObject("MP");
                                    if (mp != null) {
                                        String ID = mp.getString("ID");
                                        if (ID != null && ID instanceof String && ID.equals(id)) {
                                            return mp.getString("Name");
                                        }
                                    }
                                } else if (innerObject.has("MP")) {

                                    // Reached when MP is not an object; getJSONArray throws if MP
                                    // is not an array either, which ends the whole search with
                                    // null.
                                    JSONArray mps = innerObject.getJSONArray("MP");
                                    int mpsCount = mps.length();
                                    for (int j = 0; j < mpsCount; j++) {

                                        JSONObject mp = mps.getJSONObject(j);
                                        if (mp != null) {
                                            String ID = mp.getString("ID");

                                            if (ID != null && ID instanceof String && ID.equals(id)) {
                                                return mp.getString("Name");
                                            }
                                        }
                                    }
                                }
                            } else if (innerObject.has("ID")) {

                                String ID = innerObject.getString("ID");

                                if (ID != null && ID instanceof String && ID.equals(id)) {
                                    return innerObject.getString("Name");
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same traversal as mpNameById but returns the matching object itself instead of its
     * Name, so callers get either an MP or a CPCommon-style block.
     */
    public JSONObject checkID(String id) {
        try {
            if (parameters == null) {
                return null;
            }

            JSONObject checkPointSegement = parameters.getJSONObject("CheckPointSegment");
            JSONArray checkPoints = checkPointSegement.optJSONArray("CheckPoint");

            if (checkPoints == null) {
                JSONObject singleCheckPoint = checkPointSegement.optJSONObject("CheckPoint");
                checkPoints = new JSONArray();
                checkPoints.put(singleCheckPoint);
            }

            int checkPointCount = checkPoints.length();
            for (int i = 0; i < checkPointCount; i++) {
                JSONObject checkPoint = checkPoints.getJSONObject(i);

                Iterator<?> keys = checkPoint.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (checkPoint.get(key) instanceof JSONObject) {

                        JSONObject innerObject = checkPoint.getJSONObject(key);

                        if (innerObject.has("MP")) {
                            if (innerObject.get("MP") instanceof JSONObject) {

                                // innerObject now points at the MP itself, so a match returns the
                                // MP rather than its parent block.
                                innerObject = innerObject.getJSONObject("MP");
                                if (innerObject != null) {
                                    String ID = innerObject.getString("ID");
                                    if (ID != null && ID instanceof String && ID.equals(id)) {
                                        return innerObject;
                                    }
                                }
                            } else if (innerObject.has("MP")) {

                                JSONArray mps = innerObject.getJSONArray("MP");
                                int mpsCount = mps.length();
                                for (int j = 0; j < mpsCount; j++) {

                                    innerObject = mps.getJSONObject(j);
                                    if (innerObject != null) {
                                        String ID = innerObject.getString("ID");

                                        if (ID != null && ID instanceof String && ID.equals(id)) {
                                            return innerObject;
                                        }
                                    }
                                }
                            }
                        } else if (innerObject.has("ID")) {
                            String ID = innerObject.getString("ID");

                            if (ID != null && ID instanceof String && ID.equals(id)) {
                                return innerObject;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For input longer than 11 characters, returns everything after "?id=", so ".../scan?id=42"
     * gives "42". Input of 11 characters or fewer, and null, is returned unchanged. Without
     * "?id=", indexOf returns -1 and only the first three characters are cut off.
     */
    public String extractIDFromQRCode(String url) {
        Log.i(TAG, "extractID url: " + url);
        if (url instanceof String && url.length() > 11) {
            int from = url.indexOf("?id=");
            url = url.substring(from + 4, url.length());
        }
        return url;
    }

    public String version() {
        return INTERFACEVRSION;
    }

    /**
     * Counts how many of the Temperature, Hygiene and Transport flags equal 1 and returns true
     * from two upward. Example: 1, 0, 1 gives a count of 2, so the result is true. A flag that is
     * present but not an integer makes getInt throw, and the result is false.
     */
    public Boolean hasMultipleFeatures(JSONObject mp) {

        if (mp == null) {
            return false;
        }

        try {
            Log.i(TAG, "mp: " + mp.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int count = 0;
        try {
            if (mp.has("TemperatureEnabled") && mp.getInt("TemperatureEnabled") == 1) {
                count++;
            }
            if (mp.has("HygieneEnabled") && mp.getInt("HygieneEnabled") == 1) {
                count++;
            }
            if (mp.has("TransportEnabled") && mp.getInt("TransportEnabled") == 1) {
                count++;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if (count > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches the Temperature MPs of every checkpoint listed by allCps, in order, and returns the
     * first MP whose string ID equals id. A JSONException anywhere stops the search and returns
     * null. The two-argument overload instead skips over a bad entry.
     */
    public JSONObject getMPbyId(String id) {

        JSONArray cps = allCps();
        int cpsCount = cps.length();
        for (int i = 0; i < cpsCount; i++) {
            try {
                String cpId = cps.getString(i);
                JSONArray mps = getMPsByCheckpointID(cpId);
                if (mps != null) {

                    int mpsCount = mps.length();
                    for (int j = 0; j < mpsCount; j++) {

                        JSONObject jsonObject = mps.getJSONObject(j);
                        // An ID held as a number rather than a String is skipped, so it never
                        // matches.
                        if (jsonObject.get("ID") instanceof String) {
                            String mpId = jsonObject.getString("ID");
                            if (mpId.equals(id)) {
                                return jsonObject;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Limits the search to one checkpoint's Temperature MPs. It returns null when that checkpoint
     * or its MPs are missing, and it continues past entries that throw.
     */
    public JSONObject getMPbyId(String cpId, String id) {

        JSONArray mps = getMPsByCheckpointID(cpId);
        if (mps == null) {
            return null;
        }

        int mpsCount = mps.length();
        for (int i = 0; i < mpsCount; i++) {

            try {
                JSONObject jsonObject = mps.getJSONObject(i);
                if (jsonObject.get("ID") instanceof String) {
                    String mpId = jsonObject.getString("ID");
                    if (mpId.equals(id)) {
                        return jsonObject;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    /**
     * A parameter tree holding a single CheckPoint object is read as a list of one.
     */
    private JSONArray allCps() {
        // Collects the CPCommon IDs of all checkpoints in tree order. The list is empty without
        // parameters; if an error occurs part way through, the IDs gathered before it are kept.
        JSONArray result = new JSONArray();

        if (parameters == null) {
            return result;
        }

        try {
            JSONObject checkpointSegment = parameters.getJSONObject("CheckPointSegment");
            JSONArray checkpoints = checkpointSegment.optJSONArray("CheckPoint");
            if (checkpoints == null) {
                checkpoints = new JSONArray();
                checkpoints.put(checkpointSegment.optJSONObject("CheckPoint"));
            }
            int checkpointsCount = checkpoints.length();
            for (int i = 0; i < checkpointsCount; i++) {
                JSONObject checkpoint = checkpoints.getJSONObject(i);
                if (checkpoint == null) {
                    continue;
                }
                if (!checkpoint.has("CPCommon")) {
                    continue;
                }
                JSONObject cpCommon = checkpoint.getJSONObject("CPCommon");
                if (cpCommon != null && cpCommon.has("ID")) {
                    String ID = cpCommon.getString("ID");
                    if (ID instanceof String) {
                        result.put(ID);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Returns the Hygiene object of the checkpoint whose CPCommon ID equals id. A matching
     * checkpoint without Hygiene does not end the loop, so a later checkpoint with the same ID can
     * still supply one. optJSONObject gives null when Hygiene is not an object.
     */
    public JSONObject getHygieneByCpId(String id) {
        if (parameters == null) {
            return null;
        }
        try {
            JSONObject checkpointSegment = parameters.getJSONObject("CheckPointSegment");
            JSONArray checkpoints = checkpointSegment.optJSONArray("CheckPoint");
            if (checkpoints == null) {
                checkpoints = new JSONArray();
                checkpoints.put(checkpointSegment.optJSONObject("CheckPoint"));
            }
            int checkpointsCount = checkpoints.length();
            for (int i = 0; i < checkpointsCount; i++) {
                JSONObject checkpoint = checkpoints.getJSONObject(i);
                if (checkpoint == null) {
                    continue;
                }
                if (!checkpoint.has("CPCommon")) {
                    continue;
                }
                JSONObject cpCommon = checkpoint.getJSONObject("CPCommon");
                if (cpCommon != null && cpCommon.has("ID")) {
                    String ID = cpCommon.getString("ID");
                    if (ID instanceof String) {
                        if (ID.equals(id)) {
                            if (checkpoint.has("Hygiene")) {
                                return checkpoint.optJSONObject("Hygiene");
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the checkpoint's Temperature MPs as an array, whether the server sent one MP or
     * several. The array form is copied through its string, so edits to the result never touch the
     * cached parameters. Returns null when the checkpoint or its Temperature block is absent, or
     * before the parameters are loaded.
     */
    public JSONArray getMPsByCheckpointID(String id) {
        JSONArray mps = null;
        JSONObject temperature = null;
        JSONObject singleMP = null;
        JSONObject checkpoint = null;

        if (parameters == null) {
            return null;
        }
        try {
            JSONObject checkpointSegment = parameters.getJSONObject("CheckPointSegment");
            JSONArray checkpoints = checkpointSegment.optJSONArray("CheckPoint");
            if (checkpoints == null) {
                JSONObject singleCheckpoint = checkpointSegment.optJSONObject("CheckPoint");
                checkpoints = new JSONArray();
                checkpoints.put(singleCheckpoint);
            }
            int checkpointsCount = checkpoints.length();

            for (int i = 0; i < checkpointsCount; i++) {
                checkpoint = checkpoints.getJSONObject(i);

                if (checkpoint == null) {
                    continue;
                }
                if (!checkpoint.has("CPCommon")) {
                    continue;
                }
                JSONObject cpCommon = checkpoint.getJSONObject("CPCommon");
                if (cpCommon != null && cpCommon.has("ID")) {
                    String ID = cpCommon.getString("ID");
                    if (ID instanceof String) {

                        if (ID.equals(id)) {
                            // A matching checkpoint without a Temperature block does not end the
                            // search; the loop moves on to the next checkpoint.
                            if (checkpoint.has("Temperature")) {
                                temperature = checkpoint.getJSONObject("Temperature");

                                // get throws when Temperature has no MP, and the catch then makes
                                // the method return null.
                                if (temperature.get("MP") instanceof JSONArray) {

                                    mps = new JSONArray(temperature.optJSONArray("MP").toString());

                                } else if (temperature.get("MP") instanceof JSONObject) {

                                    // Unlike the array form, the single MP object goes into the
                                    // new array as the cached instance itself, so changes to it
                                    // reach parameters.
                                    mps = new JSONArray();
                                    JSONObject mpsObject = temperature.optJSONObject("MP");
                                    mps.put(mpsObject);
                                }

                                if (mps != null) {
                                    return mps;
                                } else {
                                    singleMP = new JSONObject(temperature.getJSONObject("MP").toString());
                                    mps = new JSONArray();
                                    mps.put(singleMP);
                                    return mps;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * False for an unknown checkpoint or one without Temperature MPs.
     */
    public Boolean hasAutoCheckMP(String cpId) {
        Log.i(TAG, "hasAutoCheckMP cpId: " + cpId);
        JSONArray mps = getMPsByCheckpointID(cpId);
        if (mps == null) {
            return false;
        }
        int mpsCount = mps.length();
        for (int i = 0; i < mpsCount; i++) {
            try {
                JSONObject mp = mps.getJSONObject(i);
                if (mp instanceof JSONObject && mp.has("MPType")) {
                    int mpType = mp.getInt("MPType");
                    // Returns on the first MP with MPType 1. A JSONException, such as a
                    // non-numeric MPType, stops the scan, and the method returns false even if
                    // later MPs would match.
                    if (mpType == 1) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }

        return false;
    }

    /**
     * Reads parameters without a null check, so a successful parameter() call has to come first.
     * An absent OrderNumberRequired counts as 0 through optInt.
     */
    public Boolean isOrderNumberRequired(String cpId) {

        try {
            JSONObject checkpointSegment = parameters.getJSONObject("CheckPointSegment");
            JSONArray checkpoints = checkpointSegment.optJSONArray("CheckPoint");
            if (checkpoints == null) {
                JSONObject singleCheckpoint = checkpointSegment.optJSONObject("CheckPoint");
                checkpoints = new JSONArray();
                checkpoints.put(singleCheckpoint);
            }
            int checkpointsCount = checkpoints.length();

            for (int i = 0; i < checkpointsCount; i++) {
                JSONObject checkpoint = checkpoints.getJSONObject(i);
                if (checkpoint == null) {
                    continue;
                }

                if (!checkpoint.has("CPCommon")) {
                    continue;
                }
                JSONObject cpCommon = checkpoint.getJSONObject("CPCommon");
                if (cpCommon != null && cpCommon.has("ID")) {
                    String ID = cpCommon.getString("ID");
                    if (ID instanceof String) {
                        if (ID.equals(cpId)) {
                            int orderNumber = cpCommon.optInt("OrderNumberRequired");
                            // Taken together with isOrderNumberOptional: 2 counts only as
                            // required, 1 counts as both required and optional, and 0 or a missing
                            // value counts as neither.
                            if (orderNumber == 1 || orderNumber == 2) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Boolean isOrderNumberOptional(String cpId) {

        try {
            JSONObject checkpointSegment = parameters.getJSONObject("CheckPointSegment");
            JSONArray checkpoints = checkpointSegment.optJSONArray("CheckPoint");
            if (checkpoints == null) {
                JSONObject singleCheckpoint = checkpointSegment.optJSONObject("CheckPoint");
                checkpoints = new JSONArray();
                checkpoints.put(singleCheckpoint);
            }
            int checkpointsCount = checkpoints.length();
            for (int i = 0; i < checkpointsCount; i++) {
                JSONObject checkpoint = checkpoints.getJSONObject(i);
                if (checkpoint == null) {
                    continue;
                }

                if (!checkpoint.has("CPCommon")) {
                    continue;
                }
                JSONObject cpCommon = checkpoint.getJSONObject("CPCommon");
                if (cpCommon != null && cpCommon.has("ID")) {
                    String ID = cpCommon.getString("ID");
                    if (ID instanceof String) {
                        if (ID.equals(cpId)) {
                            int orderNumber = cpCommon.optInt("OrderNumberRequired");
                            // Only the value 1 is treated as optional here; 2 returns false.
                            if (orderNumber == 1) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same scan as hasAutoCheckMP, but an MP with MPType 0 is what counts; a JSONException
     * likewise ends the scan with false.
     */
    public Boolean hasMobileCheckMP(String cpId) {
        JSONArray mps = getMPsByCheckpointID(cpId);
        if (mps == null) {
            return false;
        }
        int mpsCount = mps.length();

        for (int i = 0; i < mpsCount; i++) {
            try {
                JSONObject mp = mps.getJSONObject(i);
                if (mp instanceof JSONObject && mp.has("MPType")) {
                    int mpType = mp.getInt("MPType");
                    if (mpType == 0) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return false;
    }


    /**
     * Requests all destinations with ReqType 0, stores them in the static transports list and
     * reports {"List": transports} to the caller. When the reply has no List, transports keeps the
     * value from an earlier call, or becomes an empty array if none was ever stored. A failed
     * request reaches the caller as an empty JSONObject.
     */
    public void getTransports(final ResponseHandler responseHandler) {
        Log.i(TAG, "transports: " + transports);

        try {
            transportDest("0", new ResponseHandler("DestResult") {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.i(TAG, "transport");
                    try {
                        Log.i(TAG, "tr jsonObject: " + jsonObject.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject list = jsonObject.optJSONObject("List");

                    if (list != null) {
                        try {
                            // A single Destination arrives as an object and several arrive as an
                            // array; both are stored as an array. When Destination is missing, get
                            // throws, and transports keeps its previous value.
                            if (list.get("Destination") instanceof JSONArray) {
                                transports = list.optJSONArray("Destination");
                                if (transports == null) {
                                    transports = new JSONArray();
                                }

                            } else if (list.get("Destination") instanceof JSONObject) {
                                JSONObject transport = jsonObject.optJSONObject("List").optJSONObject("Destination");
                                transports = new JSONArray();
                                transports.put(transport);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Both branches report the same shape; the first one only makes sure the list
                    // is an empty array rather than null.
                    if (transports == null) {
                        JSONObject payload = new JSONObject();
                        transports = new JSONArray();
                        try {
                            payload.put("List", transports);
                            responseHandler.onSuccess(payload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("List", transports);
                            responseHandler.onSuccess(payload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) throws JSONException {
                    // The request's own error details are not passed on; the caller receives an
                    // empty object.
                    responseHandler.onFailure(new JSONObject());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all destinations with type "0", then the active ones with type "1", and reports the
     * first active destination whose CPID equals cpId. Failure of either request reaches the
     * caller's onFailure.
     */
    public void activeTransportForId(final String cpId, final ResponseHandler responseHandler) {

        try {
            transportDest("0", new ResponseHandler("DestResult") {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        Log.i(TAG, "onSuccess: " + jsonObject.toString(2));

                        JSONObject list = jsonObject.optJSONObject("List");

                        if (list != null) {
                            // Same normalisation as getTransports. It refreshes the shared
                            // transports list, but only the second reply decides which destination
                            // matches.
                            if (list.get("Destination") instanceof JSONArray) {
                                transports = list.optJSONArray("Destination");
                                if (transports == null) {
                                    transports = new JSONArray();
                                }

                            } else if (list.get("Destination") instanceof JSONObject) {
                                JSONObject transport = jsonObject.optJSONObject("List").optJSONObject("Destination");
                                transports = new JSONArray();
                                transports.put(transport);
                            }
                        }

                        // transports stays null when List was absent and no earlier call filled it.
                        Log.i(TAG, "transports1: " + transports);

                        // Sent only after the first request has succeeded, so the two replies
                        // always arrive in this order.
                        transportDest("1", new ResponseHandler("DestResult") {

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                try {
                                    Log.i(TAG, "onSuccess active: " + jsonObject.toString(2));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (jsonObject.has("List")) {
                                    try {
                                        JSONObject list = jsonObject.optJSONObject("List");
                                        // optJSONObject gives null when List is not an object.
                                        // onFailure then receives activeTransport, which is
                                        // whatever an earlier call left behind, possibly null.
                                        if (list == null) {
                                            Log.i(TAG, "list: " + list);
                                            responseHandler.onFailure(activeTransport);
                                        } else if (list != null) {

                                            if (list.get("Destination") instanceof JSONObject) {
                                                JSONObject _transport = list.getJSONObject("Destination");
                                                // getString throws when a destination has no CPID.
                                                // The catch below only prints the error, and no
                                                // callback reaches the caller.
                                                String _cpId = _transport.getString("CPID");
                                                if (cpId.equals(_cpId)) {
                                                    activeTransport = _transport;
                                                } else {
                                                    activeTransport = null;
                                                }
                                            } else if (list.get("Destination") instanceof JSONArray) {
                                                JSONArray _transports = list.optJSONArray("Destination");
                                                // Cleared before the scan so that a match from an
                                                // earlier call cannot survive when this list has
                                                // none.
                                                activeTransport = null;
                                                for (int i = 0; i < _transports.length(); i++) {
                                                    JSONObject _transport = _transports.getJSONObject(i);
                                                    String _cpId = _transport.getString("CPID");
                                                    if (cpId.equals(_cpId)) {
                                                        activeTransport = _transport;
                                                        break;
                                                    }
                                                }

                                            }

                                            // Example: for cpId "12" and active destinations with
                                            // CPIDs "10" and "12", the second one is returned.
                                            // With no match, onFailure receives null.
                                            if (activeTransport != null) {
                                                responseHandler.onSuccess(activeTransport);
                                            } else {
                                                responseHandler.onFailure(activeTransport);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A reply without any List is reported as a failure with an
                                    // empty object.
                                    try {
                                        responseHandler.onFailure(new JSONObject());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(JSONObject jsonObject) throws JSONException {
                                responseHandler.onFailure(jsonObject);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) throws JSONException {
                    responseHandler.onFailure(jsonObject);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the CorrectiveAction entries as an array and wraps a single object into a
     * one-element array. Returns null without parameters, when the segment is missing or not an
     * object, when the segment has no CorrectiveAction, or on any other JSONException.
     */
    public JSONArray allCorrectiveActions() {

        try {
            if (parameters == null) {
                return null;
            }

            if (parameters.get("CorrectiveActionSegment") instanceof JSONObject) {
                JSONObject correctiveActionSegment = parameters.getJSONObject("CorrectiveActionSegment");
                if (correctiveActionSegment != null && correctiveActionSegment.get("CorrectiveAction") instanceof JSONObject) {
                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = correctiveActionSegment.getJSONObject("CorrectiveAction");
                    if (jsonObject != null) {
                        array.put(jsonObject);
                    }
                    return array;
                } else {

                    // Reached when CorrectiveAction is not an object; getJSONArray throws unless
                    // it is an array, and the method then returns null.
                    return correctiveActionSegment.getJSONArray("CorrectiveAction");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * deviceId is placed as given, without escaping, inside Request/ID.
     */
    public void checkContentsFromId(String deviceId, final ResponseHandler responseHandler) {

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<CheckContents>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + "<Request>"
                + "<ID>"
                + deviceId
                + "</ID>"
                + "</Request>"
                + "</CheckContents>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("CheckContents".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * type is inserted as given inside Request/Type; passing "0" produces the same request as the
     * no-argument overload.
     */
    public void listContents(String type, final ResponseHandler responseHandler) {

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<ListContents>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + "<Request>"
                + "<Type>"
                + type
                + "</Type>"
                + "</Request>"
                + "</ListContents>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("ListContents".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Posts to insertcontents, the same endpoint that clearContent and relocateContent use with Op
     * 1 and Op 2.
     */
    public void insertContent(JSONObject payload, final ResponseHandler responseHandler) throws JSONException {

        String xmlPayload = XML.toString(payload, "Request");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<InsertContents>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</InsertContents>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("InsertContents".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Op 1 on the insertcontents endpoint. The field layout depends on the interface version: from
     * 1.4.2 on it sends OriginID with Comb 0, and before that it sends ID. Example: 1.4.5 compared
     * with 1.4.2 gives 1, so OriginID is used.
     */
    public void clearContent(String id, final ResponseHandler responseHandler) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("Op", "1");

        if (compareVersion(INTERFACEVRSION, "1.4.2") >= 0) {
            payload.put("OriginID", id);
            payload.put("Comb", "0");
        } else {
            payload.put("ID", id);
        }

        String xmlPayload = XML.toString(payload, "Request");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<InsertContents>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</InsertContents>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("InsertContents".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Op 2 sends the target, origin and content IDs together with Comb 0; contendId goes out as
     * the Contents element.
     */
    public void relocateContent(String id, String originId, String contendId, final ResponseHandler responseHandler) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("Op", "2");
        payload.put("ID", id);
        payload.put("OriginID", originId);
        payload.put("Contents", contendId);
        payload.put("Comb", "0");

        String xmlPayload = XML.toString(payload, "Request");

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<InsertContents>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</InsertContents>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("InsertContents".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Compares dot-separated versions number by number, and a missing part counts as 0. Examples:
     * "1.4.5" against "1.4.2" gives 1 at the third part; "1.10" against "1.9" gives 1 because
     * parts compare as numbers, not text; "1.4" against "1.4.0" gives 0; "1.4" against "1.4.1"
     * gives -1. A part that is not a number throws NumberFormatException.
     */
    public int compareVersion(String version1, String version2) {
        String[] arr1 = version1.split("\\.");
        String[] arr2 = version2.split("\\.");
        int i = 0;
        // Runs to the length of the longer version so that trailing non-zero parts still decide
        // the result.
        while (i < arr1.length || i < arr2.length) {
            if (i < arr1.length && i < arr2.length) {
                if (Integer.parseInt(arr1[i]) < Integer.parseInt(arr2[i])) {
                    return -1;
                } else if (Integer.parseInt(arr1[i]) > Integer.parseInt(arr2[i])) {
                    return 1;
                }
            } else if (i < arr1.length) {
                if (Integer.parseInt(arr1[i]) != 0) {
                    return 1;
                }
            } else if (i < arr2.length) {
                if (Integer.parseInt(arr2[i]) != 0) {
                    return -1;
                }
            }
            i++;
        }
        return 0;
    }

    /**
     * Sends Op and ID in a Request element. If building the payload throws, xmlPayload keeps its
     * initial value and the Hierarchy element carries only Common.
     */
    public void hierarchy(String opCode, String cpId, final ResponseHandler responseHandler) {
        JSONObject payload = new JSONObject();
        String xmlPayload = "";

        try {
            payload.put("Op", opCode);
            payload.put("ID", cpId);
            xmlPayload = XML.toString(payload, "Request");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Hierarchy>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</Hierarchy>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("Hierarchy".toLowerCase(), xmlString, responseHandler);
    }

    public void setLiteId(String id) {
        liteId = id;
    }

    public String getLiteId() {
        return liteId;
    }

    /**
     * Sends only Op in a Request element. As in hierarchy, a JSON error leaves the payload at its
     * initial value.
     */
    public void client(String opCode, final ResponseHandler responseHandler) {
        JSONObject payload = new JSONObject();
        String xmlPayload = "";

        try {
            payload.put("Op", opCode);
            xmlPayload = XML.toString(payload, "Request");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Client>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</Client>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("Client".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * If XML.toString throws, xmlPayload stays null, and the body contains the text "null" after
     * Common.
     */
    public void processContents(JSONObject payload, final ResponseHandler responseHandler) {

        String xmlPayload = null;
        try {
            xmlPayload = XML.toString(payload, "Request");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<ProcessContents>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</ProcessContents>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("ProcessContents".toLowerCase(), xmlString, responseHandler);
    }

    /**
     * Same construction as processContents, including the "null" payload text after a JSON error,
     * sent to the qrcode endpoint.
     */
    public void qrCode(JSONObject payload, final ResponseHandler responseHandler) {

        String xmlPayload = null;
        try {
            xmlPayload = XML.toString(payload, "Request");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<QRCode>"
                + "<Common>"
                + "<InterfaceVersion>"
                + INTERFACEVRSION
                + "</InterfaceVersion>"
                + sessionId()
                + "</Common>"
                + xmlPayload
                + "</QRCode>";

        Log.i("TEST", "xmlString: " + xmlString);
        request("QRCode".toLowerCase(), xmlString, responseHandler);
    }


    /**
     * Returns the CPCommon object of the checkpoint whose ID equals id. When nothing matches or an
     * error occurs, it returns an empty JSONObject instead of null. parameters is read without a
     * null check, so it must already be loaded.
     */
    public JSONObject getCPbyID(String id) {
        JSONObject jsonObject = null;
        try {
            JSONObject checkpointSegment = parameters.getJSONObject("CheckPointSegment");
            JSONArray checkpoints = checkpointSegment.optJSONArray("CheckPoint");
            if (checkpoints == null) {
                JSONObject singleCheckpoint = checkpointSegment.optJSONObject("CheckPoint");
                checkpoints = new JSONArray();
                checkpoints.put(singleCheckpoint);
            }
            int checkpointsCount = checkpoints.length();
            for (int i = 0; i < checkpointsCount; i++) {
                JSONObject checkpoint = checkpoints.getJSONObject(i);
                if (checkpoint == null) {
                    continue;
                }

                if (!checkpoint.has("CPCommon")) {
                    continue;
                }
                // Overwritten on each pass and returned only on a match, so a value left from a
                // failed comparison is never returned.
                jsonObject = checkpoint.getJSONObject("CPCommon");
                if (jsonObject != null && jsonObject.has("ID")) {
                    String ID = jsonObject.getString("ID");
                    if (ID instanceof String) {
                        if (ID.equals(id)) {
                            return jsonObject;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }
}
