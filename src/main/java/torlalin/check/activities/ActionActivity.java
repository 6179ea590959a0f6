/*
 * Lets the user choose among the features of a checkpoint that has more than one. ScanActivity
 * passes the checkpoint as a JSON string in the "CP" extra; a button is shown for each of
 * TemperatureEnabled, HygieneEnabled and TransportEnabled that equals 1. A tap opens the same
 * screen ScanActivity opens for a single-feature checkpoint, with the checkpoint ID as cpId. This
 * screen stays open underneath, so the user can do the next feature after coming back.
 */
package torlalin.check.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.helpers.ActionBarHelper;

public class ActionActivity extends AppCompatActivity {
    private static final String TAG = "ActionActivity";

    private JSONObject cp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActionBarHelper(getSupportActionBar());
        setContentView(R.layout.activity_action);

        try {
            cp = new JSONObject(getIntent().getStringExtra("CP"));
            Log.i(TAG, "cp: " + cp.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
            cp = new JSONObject();
        }

        findViewById(R.id.temperatureButton).setVisibility(cp.optInt("TemperatureEnabled") == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.hygieneButton).setVisibility(cp.optInt("HygieneEnabled") == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.transportButton).setVisibility(cp.optInt("TransportEnabled") == 1 ? View.VISIBLE : View.GONE);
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

    public void featureClick(View view) {
        Class<?> target;
        switch (view.getId()) {
            case R.id.temperatureButton:
                target = TemperatureListActivity.class;
                break;
            case R.id.hygieneButton:
                target = HygieneActivity.class;
                break;
            case R.id.transportButton:
                target = TransportActivity.class;
                break;
            default:
                return;
        }
        Intent intent = new Intent(getBaseContext(), target);
        Bundle bundle = new Bundle();
        bundle.putString("cpId", cp.optString("ID"));
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
