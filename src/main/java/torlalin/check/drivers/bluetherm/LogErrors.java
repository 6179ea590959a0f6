package torlalin.check.drivers.bluetherm;

import android.util.Log;

/**
 * Sends exceptions to logcat at error level under the BlueTherm tag.
 */
public class LogErrors {
    /**
     * a tag used for error messages
     */
    private static final String TAG = "BlueTherm";

    /**
     * logs an exception
     *
     * @param e the exception to be logged
     */
    public static void Log(Exception e) {
    	Log.e(TAG, "Exception occurred", e);
    }
}
