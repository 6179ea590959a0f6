/*
 * Forwards a USB device attach event as an app-wide broadcast, then closes at once without showing
 * anything. When resumed with the system attach action, it copies the attached UsbDevice into a
 * new intent under this class's own action, so receivers registered for that action get the
 * device.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

public class UsbEventReceiverActivity extends Activity {

    private static final String TAG = "UsbEventReceiver";
    /**
     * Action name of the rebroadcast intent, separate from the system action it copies from.
     */
    public static final String ACTION_USB_DEVICE_ATTACHED = "com.example.ACTION_USB_DEVICE_ATTACHED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "usb activity onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "usb activity onResume");
        Intent intent = getIntent();

        if (intent != null) {
            // Intents with any other action are not forwarded.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Intent broadcastIntent = new Intent(ACTION_USB_DEVICE_ATTACHED);
                broadcastIntent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
                sendBroadcast(broadcastIntent);
                Log.i(TAG, "broadcast send");
            }
        }
        // Runs on every resume, whether or not a broadcast was sent.
        finish();
    }
}
