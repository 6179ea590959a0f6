/*
 * Drives DeviceActionActivity against the backend that LoggedIn.start brings up: on a free port,
 * with the app's ServerUrl pointing at it, logged in and with parameters loaded. The backend is
 * stopped after each test. The test opens device 3001 and waits for its name and contents to
 * arrive. It then checks that the relocation and fill buttons start activities carrying the same
 * cpId. Finally it clears the device and confirms the empty state both on screen and in a fresh
 * CheckContents reply.
 */
package torlalin.check.activities;

import android.content.Intent;
import android.widget.TextView;

import host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torlalin.check.LoggedIn;
import torlalin.check.R;
import torlalin.check.backend.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static torlalin.check.WaitFor.await;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionActivityTest {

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
    public void showsTheDeviceOpensRelocationAndFillWithItsIdAndClearEmptiesIt() throws Exception {
        DeviceActionActivity activity = Robolectric.buildActivity(DeviceActionActivity.class,
                new Intent().putExtra("cpId", "3001")).setup().get();
        TextView name = activity.findViewById(R.id.deviceName);
        TextView contents = activity.findViewById(R.id.deviceContents);
        // await idles the main looper, where the HTTP answers are delivered, and returns silently
        // after its limit, so the assert that follows is what fails if the text never arrives.
        await(() -> contents.getText().toString().equals("Hackfleisch") && name.getText().toString().startsWith("Transport"));
        assertEquals("Transportbehälter 1 (3001)", name.getText().toString());

        activity.findViewById(R.id.relocateButton).performClick();
        Intent relocation = shadowOf(activity).getNextStartedActivity();
        assertEquals(RelocationActivity.class.getName(), relocation.getComponent().getClassName());
        assertEquals("3001", relocation.getStringExtra("cpId"));
        activity.findViewById(R.id.fillButton).performClick();
        assertEquals("3001", shadowOf(activity).getNextStartedActivity().getStringExtra("cpId"));

        activity.findViewById(R.id.clearButton).performClick();
        await(() -> contents.getText().toString().equals(activity.getString(R.string.nocontentfound)));
        assertEquals(activity.getString(R.string.nocontentfound), contents.getText().toString());
        // LoggedIn.reply throws if the request fails, so a reply without a Contents key shows that
        // the clear reached the backend.
        assertFalse(LoggedIn.reply(h -> Api.getInstance().checkContentsFromId("3001", h))
                .getJSONObject("CheckContentsResult").getJSONObject("Result").has("Contents"));
    }
}
