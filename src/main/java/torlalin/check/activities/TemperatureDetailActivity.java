/*
 * Shows one measuring point passed in as JSON and displays live temperatures from either a
 * Bluetooth probe or, when the "UsbProbe" setting is on, a USB probe that a background thread
 * reads after the OS grants permission. A save turns the latest reading into a payload and checks
 * it against the point's limits. It then stores a Measurement row, may ask for a corrective action
 * and may open EnhancedDataActivity before returning mp and payload to the caller. Both probe
 * sources write temperatureValue, which saveClick reads. stopProbe ends the USB read loop, and mp
 * must be parsed in onResume before saveClick or goBack run.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.db.Measurement;
import torlalin.check.drivers.BlueThermInterface;
import torlalin.check.drivers.usbprobe.USBProbe;
import torlalin.check.helpers.ActionBarHelper;

public class TemperatureDetailActivity extends AppCompatActivity implements BlueThermInterface.BluetoothListener {
    /**
     * Request code for EnhancedDataActivity; onActivityResult only reacts to results carrying this
     * code.
     */
    private static final int VALUE_REQUEST = 9;
    private TextView status;
    private TextView measurement;
    private TextView nameTextView;
    private TextView categoryTextView;
    private BlueThermInterface blueTherm;
    private Api api;
    private static final String TAG = "TemperatureDetailActiv";

    private String category;
    /**
     * Read in onCreate to choose between the Bluetooth and USB sources, and read again on every
     * USB permission request.
     */
    Boolean UsbProbeEnabled = false;
    /**
     * Loop flag for the USB read thread: set false when a probe connects, set true on pause or
     * goBack so the loop ends after its current read.
     */
    volatile Boolean stopProbe = false;
    private UsbManager usbManager; // to request permission for the USB device
    /**
     * Action of the private broadcast the OS sends back with the permission result; mUsbReceiver
     * is registered for exactly this action.
     */
    private static final String ACTION_USB_PERMISSION = "de.torlalin.check.USB_PERMISSION";
    SharedPreferences sharedPref;
    /**
     * Measuring point parsed from the "mp" intent extra; supplies the ID, limits and EnhancedData
     * flag, and is returned to the caller in goBack.
     */
    private JSONObject mp=null;
    /**
     * Built fresh on each saveClick, optionally replaced by the version EnhancedDataActivity
     * returns, and sent back to the caller.
     */
    private JSONObject payload = null;
    // store value from bluetooth measurement as string
    private volatile String temperatureValue = null;
    private USBProbe usbProbe;
    /**
     * Row saved in saveClick and updated in place by the corrective-action dialog and by
     * onActivityResult, so those steps depend on saveClick having run first.
     */
    Measurement dbEntry;

    // prevent new incoming values if true
    private Boolean valueSaved = false;
    // ordernumber to save in local sql database
    String orderNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Bluetooth listener is attached only when the USB probe setting is off; in USB mode
        // readings arrive only through mUsbReceiver.
        super.onCreate(savedInstanceState);
        new ActionBarHelper(getSupportActionBar());
        setContentView(R.layout.activity_temperature_detail);
        initViews();
        // get an instance of the REST API
        api = Api.getInstance();
        // get ordernumber from intent (if available)
        orderNumber = getIntent().getStringExtra("orderNumber");
        Log.i(TAG,"orderNumber: "+orderNumber);

        // read app settings
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // get value from settings if a USB Probe has been activated
        UsbProbeEnabled = sharedPref.getBoolean("UsbProbe", false);
        // otherwise, Bluetooth device will be activated
        if (!UsbProbeEnabled) {
            // get an instance of BlueThermInterface class and wait for incoming values
            blueTherm = BlueThermInterface.getInstance();
            blueTherm.setContext(this);
            blueTherm.setListener();
        }
    }

    @Override

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("onNewIntent"+intent.getAction());
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            requestUsbPermission();
        }

    }

    private void initViews() {
        status = (TextView) findViewById(R.id.status);
        measurement = (TextView) findViewById(R.id.measurement);
        nameTextView = (TextView) findViewById(R.id.name);
        categoryTextView = (TextView) findViewById(R.id.category);
    }

    /**
     * Builds the TransID: 16 random bytes encode to 24 Base64 characters plus a trailing line
     * break under DEFAULT, and keeping the first 16 characters gives a fixed-length ID without
     * that line break.
     */
    private String randomHash() {
        Random r = new SecureRandom();
        byte[] b = new byte[16];
        r.nextBytes(b);
        String s = Base64.encodeToString(b, Base64.DEFAULT);
        return s.substring(0,16);
    }

    /**
     * Final step of a save: when the point's EnhancedData field is the string "1", the payload
     * goes to EnhancedDataActivity, whose result is handled in onActivityResult; any other string
     * returns to the caller at once, and a JSON error also returns.
     */
    private void save() {
        try {
            Log.i(TAG,"save: "+payload.toString(2));

            if (mp.get("EnhancedData") instanceof String) {
                if (mp.getString("EnhancedData").equals("1")) {
                    Intent intent = new Intent(getBaseContext(), EnhancedDataActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("payload", payload.toString());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, VALUE_REQUEST);
                } else {
                    goBack();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            goBack();
        }
    }

    /**
     * Is called if the user clicks on the save button or if the cable probe
     * has been pushed (value = "ButtonPressed")
     * @param view
     */

    public void saveClick(View view) {
        // Does nothing until a reading has arrived, or once the row is stored; the view argument
        // is never read, so onBluetoothValue can pass null.
        Log.i(TAG,"saveClick");
        if (temperatureValue != null && dbEntry == null) {
            try {
                payload = new JSONObject();
                mp.put("Value", temperatureValue);
                // From here on, onBluetoothValue stops replacing the shown reading, so the saved
                // value stays on screen.
                valueSaved = true;

                Log.i(TAG, "mp: " + mp.toString(2));

                // preset Corrective Action
                Boolean alertLowEnabled = mp.getString("AlertLowEnabled").equals("1");
                Boolean alertUpEnabled = mp.getString("AlertUpEnabled").equals("1");
                double lowerLimit = mp.getDouble("LowerLimit");
                double upperLimit = mp.getDouble("UpperLimit");
                // enable error detection if limits are set
                if (!alertLowEnabled && lowerLimit != 0.) {
                    alertLowEnabled = true;
                }
                if (!alertUpEnabled && upperLimit != 0.) {
                    alertUpEnabled = true;
                }
                // temperatureValue already has commas replaced by dots, so a probe value such as
                // "4,5" parses as 4.5; other non-numeric text, such as a failed USB read's "-",
                // throws NumberFormatException, caught below, and nothing is stored.
                double temperature  = Double.parseDouble(temperatureValue);
                Boolean correctiveActionNeeded = false;
                // check for errors
                Log.i(TAG,"alertLowEnabled:  "+Boolean.toString(alertLowEnabled));
                Log.i(TAG,"alertUpEnabled:  "+Boolean.toString(alertUpEnabled));
                Log.i(TAG,"temperature: " + Double.toString(temperature));
                Log.i(TAG,"upperLimit: "+ Double.toString(upperLimit));
                Log.i(TAG,"lowerLimit: "+ Double.toString(lowerLimit));

                if ((alertLowEnabled && temperature < lowerLimit) ||
                        (alertUpEnabled && temperature > upperLimit))
                {
                    // temperature is not okay, preset with "0"
                    payload.put("CorrectiveAction", "0");
                    correctiveActionNeeded =true;
                } else {
                    // otherwise leave it empty
                    payload.put("CorrectiveAction","");

                }
                Log.i(TAG, "correctiveActionNeeded: "+Boolean.toString(correctiveActionNeeded));

                payload.put("ID", mp.getString("ID"));
                // current timestamp of the measurement
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.UK);
                String formatedDate = sdf.format(new Date());
                payload.put("TSMeasurement", formatedDate);
                payload.put("Username", api.getUserName());
                payload.put("Value", temperatureValue);
                payload.put("CorrectionID", "");
                payload.put("ImageType", "0");
                payload.put("Image", "");
                if (orderNumber!=null) {
                    Log.i(TAG,"orderNumber in payload: "+orderNumber);
                    payload.put("OrderNumber", orderNumber);
                }
                Log.i(TAG,"orderNumber: "+orderNumber);

                payload.put("TransID", randomHash());
                payload.put("CorrectiveAction", correctiveActionNeeded ? "0" : "");
                // save value in local database
                dbEntry = new Measurement(payload);
                dbEntry.save();

                // if there is a corrective action needed,
                if (correctiveActionNeeded) {

                                        // The dialog lists the actions in array order, so the
                                        // checked list position can be used directly as an index
                                        // back into this array.
                                        JSONArray actions = api.allCorrectiveActions();
                            int actionsCount = actions.length();
                            List<String> choiceItems = new ArrayList<>();
                            // read corrective actions from API and display an AlertDialog

                            for (int i = 0; i < actionsCount; i++) {
                                choiceItems.add(actions.getJSONObject(i).getString("Text"));
                            }
                            final CharSequence[] choiceStrings = choiceItems.toArray(new CharSequence[choiceItems.size()]);

                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.corrective_actions)
                                    .setSingleChoiceItems(choiceStrings, 0, null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                            try {
                                                // read the selected corrective action
                                                JSONObject selectedAction = actions.optJSONObject(selectedPosition);
                                                if (selectedAction != null) {
                                                    // write value to the Corrective Action field
                                                    payload.put("CorrectiveAction", selectedAction.getString("Index"));
                                                    // Keeps the stored row in step with the payload,
                                                    // because the row was saved before the user picked
                                                    // an action.
                                                    dbEntry.CorrectiveAction = selectedAction.getString("Index");
                                                    dbEntry.save();
                                                    // continue with saving process
                                                    save();
                                                }
                                                if (selectedAction != null)
                                                    Log.i(TAG,"selectedAction: "+selectedAction.toString(2));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .show();

                } else
                    // value was okay, continue with saving process
                    save();

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        // Runs on every resume, so mp and the labels are rebuilt from the launching intent each
        // time the screen returns to the foreground.
        super.onResume();
        Log.i(TAG,"onResume");
        Intent intent = getIntent();
        String jsonString = null;
        if (intent != null) {
            jsonString = intent.getStringExtra("mp");
            category = intent.getStringExtra("category");
            categoryTextView.setText(category);
            Log.i(TAG, "jsonString: " + jsonString);
        }
        else {
            Log.i(TAG,"intent = null");
        }

        if (jsonString != null) {
            try {
                mp = new JSONObject(jsonString);
                if (mp.has("Name")) {
                    nameTextView.setText(mp.getString("Name"));
                }
                Log.i(TAG, "mp: " + mp.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Permission is requested whether or not the intent reports a newly attached device;
        // requestUsbPermission itself returns without action when the USB setting is off or no
        // device is found.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            Log.i(TAG,"attached");

            requestUsbPermission();
        }
        else {
            requestUsbPermission();
        }
    }

    @Override
    public void onPause() {
        // Ending the read loop here stops background reads while the screen is not visible;
        // onResume requests permission again, which restarts it.
        super.onPause();
        Log.i(TAG,"onPause");

        if (mUsbReceiver!=null) {
            stopProbe = true;
            // unregisterReceiver throws when the receiver is not currently registered, for example
            // when no USB device was found, so the failure is only logged.
            try {
               unregisterReceiver(mUsbReceiver);
            }
            catch (Exception e)
            {
                Log.i(TAG,e.toString());
            }
        }

    }

    // send usb permission request to OS
    private void requestUsbPermission() {
        // The setting is read again here so a change made while this screen was away takes effect
        // on resume.
        UsbProbeEnabled = sharedPref.getBoolean("UsbProbe", false);
        if (UsbProbeEnabled) {
            // The probe object is created once and reused, so later calls and goBack work on the
            // same connection.
            if (usbProbe==null)
                usbProbe= new USBProbe(getApplicationContext());
            UsbDevice device = usbProbe.getDevice();
            if (device != null) {
                // The OS answers requestPermission by broadcasting this intent, which the receiver
                // registered on the next lines picks up.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                registerReceiver(mUsbReceiver, filter);
                usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                usbManager.requestPermission(device, mPermissionIntent);
                Log.i(TAG, "device: " + device.toString());
            }
        }
    }


    /**
     * Handles the permission answer: on grant it connects the probe and starts a thread that reads
     * values repeatedly until stopProbe becomes true.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onUSBReceive: "+action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.i(TAG,"#device: "+device.toString());
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (device != null) {
                            //call method to set up device communication
                            Boolean connected = usbProbe.connectProbe(device);
                            if (connected) {
                                stopProbe = false;
                                // Reads run on their own thread; each value is normalised to a dot
                                // decimal and shown through runOnUiThread, because views may only
                                // be changed on the main thread.
                                Thread t = new Thread() {

                                    public void run() {
                                        while (!stopProbe) {
                                            final String value = usbProbe.readProbe();
                                            temperatureValue = value.replace(",",".");
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    measurement.setText(temperatureValue + " °C");
                                                }
                                            });



                                        }
                                    }
                                };
                                t.start();

                            }
                        }
                        else
                        {
                            Log.i(TAG,"no device");
                        }
                    }
                    else {
                        Log.i(TAG, "permission denied for the device " + device);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer from EnhancedDataActivity is used; any other result leaves this
        // screen open with the row as already saved.
        switch(requestCode) {
            case (VALUE_REQUEST) : {
                if (resultCode == Activity.RESULT_OK) {
                    String newPayloadString = data.getStringExtra("payload");
                    try {
                        // The returned payload replaces the local one, and its BoolA, BoolB and
                        // BoolC fields are copied into the stored row before returning; optString
                        // yields an empty string for any field that is missing.
                        payload = new JSONObject(newPayloadString);
                        dbEntry.BoolA = payload.optString("BoolA");
                        dbEntry.BoolB = payload.optString("BoolB");
                        dbEntry.BoolC = payload.optString("BoolC");
                        dbEntry.save();
                        goBack();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            }
        }
    }

    /**
     * Every exit path goes through here: it returns mp and any payload with RESULT_OK, stops the
     * USB loop, closes the probe connection and unregisters the receiver. It expects mp to have
     * been parsed in onResume.
     */
    private void goBack() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("mp", mp.toString());
        if (payload!=null)
            resultIntent.putExtra("payload", payload.toString());
        stopProbe = true;
        if (usbProbe!=null)
            if (mUsbReceiver != null) {
                usbProbe.closeConnection();
                try { unregisterReceiver(mUsbReceiver); } catch (Exception e) {
                    Log.i(TAG, e.toString());
                }
            }
        setResult(Activity.RESULT_OK, resultIntent);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            // The action bar's up arrow leaves through goBack, so the caller receives the same
            // result as after a save.
            case android.R.id.home:
                goBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy");

        if (blueTherm != null) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back also delivers a RESULT_OK with mp, even when nothing was saved; the caller can tell
        // the two cases apart by whether a payload extra is present.
        goBack();
    }

    @Override
    public void onBluetoothValue(String value) {
        status.setText("BlueTherm connected");
        // The probe reports its button as the text "ButtonPressed" in place of a reading, and that
        // triggers a save with the value currently shown.
        if (value.equals("ButtonPressed")) {
            // cable probe button has been pressed
            saveClick(null);
        }
        else {
            if (!valueSaved) {
                Log.i(TAG, "onBluetoothValue: " + value);
                temperatureValue = value.replace(",", ".");
                measurement.setText(temperatureValue + " °C");
            }
        }
    }

}
