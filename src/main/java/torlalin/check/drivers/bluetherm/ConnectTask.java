/*
 * Opens an RFCOMM socket to a given device on a background thread and reports the outcome to the
 * service's handler. doInBackground loops until retries drops below zero or 60 s of uptime have
 * passed. When retries equals 8 it power-cycles the Bluetooth adapter; otherwise it tries the
 * Serial Port Profile UUID and, after a service discovery failure, a reflected createRfcommSocket
 * call on channel 1. A ConnectTimeoutTask is started for each connect and cancelled once connect
 * returns. onPostExecute then posts either bluetherm_connect with the socket or
 * bluetherm_NoConnectionFromConnectTask.
 */
package torlalin.check.drivers.bluetherm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class ConnectTask extends WeakAsyncTask<BluetoothDevice, Integer, BluetoothSocket, service> {
    /**
     * The well-known Serial Port Profile UUID.
     */
    static final UUID UUID_RFCOMM_GENERIC = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Counts down by one for each failed attempt; the loop runs while it is at least 0, so a value
     * of 2 allows up to three attempts, and reaching 8 triggers the adapter restart instead of a
     * connect attempt.
     */
    public int retries;
    /**
     * Not assigned here; whoever runs the task must set it before onPostExecute, which posts to
     * it.
     */
    service.IncomingMessageHandler imh;
    Boolean cancel = false;

    public ConnectTask(service target, int retries) {
        super(target);
        Log.v("blueThermDebug", "retries: " + Integer.toString(retries));
        this.retries = retries;
    }


    @Override
    protected void onPostExecute(service target, BluetoothSocket result) {
        Log.i("MO", "onPostExecute");

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.enable();
        }
        if (result!=null) {
            Log.v("blueThermDebug", "found BlueTherm");

            imh.sendMessage(Message.obtain(null,
                    service.bluetherm_connect, result));
        } else {
            Log.v("blueThermDebug", "no BlueTherm");

            imh.sendMessage(Message.obtain(null,
                    service.bluetherm_NoConnectionFromConnectTask, result));
        }
    }

    @Override
    protected BluetoothSocket doInBackground(service target, BluetoothDevice... params) {
        Log.i("MO", "doInBackground");
        BluetoothSocket result = null;
        AsyncTask timeoutTask = null;
        BluetoothSocket tempSock;
        // Hard limit: once uptime passes this point the loop returns whatever result holds.
        long masterTimerCancel = SystemClock.uptimeMillis() + 60000;
        long timerEnd = 0;
        int connectStage = 1;
        int count =0;
        while (retries > -1) {
            count++;
            Log.i("MO", "count: " + Integer.toString(count));
            Log.i("MO", "retries: " + Integer.toString(retries));

            if (SystemClock.uptimeMillis() < masterTimerCancel)
            {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Stage 1 disables the adapter and sets an 8 s deadline; each pass that still
                // finds it enabled disables it again and pushes the deadline out. After the
                // deadline it enables the adapter and gives stage 2 a 7 s deadline, after which
                // retries drops to 7 and connect attempts resume. If the adapter is already off,
                // timerEnd stays 0 and enabling happens at once.
                if (retries == 8) {
                    // restart the adapter: switch off, wait, switch on, wait
                    if (connectStage == 1) {
                        if (mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.disable();
                            Log.v("blueThermDebug", "bluetooth Flush");
                            timerEnd = SystemClock.uptimeMillis() +8000;
                        }
                    }
                    if (SystemClock.uptimeMillis() >= timerEnd) {
                        if (connectStage == 1) {
                            mBluetoothAdapter.enable();
                            connectStage = 2;
                            timerEnd = SystemClock.uptimeMillis() +7000;
                            Log.v("blueThermDebug", "bluetooth Almost Ready");
                        }
                    }
                    if (connectStage == 2) {
                        if (SystemClock.uptimeMillis() >= timerEnd) {
                            Log.v("blueThermDebug", "BlueTooth READY");
                            retries--;
                        }
                    }
                } else {
                    Log.v("blueThermDebug", "Bluetooth connecting function " +String.valueOf(retries));
                    try {
                        // A failure to create the socket at all counts as one used attempt.
                        tempSock = params[0].createRfcommSocketToServiceRecord(UUID_RFCOMM_GENERIC);
                    } catch (Exception e) {
                        Log.i("MO", "#1: " + e.toString());
                        LogErrors.Log(e);

                        retries--;
                        continue;
                    }
                    if (tempSock != null && !tempSock.isConnected()) {
                        try {
                            // The watchdog is started on the socket before the blocking connect
                            // and cancelled as soon as connect returns, so it does not close a
                            // socket that connected.
                            timeoutTask = new ConnectTimeoutTask().execute(tempSock);
                            Log.i("MO", "#2: connect");
                            tempSock.connect();
                            timeoutTask.cancel(true);
                            result = tempSock;
                        } catch (IOException e) {
                            Log.i("MO", "#3: except: " + e);
                            if (timeoutTask != null) {
                                timeoutTask.cancel(true);
                            }
                            // getMessage can be null; such a failure is not a discovery error.
                            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("service discovery")) {
                                // fall back to the hidden createRfcommSocket(int) on channel 1
                                Log.i("MO", "params[0].getAddress(): "+params[0].getAddress());
                                // Fetches the device again by address and closes the failed socket
                                // before trying the reflected channel-1 socket; each failure in
                                // this path uses one attempt and restarts the loop.
                                BluetoothDevice bluetoothDevice =
                                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(params[0].getAddress());
                                try {
                                    tempSock.close();
                                } catch (IOException e2) {
                                }
                                Method m;
                                try {

                                    m = bluetoothDevice.getClass().getMethod("createRfcommSocket",
                                            new Class[]{int.class});
                                } catch (Exception e2) {
                                    retries--;
                                    continue;
                                }
                                try {
                                    tempSock = (BluetoothSocket) m.invoke(bluetoothDevice, 1);
                                } catch (Exception e2) {
                                    LogErrors.Log(e2);
                                    retries--;
                                    continue;
                                }
                                try {
                                    timeoutTask = new ConnectTimeoutTask().execute(tempSock);
                                    tempSock.connect();
                                    timeoutTask.cancel(true);
                                    result = tempSock;
                                } catch (Exception e2) {
                                    timeoutTask.cancel(true);
                                    LogErrors.Log(e2);
                                    tempSock = null;
                                    retries--;
                                    continue;
                                }
                            } else {
                                // Any other connect failure closes the socket and uses one
                                // attempt; if closing throws, the attempt is still counted.
                                if (tempSock != null) {
                                    try {
                                        tempSock.close();
                                    } catch (Exception e2) {
                                        retries--;
                                        continue;
                                    }
                                }
                                tempSock = null;
                                retries--;
                                continue;
                            }
                        }
                    // Reached after a successful connect on either path and returns the open
                    // socket right away.
                    if (result != null) return result;
                    }
                }
            }
            else{
                return result;
            }
        }
        return result;
    }
}
