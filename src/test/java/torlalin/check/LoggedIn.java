package torlalin.check;

import android.preference.PreferenceManager;

import host.Backend;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import torlalin.check.backend.Api;

/** The backend stand-in with anna of client 100 logged in and the parameters loaded, as the scan screen leaves them. */
public final class LoggedIn {

    /** The backend stand-in on a free port, with the app's server setting pointing at it. */
    public static Backend serve() throws Exception {
        Backend backend = Backend.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ServerUrl", backend.url()).commit();
        return backend;
    }

    public static Backend start() throws Exception {
        Backend backend = serve();
        Api api = Api.getInstance(RuntimeEnvironment.getApplication());
        reply(h -> api.auth("100anna", "kuehl", h));
        reply(h -> api.parameter(h));
        return backend;
    }

    /** Sends the request and waits for what onSuccess gets. */
    public static JSONObject reply(WaitFor.Request request) throws Exception {
        JSONObject[] result = WaitFor.call(request);
        if (result[0] == null) {
            throw new AssertionError("request failed: " + result[1]);
        }
        return result[0];
    }
}
