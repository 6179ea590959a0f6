/*
 * Tests moving a device by scanning a location code. RelocationActivity opens for device 3001, and
 * CameraStandIn, registered as a shadow, hands it scanned text. An unknown code shows the server's
 * failure message. A scanned URL whose id parameter names a known location shows the success
 * message, and confirming that finishes the screen with RESULT_OK. The test then asks the server
 * for the device's info to check that its Location changed.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import host.Backend;
import host.CameraStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import torlalin.check.LoggedIn;
import torlalin.check.R;
import torlalin.check.backend.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torlalin.check.WaitFor.await;

/**
 * Registering CameraStandIn as a Robolectric shadow is what lets CameraStandIn.show feed scanned
 * text to the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class RelocationActivityTest {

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
    public void aScannedLocationMovesTheDeviceAndAnUnknownOneShowsTheError() throws Exception {
        RelocationActivity activity = Robolectric.buildActivity(RelocationActivity.class,
                new Intent().putExtra("cpId", "3001")).setup().get();

        // An unknown code is refused by the server. The dialog is dismissed before the next scan
        // so dialogMessage reads the new dialog and not this one.
        CameraStandIn.show("9999");
        assertEquals("Umlagerung fehlgeschlagen", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // The location id is carried as the URL's id parameter, and 1003 is the Location the
        // server reports afterwards.
        CameraStandIn.show("https://check.example/scan?id=1003");
        assertEquals(activity.getString(R.string.umlagerungerfolgreich), dialogMessage());
        // On success the screen stays open until the dialog's positive button is pressed.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The device info is read back from the server, so the move is checked where it is stored
        // and not only on screen.
        JSONObject device = LoggedIn.reply(h -> Api.getInstance().deviceInfo(new JSONObject().put("ID", "3001"), h));
        assertEquals("1003", device.getJSONObject("DeviceInfoResult").getJSONObject("Result").getString("Location"));
    }

    private static String dialogMessage() throws Exception {
        // The dialog must exist and still be showing, so an earlier dismissed dialog is not read
        // by mistake.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
