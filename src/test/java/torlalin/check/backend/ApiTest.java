/*
 * Exercises Api's login, session renewal and measurement upload against a backend that
 * LoggedIn.serve() starts for each test and tearDown stops. Results from call come back as an
 * array: slot 0 holds the success reply, or null on failure, and slot 1 holds the failure.
 */
package torlalin.check.backend;

import host.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import torlalin.check.LoggedIn;
import torlalin.check.db.Measurement;

import static torlalin.check.WaitFor.await;
import static torlalin.check.WaitFor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private Backend backend;
    private Api api;

    @Before
    public void setUp() throws Exception {
        backend = LoggedIn.serve();
        api = Api.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void authRejectsAWrongPasswordWithTheDescriptionAndAcceptsTheRightOne() throws Exception {
        JSONObject[] rejected = call(h -> api.auth("100anna", "falsch", h));
        assertNull(rejected[0]);
        assertEquals("Benutzername oder Passwort falsch", rejected[1].getString("Description"));

        JSONObject[] accepted = call(h -> api.auth("100anna", "kuehl", h));
        assertEquals("0", accepted[0].getString("Result"));
        assertTrue(call(h -> api.parameter(h))[0].has("CheckPointSegment"));
    }

    /**
     * The session lasts one second, so sleeping 1.1 s lets it lapse. The next parameter call must
     * log in again on its own before it sends, and the backend's request log shows this as a
     * second auth ahead of parameter.
     */
    @Test
    public void aRequestAfterValidUntilLogsInAgainFirst() throws Exception {
        backend.sessionSeconds(1);
        call(h -> api.auth("100anna", "kuehl", h));
        Thread.sleep(1100);

        assertTrue(call(h -> api.parameter(h))[0].has("CheckPointSegment"));
        assertEquals(Arrays.asList("auth", "auth", "parameter"), backend.requests());
    }

    /**
     * A new Api has never logged in, so its requests fail with status 401, and a failed login does
     * not change that.
     */
    @Test
    public void withoutASessionAndAWorkingLoginRequestsFailWith401() throws Exception {
        Api fresh = new Api();
        assertEquals(401, call(h -> fresh.parameter(h))[1].getInt("statusCode"));
        assertEquals(401, call(h -> fresh.activeTransportForId("1002", h))[1].getInt("statusCode"));

        call(h -> fresh.auth("100anna", "falsch", h));
        assertEquals(401, call(h -> fresh.parameter(h))[1].getInt("statusCode"));
    }

    /**
     * The server accepts measurement 2001 but not 9999, so only the row with transaction t1 may be
     * deleted and t2 must stay.
     */
    @Test
    public void uploadDBDeletesOnlyTheRowsTheServerConfirmed() throws Exception {
        call(h -> api.auth("100anna", "kuehl", h));
        save("2001", "9.5", "t1");
        save("9999", "3.0", "t2");

        api.uploadDB(null);
        // The upload finishes asynchronously, so the rows are counted only once one of them has
        // gone.
        await(() -> Measurement.listAll(Measurement.class).size() < 2);

        List<Measurement> left = Measurement.listAll(Measurement.class);
        assertEquals(1, left.size());
        assertEquals("t2", left.get(0).TransID);
        assertEquals("9.5", backend.measurements().get(0).get("Value"));
    }

    private static void save(String mpId, String value, String transId) {
        Measurement measurement = new Measurement();
        measurement._ID = mpId;
        measurement.Value = value;
        measurement.TransID = transId;
        measurement.TSMeasurement = "2024-01-31 12:00:00+0100";
        measurement.save();
    }
}
