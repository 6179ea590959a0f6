/*
 * Runs a screen that connects to a Bluetooth temperature probe through a bound service and shows
 * its readings. The activity and the service talk only through Messenger messages: requests go out
 * through mService, and replies come back to IncomingMessageHandler on the main thread. The
 * handler updates the shared state (isConnected, lastReading, packetCount) and then queues
 * UPDATE_UI, which redraws the buttons and values. The service must be connected and sent
 * bluetherm_setMessenger before any other request can get a reply. A background test loop drives
 * connect, disconnect and rebind by posting codes to the same handler, so that all view and
 * binding work stays on the main thread.
 */
package torlalin.check.activities;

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
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import torlalin.check.R;
import torlalin.check.drivers.bluetherm.bluethermReport;
import torlalin.check.drivers.bluetherm.service;

public class MainActivity  extends AppCompatActivity {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. connectClick2 and
     * disConnectClick2 check it for null; the other senders rely on their catch blocks instead.
     */
    protected Messenger mService;
    /**
     * Wraps imh. It is handed to the service with bluetherm_setMessenger so that the service's
     * replies reach handleMessage.
     */
    protected Messenger mMessenger;
    /**
     * True between onServiceConnected and onServiceDisconnected. UPDATE_UI enables nothing while
     * it is false.
     */
    protected boolean mBound;

    /**
     * Written by the test thread and shown on the main thread when the wb_testcount message is
     * handled.
     */
    private String testCountMessage;
    /**
     * Reset at the start of each test iteration and incremented for each reading received. A count
     * above zero after the 20 second wait marks the connection as successful.
     */
    private int packetCount;

    /**
     * Holds the latest report unparcelled from the service. It is replaced with an empty reading
     * on disconnect, and it is read by UPDATE_UI and the emissivity methods.
     */
    public bluethermReport lastReading;
    /**
     * Chosen by connectClick2 and cleared when the service reports a disconnect or a probe
     * shutdown.
     */
    public BluetoothDevice currentlyConnectedDevice;

    /**
     * Recreated on every doBindService call, so each rebind replaces both the handler and the
     * Messenger that wraps it.
     */
    private IncomingMessageHandler imh;


    /**
     * View callback that shares its work with the wb_c_connect handler case through connectClick2.
     */
    public void connectClick( View v ) { connectClick2(); }

    /**
     * The device field is not cleared before the scan. If no bonded name matches but an earlier
     * call already picked a device, that earlier device is sent again.
     */
    public void connectClick2( ) {
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        for (Iterator<BluetoothDevice> it = bondedDevices.iterator(); it.hasNext(); ) {
            BluetoothDevice device = it.next();
            // In effect a name matches if it starts with "ETI" or contains "BlueTherm". For
            // example, "ETI S1" matches the first test and "My BlueTherm" matches the last one.
            if (device.getName().startsWith("ETI S")
                    ||
                    device.getName().startsWith("BlueTherm")
                    || device.getName().startsWith("ETI") || device.getName().contains("BlueTherm")) {
                currentlyConnectedDevice = device;
                String name = device.getName();
                Log.d("BlueTherm Name", name);
                // Only the first match in the set's iteration order is used.
                break;
            }
        }
        if (currentlyConnectedDevice != null) {
            try {
                // When the service is not connected yet, nothing is sent, no alert appears and the
                // buttons keep their state.
                if (this.mService != null) {
                    errorConnecting = false;

                    this.mService.send(Message.obtain(null, bluetherm_connect, currentlyConnectedDevice));
                    // Both buttons stay disabled until a reply from the service queues UPDATE_UI,
                    // which decides what to enable again.
                    View b = this.findViewById(R.id.connectButton);
                    if (b != null) b.setEnabled(false);
                    b = this.findViewById(R.id.disconnectButton);
                    if (b != null) b.setEnabled(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            // Reached when no bonded device matches the name test and no earlier device is held,
            // including the case of an empty bonded set.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("No bonded Bluetooth devices");
            alert.setMessage("The OS reports that there are no bonded devices, pair with a device and then retry.");

            alert.show();
        }

    }
    public void disConnectClick( View v ) { disConnectClick2(); }

    /**
     * Sends a disconnect request with no payload. The UI changes only when the service answers
     * with bluetherm_disconnected.
     */
    public void disConnectClick2() {
        try {
            if (this.mService != null) {
                this.mService.send(Message.obtain(null, bluetherm_disconnect, null));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The disconnect request is queued before finish(), while mService is still set.
     */
    public void exitApp( View v ) {
        disConnectClick2();
        finish();
    }
    /**
     * Runs the test on a new thread because each iteration sleeps for about 25 seconds. That
     * thread never touches views directly. A test still running is ended first, and onDestroy
     * ends it too.
     */
    public void startTest( View v) {
        restartTest(false);
    }
    private Thread testThread;
    private void restartTest(boolean ToBeUnBounded) {
        if (testThread != null) testThread.interrupt();
        testThread = new Thread(new startTestRunnable(ToBeUnBounded));
        testThread.start();
    }
    static final UUID UUID_RFCOMM_GENERIC = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Reset to 1 whenever a reading arrives.
     */
    int connectFailCount=1;
    /**
     * Cleared before each connect request and on each reading.
     */
    boolean errorConnecting = false;
    boolean errorReconnectingOnce = true;
    /**
     * Delay in milliseconds before UPDATE_UI re-enables the connect button while not connected. It
     * is 2000 after onCreate and becomes 5000 once a disconnect has been reported.
     */
    int connectButtonDelay;

    /**
     * Same test as startTest, but each iteration first unbinds and rebinds the service.
     */
    public void startTestU( View v) {
        restartTest(true);
    }

    /**
     * Shares a single switch in handleMessage with the service codes and the test codes, so its
     * value must stay distinct from all of them.
     */
    static final int UPDATE_UI = 100;

    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Stops the named service and drops any old binding before binding again. The failures
        // this can cause, such as unbinding when nothing is bound, are swallowed inside
        // doUnbindService.
        doUnbindService();
        connectButtonDelay=2000;
        setContentView( R.layout.blue);
        doBindService();
    }

    /**
     * Creates a fresh handler and Messenger, starts the service so that it is not tied to the
     * binding alone, and then binds with BIND_AUTO_CREATE. The binding is made on the application
     * context, which is why doUnbindService must unbind through that same context.
     */
    public void doBindService() {
        imh = new IncomingMessageHandler();
        mMessenger = new Messenger( imh );

        startService(new Intent(this, service.class));

        try {
            final Context context = getApplicationContext();
            Intent intent = new Intent( this, service.class );
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {

        }
    }
    /**
     * Stops the service identified by that explicit component and unbinds mConnection, ignoring
     * any exception. mService and mBound are not cleared here.
     */
    public void doUnbindService() {

        final Intent i = new Intent();
        i.setClassName("uk.co.etiltd.bluetooth.service", "uk.co.etiltd.bluetooth.service.bluetherm");
        stopService(i);
        try {
            final Context context = getApplicationContext();
            context.unbindService(mConnection);
        } catch (Exception e) {

        }
    }
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Every later request goes through this Messenger, which wraps the service's binder.
            mService = new Messenger(service);
            try {
                // Registers the reply Messenger before anything else is sent, so that replies have
                // a target. A RemoteException here is ignored and binding still counts as done.
                Message msg = Message.obtain(null, bluetherm_setMessenger, mMessenger);
                mService.send(msg);
            } catch (RemoteException e) {
            }
            mBound = true;
            mConnection = this;
            // Queues a redraw now that mBound is true, so the connect button can be scheduled for
            // enabling.
            imh.sendEmptyMessage(UPDATE_UI);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android only calls this when the service is lost unexpectedly. Afterwards the redraw
            // disables both buttons.
            mService = null;
            mBound = false;
            imh.sendEmptyMessage(UPDATE_UI);
        }

    };

    /**
     * These totals add up across every test run in this activity instance and are never reset.
     */
    private int successfulConnects=0;
    private int unsuccessfulConections=0;

    /**
     * One iteration connects, waits 20 seconds, scores the attempt, disconnects, and pauses for 5
     * seconds. All view and binding actions are posted to imh instead of being called directly.
     */
    public class startTestRunnable implements Runnable {
        public startTestRunnable( Boolean ToBeUnBounded ) {
            unBind= ToBeUnBounded;
        }
        private Boolean unBind;
        @Override
        public void run() {
            // 1000 iterations at about 25 seconds each is roughly 25000 seconds, close to seven
            // hours, if the loop is not interrupted; an interrupt ends it.
            for (int i=0;i<1000;i++) {
                if (unBind) { // unbind and rebind the service first
                    try {
                        // Posting keeps binding on the main thread. The 1 ms sleeps only space the
                        // posts; the handler still processes them in order.
                        imh.sendEmptyMessage(wb_c_UNBIND);
                        Thread.sleep(1);
                        imh.sendEmptyMessage(wb_c_BIND);
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                packetCount=0;

                // The connect itself runs later on the main thread through connectClick2.
                imh.sendEmptyMessage(wb_c_connect); // trigger a connection
                // sleep for 20s
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // isConnected is set by the bluetherm_ConnectedToProbe reply and cleared by
                // bluetherm_disconnected.
                if (isConnected ) { // still connected after the wait
                    imh.sendEmptyMessage(wb_c_disconnect); // go to disconnect stage
                    // A link that is up but delivered no readings in the 20 seconds counts as
                    // unsuccessful.
                    if (packetCount>0) { // if we got any packets then we think this was a good connection
                        successfulConnects++;
                    } else { // if we didn't get a packet we will call this an unsuccessful connection
                        unsuccessfulConections++;
                    }

                } else { // It seems were not connected
                    unsuccessfulConections++;
                }
                // For example, after three good runs and one bad run it shows "Successful: 3,
                // Unsuccessful: 1".
                testCountMessage = String.format("Successful: %d, Unsuccessful: %d", successfulConnects,unsuccessfulConections);
                imh.sendEmptyMessage(wb_testcount);
                // this is just a debug pause for reconnection
                try {
                    // Gives the disconnect time to finish before the next iteration connects
                    // again.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Local test codes. They pass through the same switch as the service codes and UPDATE_UI, so
     * their values must not collide with those.
     */
    static final int wb_c_BIND = 243;
    static final int wb_c_UNBIND = 244;
    static final int wb_c_connect = 240;
    static final int wb_c_disconnect = 241;
    static final int wb_testcount = 242;


    /**
     * Values of Message.what sent to the service. Payloads travel either as Message.obj or as a
     * single Bundle value under the null key.
     */
    static final int bluetherm_connect = 1, bluetherm_setMessenger = 2, bluetherm_removeMessenger = 3, bluetherm_disconnect = 4;
    static final int bluetherm_Set_1_Name = 5, bluetherm_Set_1_High_Limit = 6, bluetherm_Set_1_Low_Limit = 7, bluetherm_Set_1_Trim = 8;
    static final int bluetherm_Set_2_Name = 9, bluetherm_Set_2_High_Limit = 10, bluetherm_Set_2_Low_Limit = 11, bluetherm_Set_2_Trim = 12;
    static final int bluetherm_Set_Update_Interval = 13, bluetherm_Set_Input2State = 20;
    static final int bluetherm_setUnits = 21, bluetherm_UpdateEmissivity = 62, bluetherm_GetEmissivity = 63;
    static final int bluetherm_EmissivityValue = 64;

    /* ====================================================================================================================================== */

    public boolean isConnected;

    /**
     * Sends a request only while connected and only when the last report says sensor 1 is
     * "Infrared". The answer arrives as bluetherm_EmissivityValue, and send failures are
     * swallowed.
     */
    public void getEmissivityClick() {
        if (isConnected) {
            if (lastReading.sensor1Type.equals("Infrared")) {
                try {
                    mService.send(Message.obtain(null, bluetherm_GetEmissivity, null));
                } catch (Exception e) {

                }
            }
        }
    }

    /* ====================================================================================================================================== */

    public void setEmissivityClick() {
        if (isConnected) {
            if (lastReading.sensor1Type.equals("Infrared")) {
                // The value sent is always 0.5, whatever the probe currently holds.
                double emissivityValue = 0.5;


                try {
                    final Bundle b = new Bundle();
                    // One double stored under the null key, the same single-value convention used
                    // by the name and limit dialogs.
                    b.putDouble(null, emissivityValue);
                    mService.send(Message.obtain(null, bluetherm_UpdateEmissivity, b));

                } catch (Exception e) {

                }
            }
        }
    }

    /* ====================================================================================================================================== */

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and unbinds the service and ends a running test when the activity goes away.
        doUnbindService();
        if (testThread != null) testThread.interrupt();
    }
    /**
     * Values of Message.what that the service sends back to mMessenger.
     */
    static final int bluetherm_ConnectedToProbe = 50;
    static final int bluetherm_ProbeButtonPressed = 51, bluetherm_ProbeShuttingDown = 52, bluetherm_NewReading = 53, bluetherm_disconnected = 54,  bluetherm_ConnectFailed = 55 , bluetherm_ErrorConnecting = 60;
    /**
     * Created on the main thread in doBindService, so its messages, including those posted by the
     * test thread, run on the main looper.
     */
    class IncomingMessageHandler extends Handler {

        /**
         * Only used to forward 0xf000 on disconnect. It stays null unless UpdateHandler is called.
         */
        private Handler formHandler;
        public void UpdateHandler(Handler formHandler) {
            this.formHandler = formHandler;
        }



        @Override
        public void handleMessage( Message msg ) {
            Bundle data;
            switch( msg.what ) {
                case wb_c_UNBIND:
                    doUnbindService();
                    break;
                case wb_c_BIND:
                    doBindService();
                    break;
                case wb_c_connect:
                    connectClick2(); // make the same call as the connect button
                    break;
                case wb_c_disconnect:

                    disConnectClick2(); // make the disconnect function
                    break;
                case wb_testcount:
                    View countView = findViewById(R.id.testCount);
                    if (countView!=null) {
                        ((TextView) countView).setText(testCountMessage);
                    }
                    break;
                case bluetherm_disconnected:

                    // Makes the connect button wait 5 seconds after a disconnect instead of 2.
                    connectButtonDelay=5000;
                    isConnected = false;
                    // The redraw runs after this case finishes, so it already sees isConnected as
                    // false.
                    sendEmptyMessage(UPDATE_UI);

                    // Swaps in an empty report, so that later reads do not show values from the
                    // old connection.
                    lastReading = bluethermReport.getEmptyReading();
                    if (this.formHandler != null) {
                        formHandler.sendEmptyMessage(0xf000);
                    }
                    if (currentlyConnectedDevice != null) {
                        currentlyConnectedDevice = null;
                    }



                    break;

                case bluetherm_ConnectFailed:
                    // Refreshes the buttons and then explains the failure to the user in a dialog.
                    sendEmptyMessage(UPDATE_UI);
                    ShowFailedConnect();

                    break;
                case bluetherm_ErrorConnecting:
                    // Routes connection errors through the same path as bluetherm_ConnectFailed.
                    imh.sendEmptyMessage(bluetherm_ConnectFailed);

                    break;
                case bluetherm_ProbeShuttingDown:
                    // Unlike bluetherm_disconnected, this leaves isConnected and lastReading
                    // unchanged.
                    currentlyConnectedDevice = null;
                    sendEmptyMessage(UPDATE_UI);
                    break;
                case bluetherm_ConnectedToProbe:
                    // The redraw is queued before isConnected is set, but it runs only after this
                    // case returns, so it sees true.
                    sendEmptyMessage(UPDATE_UI);
                    isConnected = true;
                    break;
                case bluetherm_NewReading:
                    // Readings that arrive while not connected are dropped, so a late packet
                    // cannot overwrite the empty reading. A redraw is still queued either way.
                    if (isConnected) {
                        errorConnecting = false;
                        connectFailCount=1;
                        data = msg.getData();
                        try {
                            // Lets the Bundle unparcel the bluethermReport class. The report is
                            // stored under the null key.
                            data.setClassLoader( bluethermReport.class.getClassLoader() );
                            lastReading = data.getParcelable(null);
                            packetCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    sendEmptyMessage(UPDATE_UI);

                    break;
                case bluetherm_EmissivityValue:
                    // The emissivity reply also carries a full report. It replaces lastReading and
                    // is counted as a packet too.
                    data = msg.getData();
                    try {
                        data.setClassLoader( bluethermReport.class.getClassLoader() );
                        lastReading = data.getParcelable(null);
                        packetCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Taken from the report that was just stored.
                    String emissivityValue = lastReading.emissivityValue;

                    Log.v("EmisValue", emissivityValue);

                    break;
                case UPDATE_UI:
                    String str;
                    // The connect button is always disabled at once. It comes back only through
                    // the delayed post, and only when not connected; for example, after a
                    // disconnect it returns 5000 ms later. Each redraw while disconnected
                    // schedules one more post.
                    if (mBound) {
                        if (!isConnected) {
                            // Created on the main thread, so the delayed runnable also runs on the
                            // main thread.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    View b = findViewById(R.id.connectButton);
                                    if (b != null) b.setEnabled(true);
                                }
                            }, connectButtonDelay);
                        }
                        View b = findViewById(R.id.connectButton);
                        if (b != null) b.setEnabled(false);
                        b = findViewById(R.id.disconnectButton);
                        // The disconnect button and the input 1 views follow the connection state.
                        if (b != null) b.setEnabled(isConnected);
                        b = findViewById(R.id.input1Reading);
                        if (b != null) b.setEnabled(isConnected);
                        b = findViewById(R.id.input1Name);
                        if (b != null) b.setEnabled(isConnected);
                        b = findViewById(R.id.input1HighLimit);
                        if (b != null) b.setEnabled(isConnected);
                        b = findViewById(R.id.input1HighLimitLabel);
                        if (b != null) b.setEnabled(isConnected);
                        b = findViewById(R.id.input1LowLimitLabel);
                        if (b != null) b.setEnabled(isConnected);
                        b = findViewById(R.id.input1LowLimit);
                        if (b != null) b.setEnabled(isConnected);
                        b = findViewById(R.id.textLine1Label);
                        if (b != null) b.setEnabled(isConnected);
                        b = findViewById(R.id.textLine2Label);
                        if (b != null) b.setEnabled(isConnected);
                        // Values are filled in only when connected and a report exists.
                        if (isConnected) {
                            if (lastReading != null) {
                                DecimalFormat df = new DecimalFormat("#.#");
                                // The shown value is the reading plus the trim. With the "#.#"
                                // pattern, 21.34 + 0.5 = 21.84 is shown as "21.8 °C", and 22.0 is
                                // shown as "22 °C".
                                double v = lastReading.Input1Reading + lastReading.Input1Trim;
                                str = df.format(v);

                                b = findViewById(R.id.input1Reading);
                                if (b != null) ((TextView) b).setText(str + " °C");
                                b = findViewById(R.id.input1Name);
                                // The name is a clickable span, and LinkMovementMethod is needed
                                // for the span to receive taps.
                                if (b != null) {
                                    ((TextView) b).setText(MakeLinkable(lastReading.Input1Name));
                                    ((TextView) b).setMovementMethod(LinkMovementMethod.getInstance());
                                }
                                b = findViewById(R.id.input1HighLimit);
                                if (b != null) {
                                    ((TextView) b).setText(MakeLinkable(df.format(lastReading.Input1HighLimit)));
                                    ((TextView) b).setMovementMethod(LinkMovementMethod.getInstance());
                                }
                                b = findViewById(R.id.input1LowLimit);
                                if (b != null) {
                                    ((TextView) b).setText(MakeLinkable(df.format(lastReading.Input1LowLimit)));
                                    ((TextView) b).setMovementMethod(LinkMovementMethod.getInstance());
                                }
                                // The input 2 views are enabled only for probes that report two
                                // inputs.
                                b = findViewById(R.id.input2Reading);
                                if (b != null) b.setEnabled(lastReading.isTwoInput);
                                b = findViewById(R.id.input2Name);
                                if (b != null) b.setEnabled(lastReading.isTwoInput);
                                b = findViewById(R.id.input2HighLimit);
                                if (b != null) b.setEnabled(lastReading.isTwoInput);
                                b = findViewById(R.id.input2LowLimit);
                                if (b != null) b.setEnabled(lastReading.isTwoInput);
                                b = findViewById(R.id.textLine3Label);
                                if (b != null) b.setEnabled(lastReading.isTwoInput);
                                b = findViewById(R.id.textLine4Label);
                                if (b != null) b.setEnabled(lastReading.isTwoInput);


                                if (lastReading.isTwoInput) {
                                    v = lastReading.Input2Reading + lastReading.Input2Trim;
                                    str = df.format(v);

                                    b = findViewById(R.id.input2Reading);
                                    if (b != null) ((TextView) b).setText(str + " °C");
                                    b = findViewById(R.id.input2Name);
                                    if (b != null) {
                                        ((TextView) b).setText(MakeLinkable(lastReading.Input2Name));
                                        ((TextView) b).setMovementMethod(LinkMovementMethod.getInstance());
                                    }
                                    b = findViewById(R.id.input2HighLimit);
                                    if (b != null) {
                                        ((TextView) b).setText(MakeLinkable(df.format(lastReading.Input2HighLimit)));
                                        ((TextView) b).setMovementMethod(LinkMovementMethod.getInstance());
                                    }
                                    b = findViewById(R.id.input2LowLimit);
                                    if (b != null) {
                                        ((TextView) b).setText(MakeLinkable(df.format(lastReading.Input2LowLimit)));
                                        ((TextView) b).setMovementMethod(LinkMovementMethod.getInstance());
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound service neither button is usable.
                        View b = findViewById(R.id.connectButton);
                        if (b != null) b.setEnabled(false);
                        b = findViewById(R.id.disconnectButton);
                        if (b != null) b.setEnabled(false);
                    }
                    break;
            }
        }
        /**
         * Trims the text and makes all of it one clickable span. The span finds its target from
         * the tapped view's id, so the same builder works for every field; an id with no case does
         * nothing.
         */
        private Spannable MakeLinkable(String text) {
            text = text.trim(); // remove surrounding whitespace
            SpannableString spannable = new SpannableString(text);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    int myId = widget.getId();
                    switch(myId) {
                        case R.id.input1Name:
                            ChangeInput1Name();
                            break;
                        case R.id.input1HighLimit:
                            ChangeInput1High();
                            break;
                        case R.id.input1LowLimit:
                            ChangeInput1Low();
                            break;
                        case R.id.input2Name:
                            ChangeInput2Name();
                            break;
                        case R.id.input2HighLimit:
                            ChangeInput2High();
                            break;
                        case R.id.input2LowLimit:
                            ChangeInput2Low();
                            break;

                    }
                }
            };
            spannable.setSpan(clickableSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
    }

    /**
     * Shown when the service reports a failed or errored connection.
     */
    private void ShowFailedConnect() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Bluetooth Connection Issue");
        alert.setMessage("The operating system reported it had failed to connect to the probe over Bluetooth SPP. If the probe is in range, try turning Bluetooth off and back on again.");

        alert.show();
    }

    /**
     * On OK, the entered text, even when empty, is sent under the null key. If the service is
     * unbound, the resulting NullPointerException is caught by the RuntimeException handler and
     * only printed.
     */
    private void ChangeInput1Name() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Set Input 1 Name");
        alert.setMessage("Enter the new name for input 1");

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                try {

                    final Bundle b = new Bundle();
                    b.putString(null, value);
                    mService.send(Message.obtain(null, bluetherm_Set_1_Name, b));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }
    /**
     * Same as ChangeInput1Name, but sends bluetherm_Set_2_Name.
     */
    private void ChangeInput2Name() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Set Input 2 Name");
        alert.setMessage("Enter the new name for input 2");

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                try {

                    final Bundle b = new Bundle();
                    b.putString(null, value);
                    mService.send(Message.obtain(null, bluetherm_Set_2_Name, b));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Uses a signed decimal keypad. On OK the text is parsed, and input that is empty or
     * unparsable, such as "-", closes the dialog without sending anything. For example, "12.5"
     * sends 12.5 as bluetherm_Set_1_High_Limit under the null key.
     */
    private void ChangeInput1High() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Set Input 1 High Lmit");
        alert.setMessage("Enter the new high limit for input 1");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                double limit;

                try
                {
                    limit = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return;
                }

                try {

                    final Bundle b = new Bundle();
                    b.putDouble(null, limit);
                    mService.send(Message.obtain(null, bluetherm_Set_1_High_Limit, b));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }
    /**
     * Same parsing and sending as ChangeInput1High, but with bluetherm_Set_2_High_Limit.
     */
    private void ChangeInput2High() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Set Input 2 High Lmit");
        alert.setMessage("Enter the new high limit for input 2");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                double limit;

                try
                {
                    limit = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return;
                }

                try {

                    final Bundle b = new Bundle();
                    b.putDouble(null, limit);
                    mService.send(Message.obtain(null, bluetherm_Set_2_High_Limit, b));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Same parsing and sending as ChangeInput1High, but with bluetherm_Set_1_Low_Limit.
     */
    private void ChangeInput1Low() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Set Input 1 Low Lmit");
        alert.setMessage("Enter the new low limit for input 1");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                double limit;

                try
                {
                    limit = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return;
                }

                try {

                    final Bundle b = new Bundle();
                    b.putDouble(null, limit);
                    mService.send(Message.obtain(null, bluetherm_Set_1_Low_Limit, b));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }
    /**
     * Same parsing and sending as ChangeInput1High, but with bluetherm_Set_2_Low_Limit.
     */
    private void ChangeInput2Low() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Set Input 2 Low Lmit");
        alert.setMessage("Enter the new low limit for input 2");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                double limit;

                try
                {
                    limit = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return;
                }

                try {

                    final Bundle b = new Bundle();
                    b.putDouble(null, limit);
                    mService.send(Message.obtain(null, bluetherm_Set_2_Low_Limit, b));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }
}
