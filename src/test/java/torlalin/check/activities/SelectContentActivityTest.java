/*
 * Tests picking a content for device 3002. tap() sets the shutterPairing preference, opens
 * SelectContentActivity, waits for the fragment's list of three contents and taps a row. Without
 * pairing, a tap inserts the content and finishes with RESULT_OK. With pairing, a dialog asks for
 * a description and ContentScanActivity is started for the shutter, and its result finishes the
 * screen. The server's content list is then read back to check order, body and shutter. A second
 * test checks that resuming replaces the list fragment without stacking a second one in the
 * container.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import host.Backend;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import torlalin.check.LoggedIn;
import torlalin.check.R;
import torlalin.check.backend.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torlalin.check.WaitFor.await;

@RunWith(RobolectricTestRunner.class)
public class SelectContentActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = LoggedIn.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aContentIsInsertedDirectlyOrWithItsDescriptionAndTheScannedShutter() throws Exception {
        // Without pairing, tapping row 1 inserts that content at once.
        SelectContentActivity direct = tap(false, 1);
        await(direct::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(direct).getResultCode());

        SelectContentActivity paired = tap(true, 2);
        // With pairing, row 2 shows a description dialog whose custom area is a FrameLayout
        // holding the EditText.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Reste");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's work run before the scan intent is
        // read.
        shadowOf(paired.getMainLooper()).idle();
        Intent scan = shadowOf(paired).getNextStartedActivity();
        assertEquals(ContentScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("6003", scan.getStringExtra("contentId"));
        // The scan's result is handed back by hand with the scanned shutter 3003 and content 6003.
        shadowOf(paired).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("scannedId", "3003").putExtra("contentId", "6003"));
        await(paired::isFinishing);
        assertTrue(paired.isFinishing());
        // A third insert, row 0 without pairing, adds the last content to the server list.
        SelectContentActivity plain = tap(false, 0);
        await(plain::isFinishing);

        // The server lists the contents in tap order. Rows 1, 2 and 0 give 6002, then the paired
        // content with body "Reste" and shutter 3003, then 6001 with an empty body.
        JSONArray contents = LoggedIn.reply(h -> Api.getInstance().checkContentsFromId("3002", h))
                .getJSONObject("CheckContentsResult").getJSONObject("Result").getJSONArray("Contents");
        assertEquals("6002", contents.getJSONObject(0).getString("ID"));
        assertEquals("Reste", contents.getJSONObject(1).getString("Body"));
        assertEquals("3003", contents.getJSONObject(1).getString("ShutterID"));
        assertEquals("6001", contents.getJSONObject(2).getString("ID"));
        assertEquals("", contents.getJSONObject(2).getString("Body"));
    }

    @Test
    public void theContentsAreListedOnceAfterTheScreenComesBack() throws Exception {
        ActivityController<SelectContentActivity> controller = Robolectric.buildActivity(SelectContentActivity.class,
                new Intent().putExtra("cpId", "3002")).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // The fragment's view is itself the ListView; the test waits until it holds all three
        // contents.
        await(() -> ((ListView) fragments.findFragmentById(R.id.container).getView()).getCount() == 3);
        Fragment shown = fragments.findFragmentById(R.id.container);

        controller.pause().resume();
        // After the resume the container must hold a different fragment. A child count of one
        // shows the old fragment's view was removed, not left underneath.
        await(() -> fragments.findFragmentById(R.id.container) != shown);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.container)).getChildCount());
    }

    /** Opens the screen for device 3002 with shutter pairing set and taps a row of the loaded list. */
    private static SelectContentActivity tap(boolean shutterPairing, int row) throws Exception {
        // commit stores the preference before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("shutterPairing", shutterPairing).commit();
        SelectContentActivity activity = Robolectric.buildActivity(SelectContentActivity.class,
                new Intent().putExtra("cpId", "3002")).setup().get();
        await(() -> ((ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getCount() == 3);
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // performItemClick with a null view still reaches the item listener, with position and id
        // both equal to row.
        list.performItemClick(null, row, row);
        return activity;
    }
}
