/*
 * Tests the temperature list of a checkpoint. Before each test a backend, a BlueThermProbe and the
 * declared services are set up. The tests list points, take probe, manual, USB and enhanced-data
 * readings, store them as Measurement rows and upload them. Helpers open a list by cpId, tap a
 * row, push a probe reading through Screen's probe command, pass a value as the detail fragment
 * does, and answer the latest alert. tap, save and answer idle the main looper so posted work runs
 * before the next assert. tearDown destroys controller, so every test must call open().
 */
package torlalin.check.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import host.Backend;
import host.BlueThermProbe;
import host.Screen;
import host.UsbProbeStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import torlalin.check.LoggedIn;
import torlalin.check.R;
import torlalin.check.db.Measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torlalin.check.WaitFor.awaitWithClock;
import static torlalin.check.WaitFor.call;

/** Checkpoint 1001 of the backend stand-in: 2001 (0..4, probe), 2002 (-25..-18, manual, EnhancedData), 2003 (2..7, only the upper alert on). */
@RunWith(RobolectricTestRunner.class)
public class TemperatureListActivityTest {

    private Backend backend;
    /**
     * controller and list are set by open() and always refer to the most recently opened list; a
     * test that opens twice destroys the first list itself.
     */
    private ActivityController<TemperatureListActivity> controller;
    private TemperatureListActivity list;

    @Before
    public void setUp() throws Exception {
        backend = LoggedIn.start();
        BlueThermProbe.install();
        Screen.bindDeclaredServices(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The list is destroyed before the backend stops, and this only works if the test has
        // opened a list.
        controller.pause().stop().destroy();
        backend.stop();
    }

    private void open() {
        // Checkpoint 1001 is the default, with its three points.
        open("1001");
    }

    private void open(String cpId) {
        controller = Robolectric.buildActivity(TemperatureListActivity.class, new Intent().putExtra("cpId", cpId)).setup();
        list = controller.get();
    }

    private void tap(int row) {
        ListView rows = list.findViewById(R.id.temperatureList);
        // The adapter's row view is passed so the click listener gets a real view; idling then
        // runs whatever the tap posts, such as a dialog.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        ShadowLooper.idleMainLooper();
    }

    private TextView shown(int row) {
        ListView rows = list.findViewById(R.id.temperatureList);
        // A new row view is built from the adapter on each call, so it reflects the adapter's
        // current value and colour.
        return rows.getAdapter().getView(row, null, rows).findViewById(R.id.right_text);
    }

    private String text(int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    private static void probe(String celsius) throws Exception {
        // Screen's probe command takes the Celsius value as text and runs with a null first
        // argument.
        Screen.DEVICE_COMMANDS.get("probe").run(null, celsius);
    }

    /** Opens the first point and waits until it shows the probe's reading. */
    private void probeReading(String celsius) throws Exception {
        tap(0);
        probe(celsius);
        // The measurement view shows the value followed by " °C", e.g. "3.2" as "3.2 °C".
        awaitWithClock(() -> text(R.id.measurement).equals(celsius + " °C"));
    }

    /** A value for the point in row, handed to the list the way the detail fragment hands it. */
    private void save(int row, String value) throws Exception {
        ListView rows = list.findViewById(R.id.temperatureList);
        // The adapter item's string form is the point's JSON. Parsing it makes a copy, so adding
        // Value does not change the adapter's item.
        JSONObject mp = new JSONObject(rows.getAdapter().getItem(row).toString()).put("Value", value);
        list.onFragmentInteraction(mp, row);
        // The two calls run in the order the detail fragment makes them, and the saved object
        // repeats the value.
        list.onTemperatureSaved(mp, new JSONObject().put("Value", value));
        ShadowLooper.idleMainLooper();
    }

    private static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j8TheListShowsThePointsAndTheProbeStatus() throws Exception {
        open();
        awaitWithClock(() -> text(R.id.deviceStatus).equals("BlueTherm connected"));

        ListView rows = list.findViewById(R.id.temperatureList);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Tiefkühler", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.left_text)).getText().toString());
        assertEquals("BlueTherm connected", text(R.id.deviceStatus));
    }

    @Test
    public void withBluetoothOffTheProbeReadsOnceTheUserComesBackFromTheSettings() throws Exception {
        // With Bluetooth off, opening the list starts the Bluetooth settings for a result. The
        // adapter is switched on and a cancelled result returned, and a resume then lets the probe
        // read.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(list).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        probeReading("3.2");
        assertEquals("3.2 °C", text(R.id.measurement));
    }

    @Test
    public void aCheckpointWithoutPointsOpensAnEmptyListThatSubmits() throws Exception {
        open("1003");
        ListView rows = list.findViewById(R.id.temperatureList);
        // Checkpoint 1003 has no points, and uploading its empty list finishes the screen with no
        // dialog.
        assertEquals(0, rows.getAdapter().getCount());
        list.uploadClick(null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void j9AProbeReadingSavedAtAPointIsStoredAndShownInTheList() throws Exception {
        open();
        controller.pause().resume(); // another screen was in front
        probeReading("3.2");
        list.findViewById(R.id.saveMeasurementButton).performClick();
        ShadowLooper.idleMainLooper();

        // The stored row holds the reading as plain text without the unit, and the list row shows
        // the same "3.2".
        assertEquals("3.2", Measurement.listAll(Measurement.class).get(0).Value);
        assertEquals("3.2", shown(0).getText().toString());
    }

    @Test
    public void aSecondTapOnSaveStoresTheReadingOnlyOnce() throws Exception {
        open();
        probeReading("3.2");
        View save = list.findViewById(R.id.saveMeasurementButton);
        // Two taps on save must store one row; the looper is idled only after both taps.
        save.performClick();
        save.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, Measurement.count(Measurement.class));
    }

    @Test
    public void anEmptyManualValueStoresNothing() throws Exception {
        open();
        tap(1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("");
        answer(DialogInterface.BUTTON_POSITIVE);
        list.findViewById(R.id.saveMeasurementButton).performClick();

        assertEquals(0, Measurement.count(Measurement.class));
    }

    @Test
    public void leavingAPointByUpOrBackWithoutSavingShowsTheUploadButtonAgain() throws Exception {
        open();
        tap(0);
        // Up arrives as the home menu item. Both Up and Back must bring back the upload button,
        // and Back must not finish the list.
        shadowOf(list).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.findViewById(R.id.upload_button).getVisibility());

        tap(0);
        list.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.findViewById(R.id.upload_button).getVisibility());
        assertFalse(list.isFinishing());
    }

    @Test
    public void j10SubmitPastTheMissingValuesDialogClosesTheListAndTheNextListUploadsTheStoredRows() throws Exception {
        open();
        probeReading("3.2");
        list.findViewById(R.id.saveMeasurementButton).performClick();
        // Only one of three points has a value, so upload asks about missing values; accepting
        // finishes the list with the reading still stored.
        list.uploadClick(null);
        assertEquals(list.getString(R.string.notEnoughMeasurementsTitle), latestTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());

        controller.pause().stop().destroy();
        open(); // the stored rows go up whenever a list comes to the front
        // The new list uploads the stored row. The table empties and the backend's first
        // measurement is the 3.2 reading.
        awaitWithClock(() -> Measurement.count(Measurement.class) == 0);
        assertEquals("3.2", backend.measurements().get(0).get("Value"));
        assertEquals(0, Measurement.count(Measurement.class));
    }

    /** With UsbProbe on, the detail screen of the first point, once it shows the USB probe's reading. */
    private TemperatureDetailActivity usbDetail(double celsius) throws Exception {
        // With UsbProbe committed before open, the tap starts TemperatureDetailActivity for a
        // result, whose intent is built below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("UsbProbe", true).commit();
        UsbProbeStandIn.attach(celsius);
        open();
        tap(0);
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        TemperatureDetailActivity detail = Robolectric.buildActivity(TemperatureDetailActivity.class, started).setup().get();
        TextView measurement = detail.findViewById(R.id.measurement);
        // The awaited text is the double's string form plus the unit, e.g. 3.5 as "3.5 °C" and 9.0
        // as "9.0 °C".
        awaitWithClock(() -> measurement.getText().toString().equals(celsius + " °C"));
        return detail;
    }

    @Test
    public void j11WithUsbProbeOnTheDetailScreenReadsTheUsbProbeAndTheListShowsItsValue() throws Exception {
        TemperatureDetailActivity detail = usbDetail(3.5);
        detail.saveClick(null);
        // The detail's result is returned to the list by hand, with the detail's own intent as the
        // request.
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals("3.5", Measurement.listAll(Measurement.class).get(0).Value);
        assertEquals("3.5", shown(0).getText().toString());
    }

    @Test
    public void anOutOfRangeUsbReadingIsStoredOnceAndMarkedAsNeedingACorrectiveAction() throws Exception {
        TemperatureDetailActivity detail = usbDetail(9.0);
        // Saving twice must store one row. 9.0 lies above point 2001's range of 0 to 4, so
        // CorrectiveAction is "0", meaning needed but not yet chosen.
        detail.saveClick(null);
        detail.saveClick(null);

        assertEquals(1, Measurement.count(Measurement.class));
        assertEquals("0", Measurement.listAll(Measurement.class).get(0).CorrectiveAction);
    }

    @Test
    public void enhancedDataAnswersAreStoredWithTheReadingBeforeTheListShowsIt() throws Exception {
        open();
        tap(1);
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(manual).getView()).setText("-20");
        answer(DialogInterface.BUTTON_POSITIVE);
        list.findViewById(R.id.saveMeasurementButton).performClick();
        // Saving a manual value at point 2002 opens the enhanced-data screen for a result, with
        // the point and its reading in the payload extra.
        Intent enhanced = shadowOf(list).getNextStartedActivityForResult().intent;
        // The answers are added to that same payload and returned with RESULT_OK, as that screen's
        // OK button returns them.
        JSONObject answers = new JSONObject(enhanced.getStringExtra("payload")).put("BoolA", "1").put("BoolB", "0").put("BoolC", "1");
        shadowOf(list).receiveResult(enhanced, Activity.RESULT_OK, new Intent().putExtra("payload", answers.toString()));
        ShadowLooper.idleMainLooper();

        // The stored row holds the value and the answers together, and the list shows -20 only
        // after this result arrives.
        Measurement stored = Measurement.listAll(Measurement.class).get(0);
        assertEquals("-20", stored.Value);
        assertEquals("1", stored.BoolA);
        assertEquals("1", stored.BoolC);
        assertEquals("-20", shown(1).getText().toString());
    }

    @Test
    public void aValueOutsideALimitAsksForACorrectiveActionAndIsTintedRed() throws Exception {
        open();
        tap(2);
        // 9 is above point 2003's upper limit of 7, whose alert is on, so saving asks for a
        // corrective action.
        probe("9");
        awaitWithClock(() -> text(R.id.measurement).equals("9 °C"));
        list.findViewById(R.id.saveMeasurementButton).performClick();
        assertEquals(list.getString(R.string.corrective_actions), latestTitle());
        assertEquals("0", Measurement.listAll(Measurement.class).get(0).CorrectiveAction); // needed, none chosen yet
        // The positive answer sets CorrectiveAction to "1", and the row is tinted red for a value
        // above the range.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("1", Measurement.listAll(Measurement.class).get(0).CorrectiveAction);
        assertEquals(list.getResources().getColor(R.color.red), shown(2).getCurrentTextColor());
        // 2003's lower limit 2 counts although its alert flag is "0": 1 °C is tinted blue.
        save(2, "1");
        assertEquals(list.getResources().getColor(R.color.blue), shown(2).getCurrentTextColor());
    }

    @Test
    public void uploadClickAsksForMissingValuesFirstThenOnlyForLimitsWhoseAlertIsOn() throws Exception {
        open();
        // Two of the three points have values, so the missing-values dialog comes first.
        save(0, "3");
        save(1, "-20");
        list.uploadClick(null);
        assertEquals(list.getString(R.string.notEnoughMeasurementsTitle), latestTitle());

        // With all three set, 1 at 2003 is below its lower limit, but that alert is off, so upload
        // finishes with no range dialog.
        save(2, "1");
        list.uploadClick(null);
        assertTrue("1 °C is below 2003's lower limit, whose alert is off", list.isFinishing());
        // open() replaces controller, and tearDown destroys only the latest list, so the first one
        // is destroyed here.
        controller.pause().stop().destroy();

        open();
        save(0, "3");
        save(1, "-20");
        // 9 at 2003 is above its upper limit, whose alert is on, so the wrong-temperature dialog
        // shows; accepting it finishes the list.
        save(2, "9");
        list.uploadClick(null);
        assertEquals(list.getString(R.string.wrongTemperatureTitle), latestTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
    }

    @Test
    public void uploadClickCountsTheReadingsTakenNotTheLastPointsIndex() throws Exception {
        open();
        // Only point 2003 gets a value, so one reading is taken. A check on the highest saved
        // index, 2, would wrongly count that as all three points done.
        save(2, "5");
        list.uploadClick(null);
        assertFalse(list.isFinishing());
        assertEquals(list.getString(R.string.notEnoughMeasurementsTitle), latestTitle());
    }

    @Test
    public void aCorrectedValueNoLongerCountsAsOutOfRange() throws Exception {
        open();
        save(0, "9");
        list.uploadClick(null);
        answer(DialogInterface.BUTTON_POSITIVE); // ignore the missing values
        // 9 at 2001 is outside its range of 0 to 4, so the wrong-temperature dialog follows, and
        // the negative answer keeps the list open.
        assertEquals(list.getString(R.string.wrongTemperatureTitle), latestTitle());
        answer(DialogInterface.BUTTON_NEGATIVE);

        // 3 lies inside 2001's range, so the earlier out-of-range value no longer holds up the
        // upload and the list finishes.
        save(0, "3");
        list.uploadClick(null);
        assertTrue(list.isFinishing());
    }
}
