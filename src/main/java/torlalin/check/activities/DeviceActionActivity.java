/*
 * Shows a scanned device (its ID comes in the cpId extra) and what can be done with it. onCreate
 * asks the server for the device's name (deviceInfo) and its current contents
 * (checkContentsFromId). Relocate opens RelocationActivity and Fill opens SelectContentActivity,
 * both with the device ID as cpId; Clear empties the device through clearContent. After a
 * RESULT_OK from either screen or a cleared device the contents are asked for again.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;
import torlalin.check.helpers.ActionBarHelper;

public class DeviceActionActivity extends AppCompatActivity {
    private static final String TAG = "DeviceActionActivity";
    private static final int REQUEST_RELOCATION = 1;
    /**
     * The two request codes only tell the launched screens apart; onActivityResult does not check
     * which one answered, so a RESULT_OK from either screen reloads the contents in the same way.
     */
    private static final int REQUEST_CONTENT = 2;

    /**
     * Static, and assigned from Api.getInstance() in each onCreate; the response handlers and the
     * click methods rely on onCreate having run first.
     */
    private static Api api = null;
    private String cpId = null;
    private TextView deviceName;
    private TextView deviceContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActionBarHelper(getSupportActionBar());
        setContentView(R.layout.activity_device_action);

        deviceName = (TextView) findViewById(R.id.deviceName);
        deviceContents = (TextView) findViewById(R.id.deviceContents);

        cpId = getIntent().getStringExtra("cpId");
        api = Api.getInstance();
        // The raw ID stays as the title until deviceInfo answers, and it remains if the answer has
        // no Result or no Name.
        deviceName.setText(cpId);

        JSONObject payload = new JSONObject();
        try {
            // If building the payload or starting the call throws, the name request is dropped,
            // but the contents are still asked for below.
            payload.put("ID", cpId);
            api.deviceInfo(payload, new ResponseHandler("DeviceInfoResult") {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.i(TAG, "deviceInfo succ: " + jsonObject);
                    JSONObject result = jsonObject.optJSONObject("Result");
                    // For example, Name "Cooler 3" with cpId "17" shows "Cooler 3 (17)".
                    if (result != null && result.has("Name")) {
                        deviceName.setText(result.optString("Name") + " (" + cpId + ")");
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) throws JSONException {
                    // A failure is only logged, so the title keeps the plain ID.
                    Log.i(TAG, "deviceInfo fail: " + jsonObject);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This request does not wait for deviceInfo; the two answers may come back in either
        // order, and each one updates only its own view.
        loadContents();
    }

    /**
     * Shows the names of the device's contents, one a line; a single Contents object counts as a
     * list of one, and none shows nocontentfound.
     */
    private void loadContents() {
        api.checkContentsFromId(cpId, new ResponseHandler("CheckContentsResult") {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, "checkContents succ: " + jsonObject);
                JSONObject result = jsonObject.optJSONObject("Result");
                // Starting from an empty array means a missing Result or Contents, or a Contents
                // of another type, ends up as nocontentfound.
                JSONArray contents = new JSONArray();
                if (result != null) {
                    if (result.opt("Contents") instanceof JSONArray) {
                        contents = result.optJSONArray("Contents");
                    } else if (result.opt("Contents") instanceof JSONObject) {
                        contents.put(result.optJSONObject("Contents"));
                    }
                }
                if (contents.length() == 0) {
                    deviceContents.setText(R.string.nocontentfound);
                } else {
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < contents.length(); i++) {
                        // The separator goes before every name but the first, so names A and B
                        // give "A\nB" with no trailing newline.
                        if (i > 0) {
                            text.append("\n");
                        }
                        text.append(contents.optJSONObject(i).optString("Name"));
                    }
                    deviceContents.setText(text.toString());
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) throws JSONException {
                Log.i(TAG, "checkContents fail: " + jsonObject);
                // A failed request shows the same text as an empty device and replaces any list
                // shown before.
                deviceContents.setText(R.string.nocontentfound);
            }
        });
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

    public void relocateClick(View view) {
        Intent intent = new Intent(getBaseContext(), RelocationActivity.class);
        intent.putExtra("cpId", cpId);
        // Started for a result so that onActivityResult can refresh the contents after a
        // relocation.
        startActivityForResult(intent, REQUEST_RELOCATION);
    }

    public void fillClick(View view) {
        Intent intent = new Intent(getBaseContext(), SelectContentActivity.class);
        intent.putExtra("cpId", cpId);
        startActivityForResult(intent, REQUEST_CONTENT);
    }

    public void clearClick(View view) {
        try {
            // On success the contents are asked for again instead of being blanked locally, so the
            // view shows what the server now holds.
            api.clearContent(cpId, new ResponseHandler("InsertContent") {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.i(TAG, "clearContent succ: " + jsonObject);
                    loadContents();
                }

                @Override
                public void onFailure(JSONObject jsonObject) throws JSONException {
                    // A failure is only logged, and the shown contents stay as they were.
                    Log.i(TAG, "clearContent fail: " + jsonObject);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, such as one left with Up, leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            loadContents();
        }
    }
}
