/*
 * Covers the two BlueTherm probe pages, MainActivity and BlueThermTestActivity. The tests check
 * the main page's controls at start, the input 2 limits shown once a connected probe reports, the
 * dialog opened by a tap on a limit, and that the connect-test thread ends when the test page is
 * destroyed. connected() installs BlueThermProbe and binds the declared services before it builds
 * a page. It then waits for the connect button to be enabled, clicks it and waits for input 2's
 * reading. connectTestRunning() scans every live thread's stack for a startTestRunnable frame.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import host.BlueThermProbe;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import torlalin.check.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static torlalin.check.WaitFor.await;
import static torlalin.check.WaitFor.awaitWithClock;

/** J18, the BlueTherm probe pages: MainActivity and BlueThermTestActivity (layout blue). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheBlueThermPage() throws Exception {
        // The declared services are bound before the activity is built, the same order connected()
        // and the destroy test use.
        Screen.bindDeclaredServices(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.connectButton));
        assertNotNull(activity.findViewById(R.id.disconnectButton));
        assertNotNull(activity.findViewById(R.id.input2Reading));
        // The first line's label must show the input1 string resource, which marks the BlueTherm
        // layout.
        assertEquals(activity.getString(R.string.input1),
                ((TextView) activity.findViewById(R.id.textLine1Label)).getText().toString());
    }

    /** The page connected to the two-input probe stand-in (input 2: high 8, low 0), once input 2's reading shows. */
    private static Activity connected(Class<? extends Activity> page) throws Exception {
        BlueThermProbe.install();
        Screen.bindDeclaredServices(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(page).setup().get();
        // The page enables the connect button itself, so the test waits for that before it clicks.
        awaitWithClock(() -> activity.findViewById(R.id.connectButton).isEnabled());
        activity.findViewById(R.id.connectButton).performClick();
        TextView reading = activity.findViewById(R.id.input2Reading);
        // The page counts as connected only once input 2's reading shows "4 °C"; the limits are
        // read only after that.
        awaitWithClock(() -> reading.getText().toString().equals("4 °C"));
        return activity;
    }

    private static void assertInput2LimitsShownAndEditable(Activity activity) {
        TextView high = activity.findViewById(R.id.input2HighLimit);
        assertEquals("8", high.getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.input2LowLimit)).getText().toString());
        // The high limit's text is a Spanned. Calling onClick on its first ClickableSpan does the
        // work of a tap on the limit and opens the edit dialog.
        Spanned text = (Spanned) high.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(high);
        // The title is compared character for character with the dialog text the page sets.
        assertEquals("Set Input 2 High Lmit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theTestPageShowsInput2sLimitsAndOpensTheirDialogs() throws Exception {
        // The same limit checks run on both pages, so the test page and the main page must lay out
        // input 2 alike.
        assertInput2LimitsShownAndEditable(connected(BlueThermTestActivity.class));
    }

    @Test
    public void theMainPageShowsInput2sLimitsAndOpensTheirDialogs() throws Exception {
        assertInput2LimitsShownAndEditable(connected(MainActivity.class));
    }

    private static boolean connectTestRunning() {
        // getAllStackTraces covers every live thread, so a startTestRunnable frame anywhere in any
        // stack counts as the test running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(BlueThermTestActivity.startTestRunnable.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theConnectTestEndsWhenTheTestPageIsDestroyed() throws Exception {
        Screen.bindDeclaredServices(RuntimeEnvironment.getApplication());
        ActivityController<BlueThermTestActivity> controller = Robolectric.buildActivity(BlueThermTestActivity.class).setup();
        // startTest is called directly with a null view in place of a button click.
        controller.get().startTest(null);
        // The thread must first be seen running; otherwise the later check that it is gone would
        // pass without testing anything.
        await(MainActivityTest::connectTestRunning);
        // Pause, stop and destroy run in lifecycle order, and the thread is expected to end only
        // after destroy.
        controller.pause().stop().destroy();

        await(() -> !connectTestRunning());
        assertFalse(connectTestRunning());
    }
}
