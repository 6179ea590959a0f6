package torlalin.check.activities;

import android.widget.TextView;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torlalin.check.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheBlueThermPage() throws Exception {
        Screen.bindDeclaredServices(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.connectButton));
        assertNotNull(activity.findViewById(R.id.disconnectButton));
        assertNotNull(activity.findViewById(R.id.input2Reading));
        assertEquals(activity.getString(R.string.input1),
                ((TextView) activity.findViewById(R.id.textLine1Label)).getText().toString());
    }
}
