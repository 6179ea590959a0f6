package torlalin.check.backend;

import android.app.Application;
import android.preference.PreferenceManager;

import host.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static torlalin.check.WaitFor.call;

@RunWith(RobolectricTestRunner.class)
public class ApiScanRulesTest {

    @Test
    public void aQrCodeGivesItsIdAndTheIdItsCheckpointOrMeasuringPoint() throws Exception {
        Backend backend = Backend.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerUrl", backend.url()).commit();
        Api api = Api.getInstance(app);
        call(h -> api.auth("100anna", "kuehl", h));
        call(h -> api.parameter(h));
        backend.stop();

        assertEquals("1001", api.extractIDFromQRCode("1001"));
        assertEquals("1002", api.extractIDFromQRCode("https://check.example/qr?id=1002"));
        assertEquals("Kühlraum", api.checkID("1001").getString("Name"));
        assertEquals("Tiefkühler", api.checkID("2002").getString("Name"));
        assertNull(api.checkID("3001"));
    }

    @Test
    public void severalFeaturesNeedTwoFlagsOfOne() throws Exception {
        Api api = Api.getInstance();
        assertTrue(api.hasMultipleFeatures(new JSONObject("{TemperatureEnabled:'0',HygieneEnabled:'1',TransportEnabled:'1'}")));
        assertFalse(api.hasMultipleFeatures(new JSONObject("{TemperatureEnabled:'1',HygieneEnabled:'0',TransportEnabled:'0'}")));
        assertFalse(api.hasMultipleFeatures(new JSONObject("{TemperatureEnabled:'1',HygieneEnabled:'x',TransportEnabled:'1'}")));
        assertFalse(api.hasMultipleFeatures(null));
    }
}
