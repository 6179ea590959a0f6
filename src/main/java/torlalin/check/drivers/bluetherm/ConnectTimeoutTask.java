/*
 * Acts as a 20 s watchdog for a Bluetooth socket: it checks its own cancellation every 6 ms and
 * closes the socket if it is still not cancelled when the time runs out.
 */
package torlalin.check.drivers.bluetherm;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.SystemClock;

public class ConnectTimeoutTask extends AsyncTask<BluetoothSocket, Void, Void>

{

    protected Void doInBackground(BluetoothSocket... params) {
        // elapsedRealtime keeps counting during deep sleep, so the 20 s are measured in wall time.
        long timerEnd = SystemClock.elapsedRealtime() + 20000;
        while (!isCancelled()) {
            if (SystemClock.elapsedRealtime() >= timerEnd) break;
            try {
                Thread.currentThread().sleep(6);
            } catch (InterruptedException e) {
            }
        }
        // not cancelled in time: close the socket to abort the blocking connect
        if (!isCancelled()) {
            try {
                if (params[0] != null) {
                    params[0].close();
                    params[0] = null;
                }
            } catch (Exception e) {
                LogErrors.Log(e);
            }
        }
        return null;
    }

}
