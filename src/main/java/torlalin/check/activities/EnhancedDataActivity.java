/*
 * Asks for the enhanced data of a measurement: three yes/no answers stored as BoolA, BoolB and
 * BoolC. The measurement payload comes in the "payload" extra as a JSON string; the boxes start
 * from any BoolA-C it already holds ("1" checked). OK puts "1" or "0" for each box into the same
 * payload and returns it under "payload" with RESULT_OK; Up closes without a result.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.helpers.ActionBarHelper;

public class EnhancedDataActivity extends AppCompatActivity {
    private static final String TAG = "EnhancedDataActivity";

    private JSONObject payload = null;
    private CheckBox boolA;
    private CheckBox boolB;
    private CheckBox boolC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActionBarHelper(getSupportActionBar());
        setContentView(R.layout.activity_enhanced_data);

        boolA = (CheckBox) findViewById(R.id.boolA);
        boolB = (CheckBox) findViewById(R.id.boolB);
        boolC = (CheckBox) findViewById(R.id.boolC);

        try {
            payload = new JSONObject(getIntent().getStringExtra("payload"));
        } catch (JSONException e) {
            e.printStackTrace();
            payload = new JSONObject();
        }
        boolA.setChecked(payload.optString("BoolA").equals("1"));
        boolB.setChecked(payload.optString("BoolB").equals("1"));
        boolC.setChecked(payload.optString("BoolC").equals("1"));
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

    public void okClick(View view) {
        try {
            payload.put("BoolA", boolA.isChecked() ? "1" : "0");
            payload.put("BoolB", boolB.isChecked() ? "1" : "0");
            payload.put("BoolC", boolC.isChecked() ? "1" : "0");
            Log.i(TAG, "payload: " + payload.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("payload", payload.toString());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
