/*
 * Scans the QR code of the item (a shutter) that goes with the content chosen in
 * SelectContentActivity. The "actionText" extra tells the user what to scan; the first code from
 * which an id can be read closes the screen with RESULT_OK, the id in "scannedId" and the
 * "contentId" extra handed back unchanged.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.fragments.QRCodeFragment;
import torlalin.check.helpers.ActionBarHelper;

public class ContentScanActivity extends AppCompatActivity implements QRCodeFragment.QRCodeListener {

    private static final String TAG = "ContentScanActivity";
    private static Api api;
    private String contentId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActionBarHelper(getSupportActionBar());

        setContentView(R.layout.activity_content_scan);
        contentId = getIntent().getStringExtra("contentId");

        TextView actionLabel = (TextView) findViewById(R.id.actionLabel);
        actionLabel.setText(getIntent().getStringExtra("actionText"));

        QRCodeFragment fragment = QRCodeFragment.newInstance();
        api = Api.getInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen without a result; SelectContentActivity then gets no data.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void qrCodeResult(String qrCode) {
        final String id = api.extractIDFromQRCode(qrCode);
        Log.i(TAG, "qr id: " + id);
        if (id != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("scannedId", id);
            resultIntent.putExtra("contentId", contentId);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }
}
