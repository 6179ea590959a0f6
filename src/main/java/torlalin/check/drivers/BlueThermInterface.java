/*
 * Connects an Activity to the background `service` through a pair of Messengers and keeps the
 * probe's connection state for the UI. setContext stores the activity, starts and binds the
 * service and calls connect. When onServiceConnected runs, the handler's Messenger goes to the
 * service and UPDATE_UI is posted. IncomingMessageHandler takes the service's replies, updates
 * isConnected, lastReading and currentlyConnectedDevice, and funnels most of them into UPDATE_UI.
 * UPDATE_UI reconnects unless disconnect set shouldStayDisconnected, and hands the formatted
 * reading to the listener. connect picks a bonded device by name, asking the user when there are
 * none or several, and sendConnectMessage passes that device to the service.
 */
package torlalin.check.drivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import torlalin.check.drivers.bluetherm.bluethermReport;
import torlalin.check.drivers.bluetherm.service;

public class BlueThermInterface {
    static final int bluetherm_connect = 1;
    static final int bluetherm_setMessenger = 2;
    static final int bluetherm_disconnect = 4;
    static final int bluetherm_ConnectedToProbe = 50;
    static final int bluetherm_ProbeButtonPressed = 51;
    static final int bluetherm_ProbeShuttingDown = 52;
    static final int bluetherm_NewReading = 53;
    static final int bluetherm_disconnected = 54;
    static final int bluetherm_ConnectFailed = 55;
    static final int bluetherm_ErrorConnecting = 60;
    static final int bluetherm_EmissivityValue = 64;
    static final int UPDATE_UI = 100;
    static final String TAG = "BlueTherm";
    public static final String ButtonPressed = "ButtonPressed";
    public bluethermReport lastReading;
    public boolean isConnected;
    public BluetoothDevice currentlyConnectedDevice;
    private Context context;
    private BluetoothListener mListener;
    private Activity activity;
    protected Messenger mMessenger;
    protected Messenger mService;
    protected boolean mBound;
    private Boolean alertVisible = false;
    boolean errorConnecting = false;
    private IncomingMessageHandler imh;
    private Boolean shouldStayDisconnected = false;
    /**
     * Single shared instance handed out by getInstance; destroyInstance clears it so the next call
     * builds a fresh object with every field at its initial value.
     */
    private static BlueThermInterface instance=null;
    protected BlueThermInterface(){
    } 

    public static BlueThermInterface getInstance()
    {
        if (instance == null)
        {
            instance = new BlueThermInterface();
        }
        return instance;
    }
    /**
     * Drops the static reference so getInstance returns a new object, then after 3 s clears
     * shouldStayDisconnected on this old instance only; the Handler is created on the calling
     * thread, which therefore needs a Looper.
     */
    public void destroyInstance(){
        instance = null;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shouldStayDisconnected = false;
            }
        }, 3000);
    }

    /**
     * Runs on the looper of the thread that called doBindService and receives both the service's
     * replies and the messages this class posts to itself; formHandler, set through UpdateHandler,
     * is told when the probe disconnects.
     */
    class IncomingMessageHandler extends Handler {
        private Handler formHandler;

        public void UpdateHandler(Handler value){
            this.formHandler = value;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Central refresh: while bound and not connected it calls connect again unless
                // disconnect asked to stay off, and while connected it pushes the latest reading
                // to the listener; when not bound it does nothing.
                case UPDATE_UI:
                    if (mBound) {
                        if (!isConnected) {
                            Log.i(TAG, "is not connected");
                            if (!shouldStayDisconnected) {
                                connect();
                            }
                        }
                        if (isConnected&& lastReading != null) {
                            // Pattern #.# keeps at most one decimal and drops a zero fraction: a
                            // reading of 23.46 with trim -0.2 gives 23.26, shown as 23.3, while
                            // 20.0 with trim 0 is shown as 20.
                            DecimalFormat df = new DecimalFormat("#.#");
                            double value = lastReading.Input1Reading+lastReading.Input1Trim;
                            if (mListener != null) {
                                mListener.onBluetoothValue(df.format(value));
                            }
                        }
                    }
                    break;
                // service start/stop requests
                case 240:
                    doBindService();
                    break;
                case 241:
                    doUnbindService();
                    break;
                case 243:
                    doBindService();
                    break;
                case 244:
                    doUnbindService();
                    break;

                case bluetherm_ConnectedToProbe:
                    // The queued UPDATE_UI runs only after this case returns, so it already sees
                    // isConnected as true.
                    sendEmptyMessage(UPDATE_UI);
                    isConnected = true;
                    break;
                case bluetherm_ProbeButtonPressed:
                    if (mListener != null) mListener.onBluetoothValue(ButtonPressed);
                    break;
                case bluetherm_ProbeShuttingDown:
                    // Clearing the device makes the next connect choose a device again instead of
                    // resending the old one.
                    currentlyConnectedDevice = null;
                    sendEmptyMessage(UPDATE_UI);
                    break;
                case bluetherm_disconnect:
                    break;
                case bluetherm_NewReading:
                    // Readings that arrive while not marked connected are dropped, but UPDATE_UI
                    // is posted either way.
                    if (isConnected) {
                        errorConnecting = false;
                        Bundle b = msg.getData();
                        try {
                            b.setClassLoader(bluethermReport.class.getClassLoader());

                            lastReading = b.getParcelable(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    sendEmptyMessage(UPDATE_UI);
                    break;
                case bluetherm_EmissivityValue:
                    Bundle b = msg.getData();
                    try {
                        b.setClassLoader(bluethermReport.class.getClassLoader());
                        lastReading = b.getParcelable(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If unparcelling threw, this reads the previous lastReading, which may be
                    // null, as may a report's emissivity.
                    String emissivityValue = lastReading == null ? null : lastReading.emissivityValue;
                    Log.v("EmisValue", String.valueOf(emissivityValue));
                    break;
                case bluetherm_connect:
                    break;
                case bluetherm_disconnected:
                    // The UPDATE_UI queued here runs after this case finishes, so it sees the
                    // cleared device and starts a fresh device selection; the empty reading
                    // replaces the stale one in the meantime.
                    isConnected = false;
                    sendEmptyMessage(UPDATE_UI);
                    lastReading = bluethermReport.getEmptyReading();
                    if (formHandler != null)
                    {
                        formHandler.sendEmptyMessage(61440);
                    }
                    if ((currentlyConnectedDevice != null)) {
                        currentlyConnectedDevice = null;

                    }
                    break;

                case bluetherm_ConnectFailed:
                    sendEmptyMessage(UPDATE_UI);
                    break;
                case bluetherm_ErrorConnecting:
                    // Re-posted as bluetherm_ConnectFailed, which in turn posts UPDATE_UI and so
                    // leads to another connect attempt.
                    imh.sendEmptyMessage(bluetherm_ConnectFailed);
                    break;
                case bluetherm_setMessenger:
                    break;
            }
        }
    }

    public void disconnect() {
        // The flag is set first so UPDATE_UI stops reconnecting even when no service is bound and
        // nothing can be sent.
        shouldStayDisconnected = true;
        try {
            if (mService != null) {
                mService.send(Message.obtain(null, bluetherm_disconnect, null));

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call from setContext usually runs before binding finishes: it picks the device,
     * but sendConnectMessage skips the send because mService is null; the UPDATE_UI posted on
     * connection then reaches the else branch and sends the request.
     */
    public void connect() {

    // With a device already chosen, or with a dialog open, only the connect request is sent; in
    // the dialog case no device is set yet, so nothing goes out.
    if (currentlyConnectedDevice == null && !alertVisible) {
            Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            bondedDevices.iterator();
            ArrayList<BluetoothDevice> devices = new ArrayList<>(bondedDevices);

            final ArrayList<BluetoothDevice> etiDevices = new ArrayList<>();
            List<String> deviceList = new ArrayList<>();
            for (int j = 0; j < devices.size(); j++) {
                BluetoothDevice device = devices.get(j);
                // Name match only; getName can return null for some bonded devices, which are skipped.
                if (device.getName() != null && (device.getName().startsWith("ETI S") || device.getName().startsWith("BlueTherm") || device.getName().startsWith("ETI") || device.getName().contains("BlueTherm"))) {
                    String deviceName = device.getName();
                    deviceList.add(deviceName);
                    etiDevices.add(device);
                }
            }
            final CharSequence[] deviceStrings = deviceList.toArray(new CharSequence[deviceList.size()]);

            // No matching bonded device: offer to open the system Bluetooth settings; every way
            // out of the dialog resets alertVisible so a later UPDATE_UI can ask again.
            if (etiDevices.size() == 0) {
                // Set before show so the repeated UPDATE_UI passes don't stack more dialogs while
                // this one is open.
                alertVisible = true;
                new AlertDialog.Builder(context)

                        .setTitle("Kein BlueTherm Gerät gekoppelt")
                        .setMessage("Wollen Sie die Bluetooth Einstellungen öffnen?")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertVisible = false;


                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                alertVisible = false;
                            }

                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertVisible = false;
                                Intent intentOpenBluetoothSettings = new Intent();
                                intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                context.startActivity(intentOpenBluetoothSettings);
                            }
                        }).show();

            } else if (etiDevices.size() == 1) {
                // Exactly one match is used without asking.
                currentlyConnectedDevice = etiDevices.get(0);
                sendConnectMessage();
            } else if (etiDevices.size() > 1) {
                alertVisible = true;
                // Several matches: a non-cancelable single-choice list preselects the first entry,
                // and the checked position indexes etiDevices, which lines up with deviceStrings
                // because both lists are filled in the same loop.
                new AlertDialog.Builder(context)
                        .setTitle("ETI BlueTherm")
                        .setSingleChoiceItems(deviceStrings, 0, null)
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                        currentlyConnectedDevice = etiDevices.get(selectedPosition);
                                        alertVisible = false;
                                        sendConnectMessage();
                                    }
                                })

                        .show();
            }
        } else {
                sendConnectMessage();
            }

    }

    /**
     * Reads the chosen device once and sends it as the message's obj; without a device or a bound
     * service it does nothing, and errorConnecting is reset only when the request is actually
     * sent.
     */
    private void sendConnectMessage() {
        BluetoothDevice currentlyConnectedDevice = this.currentlyConnectedDevice;
        try {
            if (currentlyConnectedDevice != null) {
                Log.i(TAG, "mService: " + ((mService == null) ? "mService=null" : "mService!=null"));
                if (mService != null) {
                    errorConnecting = false;
                    mService.send(Message.obtain(null, bluetherm_connect, currentlyConnectedDevice));
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the activity from setContext as the listener; if the activity does not implement
     * BluetoothListener the cast fails, is logged and the previous listener stays; before
     * setContext the activity is null, so the listener becomes null.
     */
    public void setListener() {
        try {
            mListener = (BluetoothListener) this.activity;
        } catch (ClassCastException e) {
            Log.i(TAG, "ClassCastException: " + e.getLocalizedMessage());
        }
    }

    public void removeListener() {
        mListener = null;
    }

    /**
     * ctx must be an Activity, otherwise the cast throws; binding and connecting happen only when
     * not already bound, so repeated calls just swap the context.
     */
    public void setContext(Context ctx) {
        this.context = ctx;
        this.activity = (Activity) ctx;
        if (!mBound) {
            doBindService();
            connect();
        }
    }

    /**
     * Stops the service and unbinds, so a later setContext binds again; the exception from
     * unbinding a connection that is not bound is swallowed.
     */
    public void doUnbindService() {
        activity.stopService(new Intent(activity,
                service.class));
        // Clearing mService and mBound before unbinding means later sends are skipped and
        // UPDATE_UI stays idle even if unbindService throws.
        mService = null;
        mBound = false;
        try {
            context.unbindService(mConnection);
        }
        catch (Exception e) {
        }

    }

    public void doBindService() {
        // A new handler and Messenger are made for each bind, so replies from the new binding land
        // on the handler created here and imh names the newest one.
        imh = new IncomingMessageHandler();
        mMessenger = new Messenger(imh);

        // Starting the service as well as binding it keeps it running apart from this binding; a
        // failed bind is swallowed and leaves mBound false.
        activity.startService(new Intent(activity,
                service.class));
        try {
            context.bindService(new Intent(activity,
                            service.class), mConnection,
                    Context.BIND_IMPORTANT);
        }
        catch (Exception e) {
        }
    }


    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // Wraps the binder so requests can be sent; the first request hands over mMessenger so
            // the service knows where to reply, and the UPDATE_UI posted afterwards sends the
            // connect request that was skipped before binding finished.
            mService = new Messenger(service);
            try {
                mService.send(Message.obtain(null,
                        bluetherm_setMessenger, mMessenger));
            } catch (RemoteException e) {
                Log.i(TAG, "except.: " + e.getMessage());
            }
            mBound = true;
            mConnection = this;
            imh.sendEmptyMessage(UPDATE_UI);

        }

        public void onServiceDisconnected(ComponentName className) {
            // wird nur aufgerufen, wenn der Service abgestuerzt ist
            Log.i(TAG, "onServiceDisconnected");
            // Clearing mService makes sendConnectMessage and disconnect skip sending, and
            // UPDATE_UI finds mBound false and does nothing until a new bind.
            mService = null;
            mBound = false;
            imh.sendEmptyMessage(UPDATE_UI);
        }
    };

    //	listener Interfaces
    public interface BluetoothListener {
        /**
         * Receives either the formatted reading or the ButtonPressed constant when the probe
         * button is pressed.
         */
        void onBluetoothValue(String result);
    }

}
