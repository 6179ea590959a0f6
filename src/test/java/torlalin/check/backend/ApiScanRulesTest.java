package torlalin.check.backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlalin.check.LoggedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiScanRulesTest {

    @Test
    public void aQrCodeGivesItsIdAndTheIdItsCheckpointOrMeasuringPoint() throws Exception {
        LoggedIn.start().stop();
        Api api = Api.getInstance();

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
