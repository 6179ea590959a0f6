/*
 * Shows one measurement point and records a temperature for it. The point arrives as JSON text in
 * the first argument and is parsed into mp in onCreate. The view offers the point's measurement
 * methods as segmented buttons. The value comes either from onBluetoothValue, which the host calls
 * with probe messages, or from a manual input dialog. saveClick turns the value into a payload and
 * stores it at once as a Measurement. It may then ask for a corrective action and open
 * EnhancedDataActivity, each step saving the same row again, before goBack pops the fragment and
 * hands mp and payload to the host.
 */
package torlalin.check.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.activities.EnhancedDataActivity;
import torlalin.check.backend.Api;
import torlalin.check.db.Measurement;
import torlalin.check.drivers.BlueThermInterface;

public class TemperatureDetailFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener  {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "TemperatureDetailFrag";

    private String mParam1;
    private String mParam2;
    private OnTemperatureSavedListener mListener;
    private TextView status;
    private TextView measurement;
    private TextView nameTextView;
    private TextView categoryTextView;

    /**
     * Measurement point parsed from the first argument. saveClick adds its Value key, and goBack
     * passes it to the listener.
     */
    private JSONObject mp = null;
    private ImageButton saveMeasurementButton = null;
    /**
     * Built by saveClick and replaced by the copy EnhancedDataActivity returns; goBack sends
     * whichever copy is current.
     */
    private JSONObject payload = null;
    /**
     * Current reading with a dot as decimal separator. It is null until the probe or the manual
     * dialog supplies one, and saveClick does nothing while it is null.
     */
    private String temperatureValue = null;
    private String category;
    private Api api;
    private final static int ENHANCED_DATA_REQUEST = 9;
    private BlueThermInterface blueTherm;
    /**
     * Set as soon as saveClick starts storing; from then on, probe readings no longer overwrite
     * the shown value.
     */
    private Boolean valueSaved = false;
    SegmentedGroup segmentedGroup = null;
    String orderNumber = null;
    /**
     * Method names in button order. A radio button's id is its index in this array, which is how
     * onCheckedChanged gets the name back.
     */
    JSONArray methods = null;
    SharedPreferences  sharedPref;
    /**
     * Set from MPBaseMethod by setSegments, then from each chosen button. The value "manual" stops
     * probe updates and opens the input dialog.
     */
    String selectedMethod = null;

    /**
     * Row stored by saveClick. While it is set, saveClick stores nothing new; the later steps
     * update and save this same row.
     */
    Measurement dbEntry;
    
    public TemperatureDetailFragment() {
    }

    /**
     * param1 must be the measurement point as JSON text and param2 the category name.
     */
    public static TemperatureDetailFragment newInstance(String param1, String param2) {
        TemperatureDetailFragment fragment = new TemperatureDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // api is fetched only when arguments exist. getMeasurementMethods and saveClick depend
            // on it, so the fragment has to be built through newInstance.
            api = Api.getInstance();

            try {
                mp = new JSONObject(mParam1);
                category = mParam2;

                Log.i(TAG,"mp: " + mp.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String randomHash() {
        SecureRandom r = new SecureRandom();
        // Sixteen random bytes encode to 24 Base64 characters: 22, then "==" padding, then a
        // newline with DEFAULT. Keeping the first 16 characters drops the padding and newline and
        // leaves 96 random bits for the TransID.
        byte[] b = new byte[16];
        r.nextBytes(b);
        String s = Base64.encodeToString(b, Base64.DEFAULT);
        return s.substring(0,16);
    }

    private JSONArray getMeasurementMethods() {
        JSONArray ret = new JSONArray();

        try {
            Log.i("mp", mp.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mp != null) {
            // all methods
            if (api.compareVersion(api.getINTERFACEVERSION(), "1.4.5") >= 0) {
                JSONObject MPMethods = mp.optJSONObject("MPMethods");
                if (MPMethods != null) {
                    try {
                        // The entry key may hold a list, a single object or a single name. Each
                        // form becomes a JSONArray so callers can index it the same way. In the
                        // list case, the array is the one stored inside mp, so the removals below
                        // change mp too.
                        if (MPMethods.get("entry") instanceof JSONArray) {
                            ret = MPMethods.getJSONArray("entry");
                        }
                        else if (MPMethods.get("entry") instanceof JSONObject) {
                            JSONObject obj = MPMethods.getJSONObject("entry");
                            ret.put(obj);
                        }
                        else if (MPMethods.get("entry") instanceof String) {
                            String method = MPMethods.getString("entry");
                            ret.put(method);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "ret = " + ret.toString());
                }
            }
        }
        
        //
        // Remove "infrared" and "wire" from array
        //

        for (int i = 0; i <= ret.length(); i++) {
            String met = ret.optString(i);
            if (met != null) {
                if (met.equals("infrared")) {
                    ret.remove(i);
                }
            }
        }

        for (int i = 0; i <= ret.length(); i++) {
            String met = ret.optString(i);
            if (met !=null) {
                if (met.equals("wire")) {
                    ret.remove(i);
                }
            }
        }

        // Stored so onCheckedChanged maps a button id back into this same array.
        methods = ret;
        
        return ret;
    }

    public void saveClick(View view) {
        Log.i(TAG, "saveClick");
        // Once the row is stored, a second tap or the probe's button stores nothing more.
        if (temperatureValue != null && dbEntry == null) {

            try {
                payload = new JSONObject();

                // The value goes into mp before the checks, so the listener later receives the
                // point with its new Value.
                mp.put("Value", temperatureValue);
                valueSaved = true;

                Log.i(TAG, "mp: " + mp.toString(2));

                Boolean correctiveActionNeeded = false;
                // getString and getDouble throw JSONException when a key is missing; the catch
                // below then skips storing.
                Boolean alertLowEnabled = mp.getString("AlertLowEnabled").equals("1");
                Boolean alertUpEnabled = mp.getString("AlertUpEnabled").equals("1");
                double lowerLimit = mp.getDouble("LowerLimit");
                double upperLimit = mp.getDouble("UpperLimit");

                // A non-zero limit switches its check on even when its flag is not "1". Example:
                // AlertUpEnabled "0" with UpperLimit 7 and a reading of 8.5 still needs a
                // corrective action. With LowerLimit 0 and AlertLowEnabled "0", a reading of -3
                // passes.
                if (!alertLowEnabled && lowerLimit != 0.0) {
                    alertLowEnabled = true;
                }

                if (!alertUpEnabled && upperLimit != 0.0) {
                    alertUpEnabled = true;
                }

                // Throws NumberFormatException, caught below, when the value is not a number, such
                // as empty manual input; nothing is stored then.
                double temperature = Double.parseDouble(temperatureValue);

                Log.i(TAG, "alertLowEnabled:  " + Boolean.toString(alertLowEnabled));
                Log.i(TAG, "alertUpEnabled:  " + Boolean.toString(alertUpEnabled));
                Log.i(TAG, "temperature: " + Double.toString(temperature));
                Log.i(TAG, "upperLimit: " + Double.toString(upperLimit));
                Log.i(TAG, "lowerLimit: " + Double.toString(lowerLimit));

                if ((alertLowEnabled && temperature < lowerLimit) || (alertUpEnabled && temperature > upperLimit)) {
                    payload.put("CorrectiveAction", "0");
                    correctiveActionNeeded = true;
                } else {
                    payload.put("CorrectiveAction", "");
                }

                Log.i(TAG, "correctiveActionNeeded: " + Boolean.toString(correctiveActionNeeded));

                payload.put("ID", mp.getString("ID"));
                // Z appends a numeric offset such as +0100 directly after the seconds. A fixed
                // locale keeps the text independent of the device language.
                String formatedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.UK).format(new Date());
                payload.put("TSMeasurement", formatedDate);
                payload.put("Username", api.getUserName());
                payload.put("Value", temperatureValue);

                payload.put("CorrectionID", "");
                payload.put("ImageType", "0");
                payload.put("Image", "");
                if (orderNumber != null) {
                    Log.i(TAG, "orderNumber in payload: " + orderNumber);
                    payload.put("OrderNumber", orderNumber);
                }
                Log.i(TAG, "orderNumber: " + orderNumber);


                // Every stored measurement gets a fresh random TransID.
                payload.put("TransID", randomHash());
                // The corrective action stays "0" while one is needed; a chosen action is written
                // later in the dialog handler.
                payload.put("CorrectiveAction", correctiveActionNeeded ? "0" : "");

                // actual measurement data is always saved
                dbEntry = new Measurement(payload);
                dbEntry.save();

                if (correctiveActionNeeded) {
                    final JSONArray actions = api.allCorrectiveActions();
                    final int actionsCount = actions.length();
                    List<String> actionsList =  new ArrayList<String>();

                    // Each action adds its Text in array order, so the checked list position is
                    // also that action's index in actions.
                    for (int i = 0; i < actionsCount; i++) {
                        JSONObject ac = actions.getJSONObject(i);
                        actionsList.add(ac.getString("Text"));
                    }

                    final CharSequence[] items = actionsList.toArray(new CharSequence[actionsList.size()]);

                    // The first action is preselected. Only OK is handled, so leaving the dialog
                    // any other way keeps CorrectiveAction at "0" in the stored row and leaves the
                    // fragment open.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.corrective_actions)
                            .setSingleChoiceItems(items, 0, null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                    try {
                                        // optJSONObject returns null for position -1, when nothing
                                        // is checked. The dialog then closes without saving or
                                        // navigating.
                                        JSONObject selectedAction = actions.optJSONObject(selectedPosition);
                                        if (selectedAction != null) {
                                            // The action's Index replaces "0" both in the payload
                                            // passed onward and in the stored row.
                                            payload.put("CorrectiveAction", selectedAction.getString("Index"));

                                            dbEntry.CorrectiveAction = selectedAction.getString("Index");
                                            dbEntry.save();

                                            save();
                                            Log.i(TAG, "selectedAction: " + selectedAction.toString(2));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();
                }
                else {
                    save();
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void save() {
        //
        // enhanced data
        //

        try {
            // A string "1" opens EnhancedDataActivity, and any other string goes back at once. A
            // missing key throws and goes back through the catch.
            if (mp.get("EnhancedData") instanceof String) {
                if (mp.getString("EnhancedData").equals("1")) {
                    Intent intent = new Intent(getActivity().getBaseContext(), EnhancedDataActivity.class);
                    Bundle bundle = new Bundle();
                    // The payload travels as JSON text, and the activity returns its own version
                    // under the same key.
                    bundle.putString("payload", payload.toString());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ENHANCED_DATA_REQUEST);
                } else {
                    goBack();
                }
            }
        } catch (JSONException e) {
            goBack();
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The answers of EnhancedDataActivity go into the stored row before going back.
        if (requestCode == ENHANCED_DATA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // The returned payload replaces the local one, so goBack hands the extended
                // version to the host. Any result other than OK leaves the fragment open with the
                // row as already saved.
                payload = new JSONObject(data.getStringExtra("payload"));
                // optString yields "" for any answer the activity left out.
                dbEntry.BoolA = payload.optString("BoolA");
                dbEntry.BoolB = payload.optString("BoolB");
                dbEntry.BoolC = payload.optString("BoolC");
                dbEntry.save();
                goBack();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void goBack() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("mp", mp.toString());
        if (payload != null) {
            resultIntent.putExtra("payload", payload.toString());
        }
        // popBackStack only schedules the removal, so the fragment is still attached and mListener
        // still set when the host is told below.
        getActivity().getSupportFragmentManager().popBackStack();
        if (mListener != null) {
            mListener.onTemperatureSaved(mp, payload);
        }
    }

    private void setSegments(JSONArray segments) {
        // get method
        String method = null;
        if (mp != null) {
            // optString gives "" when MPBaseMethod is absent, so selectedMethod is not null once
            // mp is set. In that case no button matches.
            method = mp.optString("MPBaseMethod");
            selectedMethod = method;
        }

        int checkedIndex = -1;
        
        Log.i(TAG, "MPBaseMethod: " + method);

        // Buttons from an earlier call are removed before the new ones are added.
        segmentedGroup.removeAllViews();
        int segmentsCount = segments.length();
        for (int i = 0; i < segmentsCount; i++) {
            String segment = segments.optString(i);
            if (segment !=null) {
                RadioButton b = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.segmentbutton,null);
                // The id equals the index in the methods array. Example: methods ["first",
                // "manual"] give ids 0 and 1, and checking id 1 selects "manual" in
                // onCheckedChanged.
                b.setId(i);
                b.setText(segment);
                if (method != null) {
                    if (segment.equals(method)) {
                        checkedIndex = i;
                    }
                }
                segmentedGroup.addView(b);
            }
        }
        segmentedGroup.updateBackground();
        // With no match, checkedIndex stays -1, and check(-1) leaves every button unchecked.
        segmentedGroup.check(checkedIndex);
    }

    private void initViews(View view) {
        status = (TextView) view.findViewById(R.id.status);
        measurement = (TextView) view.findViewById(R.id.measurement);
        nameTextView = (TextView) view.findViewById(R.id.name);
        categoryTextView = (TextView) view.findViewById(R.id.category);

        // optString returns "" for a missing name, so the label is then blank.
        final String name = mp.optString("Name");

        if (name !=null) {
            nameTextView.setText(name);
        }

        saveMeasurementButton = (ImageButton) view.findViewById(R.id.saveMeasurementButton);
        saveMeasurementButton.setOnClickListener(this);

        segmentedGroup = (SegmentedGroup) view.findViewById(R.id.segmentedGroup);
        setSegments(getMeasurementMethods());
        // The listener is attached only after the initial check, so that check does not reach
        // onCheckedChanged. This is why a point whose base method is "manual" gets its dialog
        // opened explicitly below.
        segmentedGroup.setOnCheckedChangeListener(this);

        if (selectedMethod.equals("manual")) {
            showManualInput();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temperature_detail, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved results reach the host only through this interface, so any other host is rejected
        // at attach time.
        if (context instanceof OnTemperatureSavedListener) {
            mListener = (OnTemperatureSavedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a goBack after detaching does not call a host that is gone.
        mListener = null;
    }

    public interface OnTemperatureSavedListener {
        void onTemperatureSaved(JSONObject mp, JSONObject payload);
    }

    /**
     * Called by the host with each probe message. status and measurement come from onCreateView,
     * so this must not run before the view exists. The text "ButtonPressed" acts like tapping the
     * save button.
     */
    public void onBluetoothValue(String value) {
        // no live update if manual value is set
        if (!selectedMethod.equals("manual")) {
            status.setText("BlueTherm connected");
            if (value.equals("ButtonPressed")) {
                saveClick(null);
            } else {
                if (!valueSaved) {
                    Log.i(TAG, "onBluetoothValue: " + value);
                    // Commas become dots so Double.parseDouble in saveClick accepts the value,
                    // e.g. "23,4" becomes "23.4".
                    temperatureValue = value.replace(",", ".");
                    measurement.setText(temperatureValue + " °C");
                }
            }
        }
    }

    private void showManualInput() {
        // get user input
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Manuelle Temperatureingabe");

        // set up the input
        final EditText input = new EditText(getActivity());
        // The raw input type asks for a number keyboard with sign and decimal point but does not
        // filter typed text, so commas are replaced on OK as well.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(input);

        // set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each OK replaces the earlier value; Cancel keeps whatever was there.
                temperatureValue = input.getText().toString().replace(",",".");
                measurement.setText(temperatureValue + " °C");
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    @Override
    public void onClick(View v) {
        // button click
        saveClick(v);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // optString returns "" for an id outside the array, such as -1 when the selection is
        // cleared, so selectedMethod becomes "" rather than null.
        String method = methods.optString(checkedId);
        
        Log.i(TAG, "checkedId: " + Integer.toString(checkedId));
        Log.i(TAG, "group.tag: " + group.getTag());
        Log.i(TAG, "method: " + method);

        selectedMethod = method;

        if (method != null) {
            // Choosing manual opens the dialog every time. Switching away keeps a manual value
            // until the probe sends a new reading.
            if (method.equals("manual")) {
                showManualInput();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        segmentedGroup.destroyDrawingCache();
        // The reference goes with the view; setSegments and onCheckedChanged need onCreateView to
        // set it again before they run.
        segmentedGroup = null;

        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }
}
