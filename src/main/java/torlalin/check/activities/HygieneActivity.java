/*
 * Runs the hygiene check of the checkpoint passed in the cpId extra. Its items are the MP entries
 * of the checkpoint's Hygiene block in the cached parameters (Api.getHygieneByCpId), shown as a
 * list with a check box each. Save sends one MP per item (ID, TSMeasurement, Username, Value "1"
 * when checked, "0" otherwise) through api.hygieneUpload. A Result of "0" closes the screen; any
 * other result is shown in a dialog and the user stays on the list.
 */
package torlalin.check.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;
import torlalin.check.helpers.ActionBarHelper;

public class HygieneActivity extends AppCompatActivity {
    private static final String TAG = "HygieneActivity";

    private static Api api = null;
    private String cpId = null;
    /**
     * Starts empty and stays empty when the checkpoint has no Hygiene block or no MP; the list is
     * then empty, and Save sends an empty MP array.
     */
    private JSONArray items = new JSONArray();
    private ListView hygieneList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActionBarHelper(getSupportActionBar());
        setContentView(R.layout.activity_hygiene);

        cpId = getIntent().getStringExtra("cpId");
        api = Api.getInstance();

        // Read from the cached parameters, so no request is made before the list is shown.
        JSONObject hygiene = api.getHygieneByCpId(cpId);
        Log.i(TAG, "hygiene: " + hygiene);
        // A single MP arrives as an object and several as an array; both become one array.
        if (hygiene != null) {
            if (hygiene.opt("MP") instanceof JSONArray) {
                items = hygiene.optJSONArray("MP");
            } else if (hygiene.opt("MP") instanceof JSONObject) {
                items.put(hygiene.optJSONObject("MP"));
            }
        }

        // Names keep the order of items, so list position i matches items index i, which saveClick
        // relies on.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.optJSONObject(i).optString("Name"));
        }
        hygieneList = (ListView) findViewById(R.id.hygieneList);
        // Multiple-choice mode is what lets getCheckedItemPositions report the state of each row.
        hygieneList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        hygieneList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void saveClick(View view) {
        // The pattern puts a numeric zone offset without a colon after the seconds, for example
        // "+0100"; Locale.UK keeps the digits Western whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.UK);
        // One timestamp is taken per save and shared by every MP sent in it.
        String formatedDate = sdf.format(new Date());
        // Positions that were never touched read as false and are sent as "0".
        SparseBooleanArray checked = hygieneList.getCheckedItemPositions();

        try {
            JSONArray mps = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject mp = new JSONObject();
                // getString throws when an item has no ID, and the catch below then drops the
                // whole upload, not just that item.
                mp.put("ID", items.getJSONObject(i).getString("ID"));
                mp.put("TSMeasurement", formatedDate);
                mp.put("Username", api.getUserName());
                mp.put("Value", checked.get(i) ? "1" : "0");
                mps.put(mp);
            }
            JSONObject payload = new JSONObject();
            // MP is always sent as an array here, even for a single item.
            payload.put("MP", mps);

            api.hygieneUpload(payload, new ResponseHandler("HygieneUploadResult") {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.i(TAG, "hygieneUpload succ: " + jsonObject);
                    JSONObject resultObject = jsonObject.optJSONObject("Result");
                    // A response without a Result object neither closes the screen nor shows a
                    // dialog.
                    if (resultObject != null) {
                        String result = resultObject.optString("Result");
                        // Only the exact string "0" counts as success.
                        if (result.equals("0")) {
                            finish();
                        } else {
                            new AlertDialog.Builder(HygieneActivity.this)
                                    .setTitle(R.string.hygiene_error)
                                    .setMessage("HygieneUpload Error: " + result)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        // OK only dismisses the dialog; the checks stay as they
                                        // were, so the user can press Save again.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) throws JSONException {
                    // A failure is only logged, and the screen stays open with no message to the
                    // user.
                    Log.i(TAG, "hygieneUpload fail: " + jsonObject.toString(2));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
