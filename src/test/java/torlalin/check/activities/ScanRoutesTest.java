/*
 * Drives the routes of the scan screen with a backend served and Api signed in. Readings stored on
 * the device and uploaded at start feed the reminders tab. A scanned code opens a checkpoint's
 * list, a device's actions or an error dialog. A repeated code is dropped until the screen
 * resumes, and the hierarchy tab re-roots on a tap. scan() builds the screen and waits for the
 * pager's adapter. next() and dialog() read what a scan produced and each clears it, so each call
 * pairs with one scan.
 */
package torlalin.check.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import host.Backend;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import torlalin.check.LoggedIn;
import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.db.Measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static torlalin.check.WaitFor.await;
import static torlalin.check.WaitFor.call;

@RunWith(RobolectricTestRunner.class)
public class ScanRoutesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = LoggedIn.serve();
        Api api = Api.getInstance(app);
        // Every test starts signed in, since auth finishes here before any screen is built.
        call(h -> api.auth("100anna", "kuehl", h));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private ScanActivity scan() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ViewPager pager = scan.findViewById(R.id.viewPager);
        // Tests wait for the pager's adapter before they switch tabs or scan codes.
        await(() -> pager.getAdapter() != null);
        return scan;
    }

    /** A reading stored on the device, which the scan screen uploads at its start. */
    private static void store(String mpId, String value, String transId) {
        Measurement stored = new Measurement();
        stored._ID = mpId;
        stored.Value = value;
        // The measurement time is fixed, so every stored reading carries the same timestamp.
        stored.TSMeasurement = "2026-12-18 10:15:00+0100";
        stored.TransID = transId;
        stored.save();
    }

    @Test
    public void theRemindersTabListsTheOutOfLimitUploadsInRed() throws Exception {
        // 9 at point 2011 and 4.5 at point 2001 are both outside their points' limits, so both are
        // expected back as red reminder rows.
        store("2011", "9", "t1");
        store("2001", "4.5", "t2");
        ScanActivity scan = scan();
        // The reminders follow the upload, so the test waits for the local table to empty first.
        await(() -> Measurement.count(Measurement.class) == 0);

        ((ViewPager) scan.findViewById(R.id.viewPager)).setCurrentItem(1);
        ListView list = scan.findViewById(R.id.reminderList);
        await(() -> list.getAdapter().getCount() == 2);

        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anlieferung Kühlware", ((TextView) row.findViewById(R.id.left_text)).getText().toString());
        TextView value = row.findViewById(R.id.right_text);
        // The value shows with a space and the degree sign plus C, e.g. "9" as "9 °C".
        assertEquals("9 \u00B0C", value.getText().toString());
        assertEquals(app.getResources().getColor(R.color.red), value.getCurrentTextColor());
        // A fractional reading keeps its decimal, "4.5 °C", and gets the same red.
        TextView fraction = list.getAdapter().getView(1, null, list).findViewById(R.id.right_text);
        assertEquals("4.5 \u00B0C", fraction.getText().toString());
        assertEquals(app.getResources().getColor(R.color.red), fraction.getCurrentTextColor());
    }

    @Test
    public void afterARotationTheRemindersTabStillGetsTheFetchedList() throws Exception {
        store("2011", "9", "t1");
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        await(() -> ((ViewPager) controller.get().findViewById(R.id.viewPager)).getAdapter() != null
                && Measurement.count(Measurement.class) == 0);

        // recreate() builds a new activity instance, as a rotation does; that new instance's tab
        // must still get the list fetched for the old one.
        ScanActivity scan = controller.recreate().get();
        ViewPager pager = scan.findViewById(R.id.viewPager);
        await(() -> pager.getAdapter() != null);
        pager.setCurrentItem(1);
        ListView list = scan.findViewById(R.id.reminderList);
        // Only one reading was stored, so exactly one reminder row is expected.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
    }

    private static String next(ScanActivity scan) {
        Intent started = shadowOf(scan).getNextStartedActivity();
        // The short class name keeps a leading dot because the activity sits inside the app's
        // package. getNextStartedActivity removes the intent it returns, so a second call with
        // nothing new started gives null.
        return started == null ? null : started.getComponent().getShortClassName() + " " + started.getStringExtra("cpId");
    }

    private static String dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = dialog == null ? null : shadowOf(dialog).getMessage().toString();
        // Resetting ShadowDialog clears the latest dialog, so the next call sees only a dialog
        // shown after this one.
        ShadowDialog.reset();
        return message;
    }

    @Test
    public void aScannedCodeOpensItsCheckpointsFeatureOrTheDevicesActions() throws Exception {
        ScanActivity scan = scan();

        // A checkpoint code opens TemperatureListActivity with that cpId. A URL's id leads to
        // ActionActivity without a cpId extra. 1003 has no known service, so a dialog appears
        // instead.
        scan.qrCodeResult("1001");
        assertEquals(".activities.TemperatureListActivity 1001", next(scan));
        scan.qrCodeResult("https://check.example/qr?id=1002");
        assertEquals(".activities.ActionActivity null", next(scan));
        scan.qrCodeResult("1003");
        assertEquals("Diesem Checkpoint ist kein bekannter Dienst zugewiesen", dialog());

        scan.qrCodeResult("3001");
        // Device codes are looked up on the server first, so the test waits for the start (3001)
        // or for the dialog (3002).
        await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        assertEquals(".activities.DeviceActionActivity 3001", next(scan));
        scan.qrCodeResult("3002");
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(scan.getString(R.string.falsecheckpoint), dialog());
    }

    @Test
    public void theSameCodeAgainIsIgnoredUntilTheScreenComesBack() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = controller.get();
        await(() -> ((ViewPager) scan.findViewById(R.id.viewPager)).getAdapter() != null);

        scan.qrCodeResult("1001");
        scan.qrCodeResult("1001");
        // The second identical code starts nothing. The first next() consumes the one start, and
        // the second next() returns null.
        next(scan);
        assertNull(next(scan));

        // A pause and resume clears the remembered code, so the same code opens the list again.
        controller.pause().resume();
        scan.qrCodeResult("1001");
        assertEquals(".activities.TemperatureListActivity 1001", next(scan));
    }

    /**
     * A depth-first search of the view tree returns the first TextView whose text equals the given
     * string, or null. The loop condition checks instanceof, so a view that is not a group just
     * ends the search of that branch.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theHierarchyTabReRootsOnATapAndOpensACheckpointsList() throws Exception {
        // With HierarchyShortcut on, tab 2 is the hierarchy tab used below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HierarchyShortcut", true).commit();
        ScanActivity scan = scan();
        ((ViewPager) scan.findViewById(R.id.viewPager)).setCurrentItem(2);
        View root = scan.getWindow().getDecorView();
        LinearLayout breadcrumb = scan.findViewById(R.id.breadcrumb);
        // Both answers for the root (tree and path) are in before the tap, so a late one can't
        // replace what the tap loads.
        await(() -> find(root, "Warenannahme") != null && breadcrumb.getChildCount() == 1);
        // The scroll-listener count is taken before the tap so the test can check that re-rooting
        // adds no listener.
        int listeners = scrollListeners(root);

        ((View) find(root, "Lager").getParent()).performClick();
        // Re-rooting on Lager leaves three breadcrumb entries with Lager last, and the Kühlraum
        // row is gone.
        await(() -> breadcrumb.getChildCount() == 3 && find(root, "Kühlraum") == null);
        assertEquals("Lager", ((TextView) breadcrumb.getChildAt(2)).getText().toString());
        assertEquals(listeners, scrollListeners(root));

        ((View) find(root, "Warenannahme").getParent()).performClick();
        assertEquals(".activities.TemperatureListActivity 1002", next(scan));
    }

    /** How many scroll listeners the window's tree observer holds. */
    private static int scrollListeners(View root) throws Exception {
        // mOnScrollChangedListeners is a private field, and its type's size() is also reached by
        // reflection, since neither is public API.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        field.setAccessible(true);
        Object listeners = field.get(root.getViewTreeObserver());
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    @Test
    public void aHierarchyAnswerAfterTheScreenIsGoneIsDropped() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HierarchyShortcut", true).commit();
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        await(() -> pager.getAdapter() != null);
        pager.setCurrentItem(2);
        SwipeRefreshLayout swipe = controller.get().findViewById(R.id.swipeContainer);

        // The screen is destroyed while the hierarchy tab is loading; the swipe spinner stopping
        // shows the pending answer has arrived.
        controller.pause().stop().destroy();
        await(() -> !swipe.isRefreshing());
        // The expected total of three includes this one call, so any extra hierarchy request made
        // by the destroyed screen would raise the count.
        call(h -> Api.getInstance().hierarchy("0", "ZZ00022287", h));
        assertEquals(3, backend.requests().stream().filter("hierarchy"::equals).count());
    }
}
