/*
 * Lets the user pick a content item for the checkpoint passed as cpId and records it on the
 * server. On each resume the available contents are listed and shown in the fragment. Picking an
 * item of Type "1" first prompts for a description. When the cover checkbox is checked, a shutter
 * scan runs through ContentScanActivity before the insertion; otherwise the item is inserted
 * directly. Both insertion paths pick their payload keys by interface version, and a successful
 * insertion returns RESULT_OK to the caller.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;
import torlalin.check.fragments.SelectContentActivityFragment;
import torlalin.check.helpers.ActionBarHelper;

public class SelectContentActivity extends AppCompatActivity implements SelectContentActivityFragment.OnFragmentInteractionListener {
    /**
     * Request code for the ContentScanActivity launch; onActivityResult acts only on this code.
     */
    private static final int REQUEST_SHUTTER = 1;
    private final String TAG = "SelectContentActivity";
    /**
     * Static, so it is shared by every instance and overwritten in each onCreate; it is null when
     * the intent carries no cpId extra.
     */
    private static String cpId = null;
    /**
     * Static; set by the description prompt and cleared when an item without description is
     * picked, so only the item it was entered for sends it as Body.
     */
    private static String inputText = null;
    private static Api api = null;
    CheckBox coverCheckBox;
    ProgressBar progressBar;
    TextView actionLabel;
    private SelectContentActivityFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new ActionBarHelper(getSupportActionBar());

        api = Api.getInstance();

        cpId = getIntent().getStringExtra("cpId");

        setContentView(R.layout.activity_select_content);

        // Puts an empty list in the container so the screen has a fragment before the server
        // responds.
        fragment = SelectContentActivityFragment.newInstance(new JSONArray());

        // commitAllowingStateLoss lets the commit go through even after state was saved, at the
        // cost of the transaction not being restored.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commitAllowingStateLoss();

        // initViews looks up views, so it must run after setContentView.
        initViews();
    }

    private void initViews() {
        coverCheckBox = (CheckBox) findViewById(R.id.coverCheckBox);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        actionLabel = (TextView) findViewById(R.id.actionLabel);
        //initialy check state of checkbox from shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The checkbox starts from the shutterPairing preference, which defaults to false.
        Boolean shutterPairing = sharedPref.getBoolean("shutterPairing", false);
        coverCheckBox.setChecked(shutterPairing);
    }

    /**
     * Reports RESULT_OK with an empty intent, so the caller learns only that an insertion
     * succeeded.
     */
    private void goBack() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        actionLabel.setText(R.string.checkpossiblecontents);

        api.listContents("0", new ResponseHandler("ListContentsResult") {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                progressBar.setVisibility(View.INVISIBLE);
                actionLabel.setText("Wählen Sie einen neuen Inhalt");
                try {
                    Log.i(TAG, "onSuccess: " + jsonObject.toString(3));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject result = jsonObject.optJSONObject("Result");
                JSONArray contents = null;
                if(result != null) {
                    try {
                        // Contents may arrive as an array or as a single object. A single object
                        // is wrapped, so {"Contents":{...}} becomes [{...}]. A missing key throws
                        // JSONException, which is caught below and leaves the old fragment on
                        // screen.
                        if(result.get("Contents") instanceof JSONArray) {
                            contents = result.getJSONArray("Contents");
                        } else if (result.get("Contents") instanceof JSONObject) {
                            // uses jsonobject as array because arraylist is fixed to jsonarray in current fragment setup
                            contents = new JSONArray();
                            JSONObject content = result.getJSONObject("Contents");
                            contents.put(content);
                        }

                        // If Contents was neither type, nothing new is shown, though the label
                        // already asks the user to choose.
                        if (contents != null) {
                            try {
                                Log.i(TAG, "contents: " + contents.toString(3));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            fragment = SelectContentActivityFragment.newInstance(contents);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, fragment)
                                    .commitAllowingStateLoss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) throws JSONException {
                Log.i(TAG, "onFailure: " + jsonObject);
                progressBar.setVisibility(View.INVISIBLE);
                actionLabel.setText(R.string.nocontentfound);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ){
            case android.R.id.home:
                finish();// close this activity and return to previous activity
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    /**
     * The scan screen receives cpId, the chosen content ID and the prompt text. Its result comes
     * back to onActivityResult under REQUEST_SHUTTER.
     */
    private void openScanforContentID(String id){
        Intent intent = new Intent(getBaseContext(), ContentScanActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("cpId", cpId);
        bundle.putString("contentId", id);
        bundle.putString("actionText",getResources().getString(R.string.scanshutter));
        intent.putExtras(bundle);

        startActivityForResult(intent,REQUEST_SHUTTER);
    }

    /**
     * Inserts the content without a shutter. If the content has no ID, getString throws, the
     * exception is logged and nothing is sent.
     */
    private void save(JSONObject content) {
        Log.i(TAG, "content: " + content);
        JSONObject payload = new JSONObject();
        try {
            payload.put("Op", "0");
            payload.put("Contents", content.getString("ID"));

            // A compareVersion result of 0 or more selects the key ID1 for the checkpoint; lower
            // versions use ID.
            if (api.compareVersion(Api.INTERFACEVRSION, "1.4.2") >= 0) {
                payload.put("ID1", cpId);
            } else {
                payload.put("ID", cpId);
            }

            if (inputText != null) {
                payload.put("Body", inputText);
            }

            api.insertContent(payload, new ResponseHandler("InsertContent") {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        Log.i(TAG, "onSuccess: " + jsonObject.toString(3));
                        // Only success closes the screen; a failure is merely logged and the user
                        // stays here.
                        goBack();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) throws JSONException {
                    Log.i(TAG, "onFailure: " + jsonObject.toString(3));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentInteraction(JSONObject content) {
        String type = content.optString("Type");
        final String contentId = content.optString("ID");
        if(type != null && type.equals("1")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);

            builder.setTitle(R.string.info)
                    .setMessage(R.string.enterdescription)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String value = input.getText().toString();
                            // Whitespace-only input is stored as an empty string, while other
                            // input is kept untrimmed; for example "  " becomes "" but " a " stays
                            // " a ".
                            if (input.getText().toString().trim().length() == 0) {
                                inputText = "";
                            } else {
                                inputText = value;
                            }

                            // The keyboard is hidden before leaving, because it was forced open
                            // below and would otherwise stay up.
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            if (coverCheckBox.isChecked()) {
                                openScanforContentID(contentId);
                            } else {
                                save(content);
                            }
                        }

                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

            builder.show();
            input.requestFocus();
            // show keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard at once so the user can type into the focused field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            inputText = null;
            if (coverCheckBox.isChecked()) {
                openScanforContentID(contentId);
            } else {
                save(content);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        switch (requestCode){
            case REQUEST_SHUTTER:
                // no result data when the scan was cancelled
                if (data == null) {
                    return;
                }
                String shutterId = data.getStringExtra("scannedId");
                String contentId = data.getStringExtra("contentId");
                JSONObject payload = new JSONObject();
                try {
                    payload.put("Op", "0");
                    payload.put("Contents", contentId);
                    if (api.compareVersion(Api.INTERFACEVRSION, "1.4.2") >= 0) {
                        Log.i(TAG, "version == 0");
                        payload.put("ID1", cpId);
                        payload.put("ID2", shutterId);
                    }
                    else {
                        // deprecated
                        Log.i(TAG, "version != 0");
                        payload.put("ID", cpId);
                        payload.put("ShutterID", shutterId);
                    }

                    if (inputText != null) {
                        payload.put("Body", inputText);
                    }

                    api.insertContent(payload, new ResponseHandler("InsertContent") {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            try {
                                Log.i(TAG, "onSuccess: " + jsonObject.toString(3));
                                goBack();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject jsonObject) throws JSONException {
                            Log.i(TAG, "onFailure: " + jsonObject.toString(3));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;

        }
    }
}
