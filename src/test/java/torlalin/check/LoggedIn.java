package torlalin.check;

import android.app.Application;
import android.preference.PreferenceManager;

import host.Backend;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;

import static torlalin.check.WaitFor.await;

/** The backend stand-in with anna of client 100 logged in and the parameters loaded, as the scan screen leaves them. */
public final class LoggedIn {

    public interface Request {
        void send(ResponseHandler handler) throws Exception;
    }

    public static Backend start() throws Exception {
        Backend backend = Backend.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerUrl", backend.url()).commit();
        Api api = Api.getInstance(app);
        reply(h -> api.auth("100anna", "kuehl", h));
        reply(h -> api.parameter(h));
        return backend;
    }

    /** Sends the request and waits for what onSuccess gets. */
    public static JSONObject reply(Request request) throws Exception {
        final JSONObject[] result = new JSONObject[1];
        request.send(new ResponseHandler(null) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                result[0] = jsonObject;
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                throw new AssertionError("request failed: " + jsonObject);
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }
}
