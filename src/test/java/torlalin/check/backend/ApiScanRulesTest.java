/*
 * Checks Api's lookups of QR codes, checkpoints and measuring points against the data a backend
 * loads, and the rule for feature flags. Each lookup test first starts and stops a backend through
 * LoggedIn and only then queries Api.getInstance(), so the answers come from what Api kept after
 * the backend stopped.
 */
package torlalin.check.backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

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

        // A bare id and a link that carries the id as its id query parameter both give just the
        // id.
        assertEquals("1001", api.extractIDFromQRCode("1001"));
        assertEquals("1002", api.extractIDFromQRCode("https://check.example/qr?id=1002"));
        assertEquals("Kühlraum", api.checkID("1001").getString("Name"));
        assertEquals("Tiefkühler", api.checkID("2002").getString("Name"));
        // 3001 is neither a known checkpoint nor a measuring point, so checkID answers null rather
        // than throwing.
        assertNull(api.checkID("3001"));
    }

    @Test
    public void checkpointsWithoutTemperatureOrUnknownHaveNoMeasuringPoints() throws Exception {
        LoggedIn.start().stop();
        Api api = Api.getInstance();

        assertFalse(api.hasAutoCheckMP("1004"));
        assertFalse(api.hasMobileCheckMP("9999"));
        // Checkpoint 1004 has no measuring points, so the lookup by checkpoint and point gives
        // null.
        assertNull(api.getMPbyId("1004", "2001"));
        assertTrue(api.hasAutoCheckMP("1001"));
    }

    @Test
    public void aLoneCheckpointIsFoundByTheLookups() throws Exception {
        // The backend reads its data from the file named by the backend.data property. This file
        // holds one client and a single checkpoint 1002 whose Temperature and Hygiene each hold
        // one MP element, so the lookups must handle lone elements as well as lists.
        Path data = Files.createTempFile("backend", ".xml");
        Files.write(data, ("<Backend><SessionSeconds>60</SessionSeconds>"
                + "<Client><ID>100</ID><User><Name>anna</Name><Password>kuehl</Password></User></Client>"
                + "<CheckPoint><CPCommon><ID>1002</ID><OrderNumberRequired>1</OrderNumberRequired></CPCommon>"
                + "<Temperature><MP><ID>2011</ID><Name>Anlieferung</Name></MP></Temperature>"
                + "<Hygiene><MP><ID>4011</ID><Name>Rampe sauber</Name></MP></Hygiene></CheckPoint></Backend>").getBytes("UTF-8"));
        System.setProperty("backend.data", data.toString());
        try {
            LoggedIn.start().stop();
        } finally {
            // Clearing the property and deleting the file in finally keeps a failed start from
            // leaving either behind for other tests.
            System.clearProperty("backend.data");
            Files.delete(data);
        }
        Api api = Api.getInstance();

        assertTrue(api.isOrderNumberOptional("1002"));
        assertEquals("Anlieferung", api.getMPbyId("2011").getString("Name"));
        assertEquals("Rampe sauber", api.getHygieneByCpId("1002").getJSONObject("MP").getString("Name"));
        // Starting once more without the property leaves Api loaded with the default data again.
        LoggedIn.start().stop();
    }

    /**
     * Two of the three flags must be '1'. A value other than '0' or '1' makes the answer false
     * even when the other two are on, and null gives false.
     */
    @Test
    public void severalFeaturesNeedTwoFlagsOfOne() throws Exception {
        Api api = Api.getInstance();
        assertTrue(api.hasMultipleFeatures(new JSONObject("{TemperatureEnabled:'0',HygieneEnabled:'1',TransportEnabled:'1'}")));
        assertFalse(api.hasMultipleFeatures(new JSONObject("{TemperatureEnabled:'1',HygieneEnabled:'0',TransportEnabled:'0'}")));
        assertFalse(api.hasMultipleFeatures(new JSONObject("{TemperatureEnabled:'1',HygieneEnabled:'x',TransportEnabled:'1'}")));
        assertFalse(api.hasMultipleFeatures(null));
    }
}
