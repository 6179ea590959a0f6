/*
 * Starts ContentScanActivity with a checkpoint ID, a content ID and an action text in its intent.
 * CameraStandIn, registered as a shadow by the Config, then shows a scanned URL. The test checks
 * that the activity finishes with RESULT_OK and puts the URL's id parameter in the result as
 * scannedId, along with the content ID it was started with.
 */
package torlalin.check.fragments;

import android.app.Activity;
import android.content.Intent;

import host.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import torlalin.check.activities.ContentScanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class QRCodeFragmentTest {

    @Test
    public void aScannedCodeEndsTheContentScanWithItsId() throws Exception {
        Intent intent = new Intent().putExtra("cpId", "CP1").putExtra("contentId", "C7")
                .putExtra("actionText", "Scan");
        // setup() takes the activity through its lifecycle up to resumed and visible, so its
        // scanning fragment is in place before the camera shows a code.
        ContentScanActivity activity = Robolectric.buildActivity(ContentScanActivity.class, intent).setup().get();

        // The expected scannedId "SH42" is only the value of the id query parameter, not the whole
        // URL.
        CameraStandIn.show("https://check.example/scan?id=SH42");

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("SH42", shadow.getResultIntent().getStringExtra("scannedId"));
        assertEquals("C7", shadow.getResultIntent().getStringExtra("contentId"));
    }
}
