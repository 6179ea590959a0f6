/*
 * Checks the hygiene screen against a backend started with a logged-in session. The cpId extra
 * selects a list of three items, one tap checks the second item, and saving sends all three rows
 * to the server before the screen finishes. The backend is started before each test and stopped
 * after it, so no server outlives its test.
 */
package torlalin.check.activities;

import android.content.Intent;
import android.widget.ListView;

import host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import torlalin.check.LoggedIn;
import torlalin.check.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torlalin.check.WaitFor.await;

@RunWith(RobolectricTestRunner.class)
public class HygieneActivityTest {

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
    public void theCheckpointsItemsGoToTheServerCheckedOrNotAndTheScreenCloses() throws Exception {
        HygieneActivity activity = Robolectric.buildActivity(HygieneActivity.class,
                new Intent().putExtra("cpId", "1004")).setup().get();
        ListView list = activity.findViewById(R.id.hygieneList);
        // Checkpoint 1004 has three items; position 1 is the one this test checks.
        assertEquals(3, list.getCount());
        assertEquals("Fußboden", list.getItemAtPosition(1));

        // The click with a null view still toggles the row at position 1. The other two rows stay
        // unchecked, which the server rows later show as Value "1" and "0".
        list.performItemClick(null, 1, 1);
        activity.findViewById(R.id.hygieneSaveButton).performClick();
        // Saving goes through the server, so the test waits for the screen to finish before it
        // reads what the backend received.
        await(activity::isFinishing);

        assertTrue(activity.isFinishing());
        // Every item is sent in list order, checked or not, and row 0 also carries the logged-in
        // username made from client and user name.
        List<Map<String, String>> rows = backend.hygieneResults();
        assertEquals(3, rows.size());
        assertEquals("4042", rows.get(1).get("ID"));
        assertEquals("1", rows.get(1).get("Value"));
        assertEquals("0", rows.get(2).get("Value"));
        assertEquals("100anna", rows.get(0).get("Username"));
    }
}
