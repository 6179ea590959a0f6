/*
 * Checks how the scan screen starts. After signing in through Api, the test saves a Measurement on
 * the device and then builds ScanActivity. The screen should show two tabs, show the pager, hide
 * the loading view and upload the stored reading, leaving the local table empty. The backend is
 * started inside the test, and tearDown stops it.
 */
package torlalin.check.activities;

import android.support.design.widget.TabLayout;
import android.view.View;

import host.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torlalin.check.LoggedIn;
import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.db.Measurement;

import static org.junit.Assert.assertEquals;
import static torlalin.check.WaitFor.await;
import static torlalin.check.WaitFor.call;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private Backend backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theScanScreenLoadsTheParametersShowsItsTabsAndUploadsTheStoredReadings() throws Exception {
        backend = LoggedIn.serve();
        Api api = Api.getInstance(RuntimeEnvironment.getApplication());
        // call waits for the auth answer, so the session exists before the screen is built.
        call(h -> api.auth("100anna", "kuehl", h));
        Measurement stored = new Measurement();
        stored._ID = "2001";
        stored.Value = "3.5";
        stored.TransID = "stored-1";
        // The reading must be saved before the screen is built, because the screen uploads stored
        // readings when it starts.
        stored.save();

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        TabLayout tabs = scan.findViewById(R.id.tabLayout);
        // The tabs and the upload finish separately, so the test waits for both at once before
        // asserting.
        await(() -> tabs.getTabCount() == 2 && Measurement.count(Measurement.class) == 0);

        assertEquals(2, tabs.getTabCount());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.viewPager).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.loading).getVisibility());
        assertEquals(0, Measurement.count(Measurement.class));
        // The backend's first received measurement carries the stored Value, which shows the row
        // was sent and not merely deleted.
        assertEquals("3.5", backend.measurements().get(0).get("Value"));
    }
}
