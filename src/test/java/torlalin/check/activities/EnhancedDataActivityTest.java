/*
 * Drives the enhanced-data screen under Robolectric. It starts the activity with a JSON payload
 * extra, sets two checkboxes and presses OK, then reads the payload back from the result intent.
 * The check is that the ID passes through and each of BoolA to BoolC comes out as "1" or "0".
 */
package torlalin.check.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import torlalin.check.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnhancedDataActivityTest {

    @Test
    public void okReturnsThePayloadWithBoolAToC() throws Exception {
        // The incoming payload has BoolB as "1" and leaves out BoolA and BoolC, so the asserts
        // below show the result follows the boxes and not the input: BoolB is unchecked and comes
        // back "0", and BoolC, whose box the test never touches, also comes back "0".
        Intent intent = new Intent().putExtra("payload", "{\"ID\":\"mp1\",\"Value\":\"4.5\",\"BoolB\":\"1\"}");
        EnhancedDataActivity activity = Robolectric.buildActivity(EnhancedDataActivity.class, intent).setup().get();

        ((CheckBox) activity.findViewById(R.id.boolA)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.boolB)).setChecked(false);
        activity.findViewById(R.id.okButton).performClick();

        // The shadow exposes the result code and the result intent that the activity set when OK
        // was clicked.
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        JSONObject payload = new JSONObject(shadow.getResultIntent().getStringExtra("payload"));
        assertEquals("mp1", payload.getString("ID"));
        assertEquals("1", payload.getString("BoolA"));
        assertEquals("0", payload.getString("BoolB"));
        assertEquals("0", payload.getString("BoolC"));
    }
}
