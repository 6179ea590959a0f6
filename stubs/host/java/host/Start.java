package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start, not app code: Robolectric is this app's host here, and its sandbox comes only through
 * its JUnit runner, so this main class runs {@link Screen} (the device's part) under JUnitCore.
 * See the README for the command and the properties it takes.
 */
public class Start {

    public static void main(String[] args) {
        run(Screen.class);
    }

    /** Runs a host class (a Robolectric test class) under JUnitCore and exits with its result; the examples' mains too. */
    public static void run(Class<?> host) {
        Result result = new JUnitCore().run(host);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
