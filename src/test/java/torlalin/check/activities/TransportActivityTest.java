/*
 * Runs TransportActivity under Robolectric against a backend that LoggedIn.start() brings up
 * before each test and tearDown stops after it. It checks two behaviours: what tapping a
 * destination row leads to, and that pausing and resuming the screen leaves a single destination
 * list. The tap helper builds the activity for a checkpoint id, waits for its list and clicks a
 * row.
 */
package torlalin.check.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import host.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import torlalin.check.LoggedIn;
import torlalin.check.R;
import torlalin.check.backend.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torlalin.check.WaitFor.await;

@RunWith(RobolectricTestRunner.class)
public class TransportActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = LoggedIn.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Row 0 at checkpoint 1001 is refused, so the activity must stay open and show the server's
     * error in a dialog. Row 1 at checkpoint 1005 is accepted, so the activity finishes and the
     * backend then reports transport 1 heading for destination 5002 at checkpoint 1005.
     */
    @Test
    public void aTappedDestinationStartsTheTransportAndARefusalShowsTheError() throws Exception {
        TransportActivity refused = tap("1001", 0);
        // The dialog appears only once the reply has arrived, so it is read after this wait.
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("TransportMgmt Error: 1", message.getText().toString());
        assertFalse(refused.isFinishing());

        TransportActivity started = tap("1005", 1);
        await(started::isFinishing);
        assertTrue(started.isFinishing());
        JSONObject underWay = LoggedIn.reply(h -> Api.getInstance().transportDest("1", h)).getJSONObject("DestResult").getJSONObject("List").getJSONObject("Destination");
        assertEquals("1005", underWay.getString("CPID"));
        assertEquals("5002", underWay.getString("ID"));
    }

    @Test
    public void theDestinationsAreListedOnceAfterTheScreenComesBack() throws Exception {
        ActivityController<TransportActivity> controller = Robolectric.buildActivity(TransportActivity.class,
                new Intent().putExtra("cpId", "1005")).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        await(() -> fragments.findFragmentById(R.id.container) != null);
        Fragment shown = fragments.findFragmentById(R.id.container);

        controller.pause().resume();
        // Waiting for a fragment other than the first makes sure the resumed screen has replaced
        // it before the children are counted. A count of 1 means no second list was added beside
        // the old one.
        await(() -> fragments.findFragmentById(R.id.container) != shown);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.container)).getChildCount());
    }

    private static TransportActivity tap(String cpId, int row) throws Exception {
        TransportActivity activity = Robolectric.buildActivity(TransportActivity.class,
                new Intent().putExtra("cpId", cpId)).setup().get();
        await(() -> activity.findViewById(R.id.transportList) != null);
        ListView list = activity.findViewById(R.id.transportList);
        list.performItemClick(null, row, row);
        return activity;
    }
}
