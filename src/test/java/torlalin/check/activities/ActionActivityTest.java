/*
 * Starts ActionActivity with a CP JSON extra whose feature flags are the strings "0" and "1". It
 * checks that "0" hides a feature's button while "1" shows it. It also checks that tapping the
 * transport button starts TransportActivity with the CP's ID passed as cpId. The started intent is
 * read from the activity's shadow rather than launched.
 */
package torlalin.check.activities;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torlalin.check.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {

    @Test
    public void offersTheEnabledFeaturesAndOpensTheChosenOne() {
        Intent intent = new Intent().putExtra("CP",
                "{\"ID\":\"CP7\",\"TemperatureEnabled\":\"0\",\"HygieneEnabled\":\"1\",\"TransportEnabled\":\"1\"}");
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.temperatureButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hygieneButton).getVisibility());
        activity.findViewById(R.id.transportButton).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("CP7", started.getStringExtra("cpId"));
    }
}
