/*
 * Shows the measuring points of one checkpoint as a list and collects one temperature reading per
 * point before upload. Tapping a point swaps the list for a detail fragment; when that fragment
 * reports a saved value, the value goes into payload and the list is rebuilt from mps. BlueTherm
 * readings reach the open detail fragment through onBluetoothValue, unless the UsbProbe preference
 * is set. mps and payload are static and also saved to the instance bundle, so they outlive this
 * activity instance. uploadClick checks coverage, then limits, and only after both pass or are
 * ignored does it finish.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.drivers.BlueThermInterface;
import torlalin.check.fragments.TemperatureDetailFragment;
import torlalin.check.fragments.TemperatureListFragment;
import torlalin.check.helpers.ActionBarHelper;

public class TemperatureListActivity extends AppCompatActivity
        implements TemperatureListFragment.OnFragmentInteractionListener,
        BlueThermInterface.BluetoothListener,
        TemperatureDetailFragment.OnTemperatureSavedListener {

    /**
     * Request code that onActivityResult handles by starting BlueTherm.
     */
    public final static int REQUEST_ENABLE_BLUETOOTH = 2;

    private static final String TAG = "TemperatureListActivity";
    private static final int VALUE_REQUEST = 0;

    /**
     * Static, so it is shared by all instances of this activity; onDestroy tears it down.
     */
    private static BlueThermInterface blueTherm;
    /**
     * Static and set only in initViews; setDeviceStatusMessage writes to it.
     */
    private static TextView deviceStatus = null;
    private Api api;

    /**
     * Measuring points as returned by the Api, replaced entry by entry as values are saved.
     */
    private static JSONArray mps = null;
    /**
     * Readings stored by the list index of their measuring point, so entry i belongs to mps entry
     * i.
     */
    private static JSONArray payload = null;

    private int selectedIndex;

    Boolean UsbProbeEnabled = false;

    boolean detailOpened = false;
    private TemperatureListFragment fragment = null;
    private TemperatureDetailFragment detailFragment = null;
    ProgressBar progressBar =null;
    private CircleButton submitButton;

    private String cpId = null;
    private String category = null;
    private String orderNumber = null;
    /**
     * Counts out-of-range readings; uploadClick counts them afresh on every call.
     */
    private int TempNotInRange = 0;
    /**
     * Set to 1 when the user chooses to ignore missing readings, so the next uploadClick skips
     * that dialog.
     */
    private int IgnoreAllFood = 0;
    /**
     * Set to 1 when the user chooses to ignore out-of-range readings.
     */
    private int IgnoreAllTemp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle stops the framework from restoring old
        // fragments, so the list fragment added below is the only one in the container.
        super.onCreate(null);
        Log.i(TAG, "onCreate");

        ActionBarHelper ab = new ActionBarHelper(getSupportActionBar());
        setContentView(R.layout.activity_temperature_list);

        api = Api.getInstance();

        Intent intent = getIntent();

        this.cpId = intent.getStringExtra("cpId");
        this.orderNumber = intent.getStringExtra("orderNumber");
        this.category = intent.getStringExtra("category");

        // A saved bundle restores the readings taken so far; a fresh start loads the points for
        // cpId (none give an empty list) and begins with no readings.
        if (savedInstanceState != null) {
            try {
                this.mps = new JSONArray(savedInstanceState.getString("mps"));
                this.payload = new JSONArray(savedInstanceState.getString("payload"));
                Log.i(TAG, "from saved state");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.mps = api.getMPsByCheckpointID(this.cpId);
            if (this.mps == null) {
                this.mps = new JSONArray();
            }
            this.payload = new JSONArray();
        }
        try {
            Log.i(TAG, "create mps: " + mps.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list, the status text and the upload views are set up only when points were loaded.
        if (mps != null) {
            fragment = TemperatureListFragment.newInstance(mps);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commitAllowingStateLoss();

            initViews();
        }


        //check if usb probe mode is enabled

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        UsbProbeEnabled = sp.getBoolean("UsbProbe", false);

        // BlueTherm is started only in Bluetooth mode, and only if the adapter is already on;
        // otherwise the Bluetooth settings screen opens instead.
        if(UsbProbeEnabled == false){
            if (ensureBluetoothIsOn()) {
                startBlueTherm();
            }
        }


        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        Log.i(TAG, "back");
                        // Back at the list, by Up, Back or a save: the upload button shows again.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            detailFragment = null;
                            submitButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void initViews() {

        deviceStatus = (TextView) findViewById(R.id.deviceStatus);
        deviceStatus.setText("Connecting to BlueTherm...");
        submitButton = (CircleButton) findViewById(R.id.upload_button);
        progressBar = (ProgressBar) findViewById(R.id.uploadProgressBar);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // With a detail fragment open, Up pops it back to the list; with none open, Up leaves
            // the activity.
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                if(detailFragment == null) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                    detailFragment = null;
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Both arrays are saved as JSON text; onCreate parses them back.
        savedInstanceState.putString("mps", mps.toString());
        savedInstanceState.putString("payload", payload.toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns true only if Bluetooth is already enabled; when it is off, it opens system settings
     * and returns false; coming back from there starts BlueTherm in onActivityResult.
     */
    protected boolean ensureBluetoothIsOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intentOpenBluetoothSettings, REQUEST_ENABLE_BLUETOOTH);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        try {
            // The Api is asked to upload its stored data every time the activity comes to the
            // front.
            api.uploadDB(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Log.i(TAG, "resume mps: " + mps.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (blueTherm != null) {
            blueTherm.setListener();
        }
    }

    private void startBlueTherm() {
        Log.i(TAG, "startBlueTherm");
        blueTherm = BlueThermInterface.getInstance();
        blueTherm.setContext(this);
        blueTherm.setListener();
    }

    @Override
    public void onPause() {
        // Detaching the listener stops readings from arriving while the activity is not in front.
        if(blueTherm != null) {
            blueTherm.removeListener();
        }
        super.onPause();
    }

    /**
     * Counts readings outside enabled limits, then shows at most one dialog per call: missing
     * readings first, then out-of-range ones. "Ignore" sets the matching flag and calls this
     * method again, so the next check runs. Example: 3 points and 2 readings open the first
     * dialog; after ignore, a reading of 3.5 against LowerLimit 4 with AlertLowEnabled "1" opens
     * the second.
     */
    public void uploadClick(View view) {
        Log.i(TAG, "submitClick");

        // JSONArray.put(index, value) fills skipped indexes with null, so optJSONObject returns
        // null for points without a reading and the null check skips them.
        this.TempNotInRange = 0;
        int readings = 0;
        for (int i = 0, count = this.payload.length(); i < count; i++) {
            JSONObject measurement = this.payload.optJSONObject(i);
            JSONObject mp = this.mps.optJSONObject(i);
            if(measurement != null && mp != null) {
                readings++;
                try {
                    // A limit counts only when its alert flag is the string "1"; a missing key
                    // throws and skips the rest of that pair.
                    if((measurement.getDouble("Value") < mp.getDouble("LowerLimit")) && mp.getString("AlertLowEnabled").equals("1")){
                        this.TempNotInRange++;
                    }
                    if((measurement.getDouble("Value") > mp.getDouble("UpperLimit")) && mp.getString("AlertUpEnabled").equals("1")){
                        this.TempNotInRange++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // payload.length() is one past the highest index set, so the readings are counted above.
        if (readings < this.mps.length() && this.IgnoreAllFood == 0) {
            Log.i(TAG, "IgnoreAllFood");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notEnoughMeasurementsTitle);
            builder.setMessage(R.string.notEnoughMeasurementsMessage);
            builder.setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    IgnoreAllFood = 1;
                    dialog.cancel();
                    uploadClick(null);
                }
            });
            builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else if(TempNotInRange > 0 && this.IgnoreAllTemp == 0){
            Log.i(TAG, "TempNotInRange");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wrongTemperatureTitle);
            builder.setMessage(R.string.wrongTemperatureMessage);
            builder.setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    IgnoreAllTemp = 1;
                    dialog.cancel();
                    uploadClick(null);
                }
            });
            builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else{
            // Reached only when both checks pass or are ignored; the progress bar replaces the
            // button just before the activity closes.
            submitButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            finish();
        }
    }

    @Override
    public void onFragmentInteraction(JSONObject mp, int index) {
        Log.i(TAG, "click");
        // Kept so that the reading saved later is stored at this point's index.
        this.selectedIndex = index;
        try {
            Log.i(TAG, "mp: " + mp.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String mpString = mp.toString();
        if (UsbProbeEnabled) {
            startActivityForResult(new Intent(this, TemperatureDetailActivity.class).putExtra("mp", mpString)
                    .putExtra("category", category).putExtra("orderNumber", orderNumber), VALUE_REQUEST);
            return;
        }

        // The detail fragment goes on the back stack, so Up or Back returns to the list; the
        // upload button is hidden while it is shown.
        detailFragment = TemperatureDetailFragment.newInstance(mpString, null);
        submitButton.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, detailFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Teardown order: disconnect the probe, detach this listener, unbind the service, then
        // drop the shared instance.
        if(blueTherm != null) {
            Log.i(TAG, "kill bluetherm");
            blueTherm.disconnect();
            blueTherm.removeListener();
            blueTherm.doUnbindService();
            blueTherm.destroyInstance();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivtiyResult");
        switch (requestCode) {
            // This case has no break, so after starting BlueTherm control continues into the
            // VALUE_REQUEST case.
            case REQUEST_ENABLE_BLUETOOTH: {
                Log.i(TAG, "onActivtiyResult: requestCode: " + requestCode + " resultCode: " + resultCode);
                startBlueTherm();
            }
            case VALUE_REQUEST: {
                if (resultCode == Activity.RESULT_OK) {
                    detailOpened = false;
                    String mpString = data.getStringExtra("mp");
                    String newEntryString = data.getStringExtra("payload");

                    try {
                        Log.i(TAG, "result mps I: " + mps.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {

                        // Both extras must be present; the reading goes to selectedIndex and the
                        // point with the same ID is replaced before the list is rebuilt.
                        if (mpString instanceof String && newEntryString instanceof String) {
                           JSONObject mp = new JSONObject(mpString);
                            JSONObject newEntry = new JSONObject(newEntryString);

                            payload.put(selectedIndex, newEntry);
                            Log.i(TAG, mp.toString(2));
                            for (int i = 0, count = mps.length(); i < count; i++) {
                                JSONObject item = mps.optJSONObject(i);
                                if (item != null && item.getString("ID").equals(mp.getString("ID"))) {
                                    mps.put(i, mp);
                                    break;
                                }
                            }
                            Log.i(TAG, "result mps II: " + mps.toString(2));
                            fragment = TemperatureListFragment.newInstance(mps);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, fragment)
                                    .commitAllowingStateLoss();
                            Log.i(TAG, "list should be updated");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Relies on initViews having set deviceStatus.
     */
    static void setDeviceStatusMessage(String message) {
        deviceStatus.setText(message);
    }

    @Override
    public void onBluetoothValue(String value) {
        setDeviceStatusMessage("BlueTherm connected");
        // Readings are passed on only while a detail fragment is open; otherwise only the status
        // text changes.
        if (detailFragment != null) {
            detailFragment.onBluetoothValue(value);
        }
    }

    @Override
    public void onTemperatureSaved(JSONObject mp, JSONObject newEntry) {
        submitButton.setVisibility(View.VISIBLE);
        try {
            payload.put(selectedIndex, newEntry);
            Log.i(TAG, mp.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0, count = mps.length(); i < count; i++) {
            JSONObject item = mps.optJSONObject(i);
            if (item != null) {
                try {
                    if (item.getString("ID").equals(mp.getString("ID"))) {
                        mps.put(i, mp);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            Log.i(TAG, "result mps II: " + mps.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment = TemperatureListFragment.newInstance(mps);
        detailFragment = null;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }
}
