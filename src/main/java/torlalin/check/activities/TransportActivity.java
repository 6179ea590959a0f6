/*
 * Lists transport destinations fetched from the Api each time the activity resumes, and posts a
 * transport request for the checkpoint passed in the cpId extra when one is tapped. The list
 * fragment reports the tapped item through onFragmentInteraction, which builds the request and
 * sends it through api.transportMgmt. A result of "0" closes the activity; any other result is
 * shown in a dialog and the user stays on the list.
 */
package torlalin.check.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;
import torlalin.check.fragments.TransportListFragment;
import torlalin.check.helpers.ActionBarHelper;

public class TransportActivity extends AppCompatActivity implements TransportListFragment.OnFragmentInteractionListener {
    private final String TAG = "TransportActivity";

    private TransportListFragment fragment;
    /**
     * Static, so the value read in onResume stays visible to onFragmentInteraction and to later
     * instances.
     */
    private static String cpId = null;
    private static Api api = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper ab = new ActionBarHelper(getSupportActionBar());
        setContentView(R.layout.activity_transport);
    }

    /**
     * The intent extra and the transport list are read again on each resume, not only at creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        cpId = intent.getStringExtra("cpId");

        api = Api.getInstance();
        api.getTransports(new ResponseHandler(null) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Log.i(TAG, "Transports: " + jsonObject.toString(2));
                    JSONArray listData = null;
                    // "List" can arrive either as an array or as a single object; a lone object is
                    // wrapped in a one-element array, so the fragment always gets an array.
                    // Example: {"List":{"ID":"7"}} becomes [{"ID":"7"}].
                    if (jsonObject.get("List") instanceof JSONArray) {
                        listData = jsonObject.getJSONArray("List");
                    } else if (jsonObject.get("List") instanceof JSONObject) {
                        listData = new JSONArray();
                        listData.put(jsonObject.getJSONObject("List"));
                    }
                    if (listData != null) {
                        fragment = TransportListFragment.newInstance(listData);
                    }
                    // The list replaces any earlier one, inside the callback, after the response has arrived.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .commitAllowingStateLoss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) throws JSONException {
                Log.i(TAG, "Transport Fail: " + jsonObject.toString(2));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(JSONObject mp) {
        try {
            Log.i(TAG, "onFragmentInteraction: " + mp.toString(2));
            JSONObject payload = new JSONObject();
            payload.put("Username", api.getUserName());
            payload.put("ReqType", 0);
            payload.put("DestID", mp.getString("ID"));
            payload.put("CPID", cpId);
            // The pattern gives date and time followed by a numeric zone offset such as +0000; a
            // fixed locale keeps the digits and layout the same on every device.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.UK);
            String formatedDate= sdf.format(new Date());
            Log.i(TAG, "formatedDate: " + formatedDate);
            payload.put("TSAction", formatedDate);

            api.transportMgmt(payload, new ResponseHandler("MgmtResult") {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        Log.i(TAG, "transportMgmt succ: " + jsonObject.toString(2));
                        if (jsonObject instanceof JSONObject && jsonObject.has("Result")) {
                            JSONObject resultObject = jsonObject.optJSONObject("Result");

                            // Only a nested Result object is checked; the inner "Result" string
                            // "0" counts as success.
                            if (resultObject != null){
                                String result = resultObject.getString("Result");

                                if (result.equals("0")){
                                    finish();
                                }
                                else{
                                    // Both dialog buttons only close the dialog; the activity
                                    // stays open for another try.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(TransportActivity.this);
                                    builder.setMessage("TransportMgmt Error: " + result);
                                    builder.setCancelable(true);
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) throws JSONException {
                    Log.i(TAG, "transportMgmt fail: " + jsonObject.toString(2));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
