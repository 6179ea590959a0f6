package torlalin.check;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import torlalin.check.backend.ResponseHandler;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper, where the HTTP client hands its answers on, until a condition holds (10 s at most). */
public final class WaitFor {

    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** As await, but the main looper's clock runs on too, so work posted with a delay comes due. */
    public static void awaitWithClock(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    public interface Request {
        void send(ResponseHandler handler) throws Exception;
    }

    /** Sends the request and waits for its callback: [0] what onSuccess got, [1] what onFailure got. */
    public static JSONObject[] call(Request request) throws Exception {
        final JSONObject[] result = new JSONObject[2];
        request.send(new ResponseHandler(null) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                result[0] = jsonObject;
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                result[1] = jsonObject;
            }
        });
        await(() -> result[0] != null || result[1] != null);
        return result;
    }
}
