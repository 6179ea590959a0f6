/*
 * Scans a QR code and asks the backend to move the item whose id came in the "cpId" extra to the
 * location read from the code. onCreate stores that id and adds a QRCodeFragment, which reports
 * each scan through qrCodeResult. A status of "0" in the server's Result leads, after the user
 * confirms, to RESULT_OK and closing the screen; any other status shows an error and the screen
 * stays open.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;
import torlalin.check.fragments.QRCodeFragment;
import torlalin.check.helpers.ActionBarHelper;

public class RelocationActivity extends AppCompatActivity implements QRCodeFragment.QRCodeListener {

    private static final String TAG = "RelocationActivity";
    private static Api api;
    /**
     * Static, so it holds the id of the most recently created instance; null if the starting
     * intent had no "cpId" extra.
     */
    private static String cpId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActionBarHelper(getSupportActionBar());

        setContentView(R.layout.activity_relocation);
        cpId = getIntent().getStringExtra("cpId");

        QRCodeFragment fragment = QRCodeFragment.newInstance();
        api = Api.getInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow closes the screen without setResult, so the caller receives
            // Activity.RESULT_CANCELED, unlike the success path through goBack.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Reports RESULT_OK with an empty intent; the caller learns only that the relocation
     * succeeded.
     */
    private void goBack() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void qrCodeResult(String qrCode) {
        // A code from which no id can be extracted is ignored: no request and no message.
        final String id = api.extractIDFromQRCode(qrCode);
        Log.i(TAG, "qr id: " + id);
        Log.i(TAG, "cpId: " + cpId);
        if (id != null) {
            JSONObject parameters = new JSONObject();
            try {
                // "ID" is the item being moved (cpId) and "Location" is the scanned target.
                parameters.put("ID", cpId);
                parameters.put("Location", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                api.relocation(parameters, new ResponseHandler("RelocationResult") {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Log.i(TAG, "relocationResult succ: " + jsonObject);

                        // If the response has no "Result" object, no dialog appears at all.
                        JSONObject result = jsonObject.optJSONObject("Result");
                        if (result != null) {
                            String status = result.optString("Status");
                            // Status is compared as a string, so only exactly "0" counts as
                            // success; the screen closes only when the user presses the dialog's
                            // button.
                            if (status.equals("0")) {
                                new AlertDialog.Builder(RelocationActivity.this)
                                        .setTitle(R.string.umlagerung)
                                        .setMessage(R.string.umlagerungerfolgreich)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                goBack();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            } else {
                                new AlertDialog.Builder(RelocationActivity.this)
                                        .setTitle("Fehler")
                                        .setMessage("Umlagerung fehlgeschlagen")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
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
                        // A failed request is only logged; the user sees no message and the screen
                        // stays open.
                        Log.i(TAG, "relocationResult fail: " + jsonObject);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
