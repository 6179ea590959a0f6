/*
 * An activity that controls a Bluetooth probe through a separately running service, exchanging
 * Message objects over two Messengers. onCreate stops and unbinds any earlier service instance,
 * then starts and binds a fresh one; once bound, the activity passes its own Messenger to the
 * service so replies reach IncomingMessageHandler. Connecting picks a matching bonded device and
 * asks the service to connect. The handler then tracks connection state, keeps the latest reading
 * in lastReading and redraws the screen on UPDATE_UI, with temperatures shown in degrees Celsius.
 * Tapping a name or limit opens a dialog whose value is sent to the service, and the test buttons
 * run a background loop that repeatedly connects, waits and counts how many attempts produced
 * readings.
 */
package torlalin.check.activities;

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

public class BlueThermTestActivity extends Activity{
	/**
	 * Reset to 1 whenever a reading arrives while connected. errorConnecting is cleared both when
	 * a connect request is sent and when a reading arrives.
	 */
	int connectFailCount = 1;

	boolean errorConnecting = false, errorReconnectingOnce = true;
	// mService is our link to the Service that manages our bluetooth
	protected android.os.Messenger mService;
	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected. While it is false,
	 * UPDATE_UI disables both the connect and disconnect buttons and skips the rest of the redraw.
	 */
	protected boolean mBound;

	// mMessenger is the "stub" that allows mService to send messages back to
	// us.
	protected android.os.Messenger mMessenger;

	// ServiceConnection handles the link to the service
	private ServiceConnection mConnection = new ServiceConnection() {
		// Runs on the main thread when binding completes. The setMessenger message carries
		// mMessenger as its obj. A RemoteException here is only logged, and mBound is still set to
		// true afterwards.
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i("Blue", "onServiceConnected");
			// Creates a Messenger object with the IBinder object that was
			// passed to this call
			mService = new Messenger(service);

			if (mService != null)
				Log.i("Blue", "mService not null");

			try {
				// tell the BluetoothService who we are so it can get messages
				// to us
				mService.send(Message.obtain(null, bluetherm_setMessenger,
						mMessenger));
			} catch (RemoteException e) {
				Log.i("Blue", "except.: " + e.getMessage());
			}
			mBound = true;
			// keep a reference to this connection
			mConnection = this;
			// and update our button states to reflect it
			imh.sendEmptyMessage(UPDATE_UI);
		}

		// Android calls this when the service's process goes away, not on unbindService. Clearing
		// mService makes connectClick2 and disConnectClick2 skip sending until a new binding
		// arrives.
		public void onServiceDisconnected(ComponentName className) {
			Log.i("Blue", "onServiceDisconnected");
			mService = null;
			mBound = false;

			// and update our button states to reflect it
			imh.sendEmptyMessage(UPDATE_UI);
		}
	};

	/**
	 * These are the what codes exchanged with the bound service through the two Messengers.
	 * UPDATE_UI is only ever sent to this activity's own handler, as are the test codes 240 to 244
	 * handled below.
	 */
	static final int UPDATE_UI = 100,

	// these are outgoing messages
	bluetherm_connect = 1, bluetherm_setMessenger = 2,
			bluetherm_removeMessenger = 3, bluetherm_disconnect = 4,

			// these are the outgoing messages that change values
			bluetherm_Set_1_Name = 5, bluetherm_Set_1_High_Limit = 6,
			bluetherm_Set_1_Low_Limit = 7, bluetherm_Set_1_Trim = 8,
			bluetherm_Set_2_Name = 9, bluetherm_Set_2_High_Limit = 10,
			bluetherm_Set_2_Low_Limit = 11, bluetherm_Set_2_Trim = 12,
			bluetherm_Set_Update_Interval = 13,

			bluetherm_GetEmissivity = 63,
			bluetherm_UpdateEmissivity = 62,

			// these are incoming messages
			bluetherm_ConnectedToProbe = 50,
			bluetherm_ProbeButtonPressed = 51,
			bluetherm_ProbeShuttingDown = 52, bluetherm_NewReading = 53,
			bluetherm_disconnected = 54, bluetherm_ConnectFailed = 55,
			bluetherm_ErrorConnecting = 60,
			bluetherm_EmissivityValue = 64;

	static final UUID UUID_RFCOMM_GENERIC = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public boolean isConnected;
	public BluetoothDevice currentlyConnectedDevice;
	public bluethermReport lastReading;
	/**
	 * Replaced by every doBindService call. mMessenger, the test thread and the service callbacks
	 * all post to whichever instance is current.
	 */
	private IncomingMessageHandler imh;

	/**
	 * Shown when the service reports a failed connect, either directly or relayed from
	 * bluetherm_ErrorConnecting.
	 */
	private void ShowFailedConnect() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Bluetooth Connection Issue");
		alert.setMessage("The operating system reported it had failed to connect to the probe over Bluetooth SPP. If the probe is in range, try turning Bluetooth off and back on again.");

		alert.show();

	}

	/**
	 * The entered text is sent as is, even when empty, in a Bundle under the null key, and the
	 * Bundle is carried as the Message obj. If mService is null, the NullPointerException is
	 * caught as a RuntimeException and only printed, so the edit is dropped.
	 */
	private void ChangeInput1Name() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set Input 1 Name");
		alert.setMessage("Enter the new name for input 1");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				try {
					Bundle p = new Bundle();
					p.putString(null, value);

					mService.send(Message.obtain(null, bluetherm_Set_1_Name, p));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * Same flow as ChangeInput1Name, but tagged bluetherm_Set_2_Name.
	 */
	private void ChangeInput2Name() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set Input 2 Name");
		alert.setMessage("Enter the new name for input 2");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				try {
					Bundle p = new Bundle();
					p.putString(null, value);

					mService.send(Message.obtain(null, bluetherm_Set_2_Name, p));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * The numeric keyboard permits a sign and a decimal point, and the value goes to the service
	 * as a double tagged bluetherm_Set_1_High_Limit.
	 */
	private void ChangeInput1High() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set Input 1 High Lmit");
		alert.setMessage("Enter the new high limit for input 1");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Double d;
				try {
					// An empty field, or a lone "-", throws NumberFormatException, so the dialog
					// closes without sending anything; "-5.5" parses to -5.5 and is sent.
					d = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					return;
				}
				try {
					Bundle p = new Bundle();
					// The value is auto-unboxed into the Bundle under the null key, the same key
					// the name dialogs use.
					p.putDouble(null, d);

					mService.send(Message.obtain(null,
							bluetherm_Set_1_High_Limit, p));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * Same flow as ChangeInput1High, but tagged bluetherm_Set_2_High_Limit.
	 */
	private void ChangeInput2High() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set Input 2 High Lmit");
		alert.setMessage("Enter the new high limit for input 2");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Double d;
				try {
					d = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					return;
				}
				try {
					Bundle p = new Bundle();
					p.putDouble(null, d);

					mService.send(Message.obtain(null,
							bluetherm_Set_2_High_Limit, p));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * Same parsing and silent rejection as the high-limit dialogs, tagged
	 * bluetherm_Set_1_Low_Limit.
	 */
	private void ChangeInput1Low() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set Input 1 Low Lmit");
		alert.setMessage("Enter the new low limit for input 1");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Double d;
				try {
					d = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					return;
				}
				try {
					Bundle p = new Bundle();
					p.putDouble(null, d);

					mService.send(Message.obtain(null,
							bluetherm_Set_1_Low_Limit, p));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * Same parsing and silent rejection as the high-limit dialogs, tagged
	 * bluetherm_Set_2_Low_Limit.
	 */
	private void ChangeInput2Low() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set Input 2 Low Lmit");
		alert.setMessage("Enter the new low limit for input 2");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Double d;
				try {
					d = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					return;
				}
				try {
					Bundle p = new Bundle();
					p.putDouble(null, d);

					mService.send(Message.obtain(null,
							bluetherm_Set_2_Low_Limit, p));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * Button handler. The logic lives in connectClick2 so the test loop can call it without a
	 * View.
	 */
	public void connectClick(View v) {
		connectClick2();
	}

	/**
	 * Milliseconds UPDATE_UI waits before re-enabling the connect button. onCreate sets it to 2000
	 * and a disconnect raises it to 5000.
	 */
	int connectButtonDelay;

	/**
	 * Takes the first bonded device, in set iteration order, whose name matches one of the listed
	 * prefixes or contains the marker text. Only the disconnect and shutdown messages clear
	 * currentlyConnectedDevice, so a device matched earlier stays selected even when this scan
	 * finds none.
	 */
	public void connectClick2() {



		Set<BluetoothDevice> sod = BluetoothAdapter.getDefaultAdapter()
				.getBondedDevices();
		Iterator<BluetoothDevice> i = sod.iterator();
		while (i.hasNext()) {
			BluetoothDevice device = i.next();
			if (device.getName().startsWith("ETI S")
					|| device.getName().startsWith("BlueTherm")
					|| device.getName().startsWith("ETI")
					|| device.getName().contains("BlueTherm")) {
				currentlyConnectedDevice = device;
					String deviceName = device.getName();
					Log.d("BlueTherm Name", deviceName);
				break;
			}
		}

		// The no-devices alert appears only when no device is stored. When mService is still null,
		// the request is dropped with just a log line and the buttons are left as they are.
		if (currentlyConnectedDevice != null) {

			// We pass the name of the bluetooth device we want to
			// the looping BluetoothService, and it will do whatever
			// it needs to connect to this device.
			try {
				Log.i("Blue",
						"mService: " + (mService == null ? "mService=null"
								: "mService!=null"));

				if (mService != null) {

					errorConnecting = false;
					mService.send(Message.obtain(null, bluetherm_connect,
							currentlyConnectedDevice));
					// Both buttons stay disabled until a later UPDATE_UI recomputes them from
					// mBound and isConnected, which blocks a second connect tap while this request
					// is pending.
					View w;
					w = this.findViewById(R.id.connectButton);
					if (w != null)
						w.setEnabled(false);
					w = this.findViewById(R.id.disconnectButton);
					if (w != null)
						w.setEnabled(false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("No bonded Bluetooth devices");
			alert.setMessage("The OS reports that there are no bonded devices, pair with a device and then retry.");

			alert.show();
		}
	}

	public void disConnectClick(View v) {
		disConnectClick2();
	}

	/**
	 * Only asks the service to disconnect. isConnected changes only when a bluetherm_disconnected
	 * message is handled.
	 */
	public void disConnectClick2() {
		try {
			if (mService != null)
				mService.send(Message.obtain(null, bluetherm_disconnect, null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The disconnect is sent before finishing; onDestroy then stops and unbinds the service.
	 */
	public void exitApp(View v) {
		disConnectClick2();
		finish();
	}
	
	
	
	/**
	 * Both test buttons run the loop on a new background thread so its sleeps do not block the UI,
	 * and all view and service work goes back through imh. Each press ends the loop running before
	 * and starts another, and all loops share the same counters; onDestroy ends the loop.
	 */
	private Thread testThread;

	private void restartTest(boolean unBind)
	{
		if (testThread != null) testThread.interrupt();
		testThread = new Thread(new startTestRunnable(unBind));
		testThread.start();
	}

	public void startTest(View v)
	{
		restartTest(false);
	}
	public void startTestU(View v)
	{
		restartTest(true);
	}

	/**
	 * Each of the 1000 rounds takes at least 25 s (a 20 s wait for readings plus a 5 s pause), so
	 * a full run lasts about 25,000 s, close to seven hours, unless an interrupt ends it.
	 */
	public class startTestRunnable implements Runnable
	{
		private Boolean unBind;
	
		public startTestRunnable(Boolean unBind)
		{
			this.unBind = unBind;
		}
		
		
		@Override
		public void run() {
			
			for (int i=0;i<1000;i++)
			{
				// With unBind true, each round first stops and unbinds the service, then restarts
				// and rebinds it, 1 ms apart. Because 243 makes doBindService replace imh, the
				// rest of the round posts to the new handler.
				if (unBind)
				{
					try {
						imh.sendEmptyMessage(244); // unbind
						Thread.sleep(1);
						imh.sendEmptyMessage(243); // bind
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					
				}
				// Zeroed here and incremented by the handler for each reading, so it counts only
				// readings from this round's connection.
				packetCount = 0;
				imh.sendEmptyMessage(240); // connect
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				// A round succeeds only if the probe is still connected after the wait and at
				// least one reading arrived. Being disconnected, or connected with zero readings,
				// both count as unsuccessful.
				if (isConnected)
				{
					imh.sendEmptyMessage(241); // disconnect
					if (packetCount > 0)
						successfulConnects++;
					else 
						unsuccessfulConections ++;
				
				}
				else unsuccessfulConections++;
				// For example, 3 good rounds and 1 failed round give "Successful: 3, Unsuccessful:
				// 1", which the handler writes to the testCount view on code 242.
				testCountMessage = String.format("Successful: %d, Unsuccessful: %d", successfulConnects, unsuccessfulConections);
				imh.sendEmptyMessage(242); // Update_TestLine 
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		
	}

	}
	
	/**
	 * Written by the handler on each reading and read by the test thread; the success counters and
	 * testCountMessage are written only by the test thread.
	 */
	private int packetCount;
	private int successfulConnects = 0;
	private int unsuccessfulConections = 0;
	private String testCountMessage;

	// on Create
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unbinding first stops any service instance left running and drops an old binding. When
		// nothing is bound, unbindService throws, and doUnbindService ignores the exception.
		doUnbindService();
		connectButtonDelay = 2000;
		setContentView(R.layout.blue);

		doBindService();

	}
	
	
	/**
	 * The handler and Messenger must exist before binding, because onServiceConnected sends
	 * mMessenger to the service. startService keeps the service alive apart from the binding,
	 * BIND_AUTO_CREATE creates it if needed, and binding through the application context ties the
	 * connection to the application. Bind failures are swallowed.
	 */
	public void doBindService() {
		imh = new IncomingMessageHandler();
		mMessenger = new Messenger(imh);
		
		
		Intent i = new Intent();
        i.setClass(this, torlalin.check.drivers.bluetherm.service.class);
        startService(i);
        
        try
        {
        Context c = getApplicationContext();
        c.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e)
        {}
	}

	/**
	 * stopService alone does not end a service that is still bound, so the binding is also
	 * dropped. unbindService throws when mConnection is not bound, and that exception is ignored.
	 */
	public void doUnbindService() {
		Intent i = new Intent();
        i.setClassName("uk.co.etiltd.bluetooth.service","uk.co.etiltd.bluetooth.service.bluetherm");
        stopService(i);
        
        try
        {
        Context c = getApplicationContext();
        c.unbindService(mConnection);
        } catch (Exception e)
        {}
	}
	/**
	 * Created on the main thread with its looper, so every message, whether a service reply, a
	 * redraw or a test-loop command, is handled there in order.
	 */
	class IncomingMessageHandler extends Handler {
		
		/**
		 * Receives a notification when the probe disconnects; only UpdateHandler sets it.
		 */
		private Handler formHandler;
		
		public void UpdateHandler(Handler value)
		{
			formHandler = value;
		}
		
		/**
		 * Wraps the trimmed text in a ClickableSpan that covers its full length. The span does not
		 * know its field: onClick switches on the id of the view it is drawn in, so one helper
		 * serves all six editable fields, and other ids do nothing. Each TextView also gets
		 * LinkMovementMethod, without which taps are not delivered to the span.
		 */
		private Spannable MakeLinkable(String string) {
			String iv = string.trim();
			Spannable rv = new SpannableString(iv);
			rv.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					switch (widget.getId()) {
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

			}, 0, iv.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			return rv;
		}

		public void handleMessage(Message msg) {
			Log.i("Blue", "msg: " + msg.toString());
			switch (msg.what) {
			case bluetherm_ConnectedToProbe:
				// UPDATE_UI is queued before isConnected is set, but it is handled later on this
				// same thread and so already sees true.
				sendEmptyMessage(UPDATE_UI);
				isConnected = true;
				break;
			case bluetherm_NewReading:
				// Readings that arrive while not connected are discarded, though the redraw below
				// still runs.
				if (isConnected) {
					errorConnecting = false;
					connectFailCount = 1;
					Bundle b = msg.getData();
					try {
						// The class loader must be set before getParcelable so the Bundle can
						// rebuild a bluethermReport.
						b.setClassLoader(bluethermReport.class.getClassLoader());
						lastReading = b.getParcelable(null);
						packetCount++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sendEmptyMessage(UPDATE_UI);
				break;
			case bluetherm_disconnected:
				// The longer delay applies to every later re-enable of the connect button; only
				// onCreate sets it back to 2000.
				connectButtonDelay = 5000;
				isConnected = false;
				sendEmptyMessage(UPDATE_UI);
				lastReading = bluethermReport.getEmptyReading();
				if (formHandler != null)
				{
					formHandler.sendEmptyMessage(61440);
				}
				// Clearing the device makes the next connectClick2 scan the bonded devices again.
				if (currentlyConnectedDevice != null) {
						currentlyConnectedDevice = null;
					}
				
				break;
			case UPDATE_UI:
				// When bound but disconnected, the connect button is disabled at once and
				// re-enabled after connectButtonDelay, for example 5 s after a disconnect. While
				// connected it stays disabled. Each redraw while disconnected posts its own
				// delayed enable.
				if (mBound) {
					if (!isConnected) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {

								View button = findViewById(R.id.connectButton);
								if (button != null)
									button.setEnabled(true);

							}
						}, connectButtonDelay);
					}
					View w;
					w = findViewById(R.id.connectButton);
					if (w != null)
						w.setEnabled(false);
					w = findViewById(R.id.disconnectButton);
					if (w != null)
						w.setEnabled(isConnected);
					w = findViewById(R.id.input1Reading);
					if (w != null)
						w.setEnabled(isConnected);
					w = findViewById(R.id.input1Name);
					if (w != null)
						w.setEnabled(isConnected);
					w = findViewById(R.id.input1HighLimit);
					if (w != null)
						w.setEnabled(isConnected);
					w = findViewById(R.id.input1HighLimitLabel);
					if (w != null)
						w.setEnabled(isConnected);
					w = findViewById(R.id.input1LowLimitLabel);
					if (w != null)
						w.setEnabled(isConnected);
					w = findViewById(R.id.input1LowLimit);
					if (w != null)
						w.setEnabled(isConnected);
					w = findViewById(R.id.textLine1Label);
					if (w != null)
						w.setEnabled(isConnected);
					w = findViewById(R.id.textLine2Label);
					if (w != null)
						w.setEnabled(isConnected);

					if (isConnected) {
						if (lastReading != null) {
							// The displayed value includes the trim, and "#.#" keeps at most one
							// decimal and drops a trailing zero: a reading of 21.84 with a trim of
							// 0.5 shows "22.3 °C", while 22.0 shows "22 °C".
							DecimalFormat df = new DecimalFormat("#.#");
							View w2;
							double r = lastReading.Input1Reading
									+ lastReading.Input1Trim;
							w2 = findViewById(R.id.input1Reading);
							if (w2 != null)
								((TextView) w2).setText(df.format(r)
										+ " \u00B0C");
							w2 = findViewById(R.id.input1Name);
							if (w2 != null) {
								((TextView) w2)
										.setText(MakeLinkable(lastReading.Input1Name));
								((TextView) w2)
										.setMovementMethod(LinkMovementMethod
												.getInstance());
							}
							w2 = findViewById(R.id.input1HighLimit);
							if (w2 != null) {
								((TextView) w2)
										.setText(MakeLinkable(df
												.format(lastReading.Input1HighLimit)));
								((TextView) w2)
										.setMovementMethod(LinkMovementMethod
												.getInstance());
							}
							w2 = findViewById(R.id.input1LowLimit);
							if (w2 != null) {
								((TextView) w2)
										.setText(MakeLinkable(df
												.format(lastReading.Input1LowLimit)));
								((TextView) w2)
										.setMovementMethod(LinkMovementMethod
												.getInstance());
							}
							// Input 2 views are enabled only for a two-input probe, and their text
							// is rewritten only in that case, so for a single-input probe they
							// keep whatever was last written.
							w2 = findViewById(R.id.input2Reading);
							if (w2 != null)
								w2.setEnabled(lastReading.isTwoInput);
							w2 = findViewById(R.id.input2Name);
							if (w2 != null)
								w2.setEnabled(lastReading.isTwoInput);
							w2 = findViewById(R.id.input2HighLimit);
							if (w2 != null)
								w2.setEnabled(lastReading.isTwoInput);
							w2 = findViewById(R.id.input2LowLimit);
							if (w2 != null)
								w2.setEnabled(lastReading.isTwoInput);
							w2 = findViewById(R.id.textLine3Label);
							if (w2 != null)
								w2.setEnabled(lastReading.isTwoInput);
							w2 = findViewById(R.id.textLine4Label);
							if (w2 != null)
								w2.setEnabled(lastReading.isTwoInput);
							if (lastReading.isTwoInput) {
								r = lastReading.Input2Reading
										+ lastReading.Input2Trim;
								w2 = findViewById(R.id.input2Reading);
								if (w2 != null)
									((TextView) w2).setText(df.format(r)
											+ " \u00B0C");
								w2 = findViewById(R.id.input2Name);
								if (w2 != null) {
									((TextView) w2)
											.setText(MakeLinkable(lastReading.Input2Name));
									((TextView) w2)
											.setMovementMethod(LinkMovementMethod
													.getInstance());
								}
								w2 = findViewById(R.id.input2HighLimit);
								if (w2 != null) {
									((TextView) w2)
											.setText(MakeLinkable(df
													.format(lastReading.Input2HighLimit)));
									((TextView) w2)
											.setMovementMethod(LinkMovementMethod
													.getInstance());
								}
								w2 = findViewById(R.id.input2LowLimit);
								if (w2 != null) {
									((TextView) w2)
											.setText(MakeLinkable(df
													.format(lastReading.Input2LowLimit)));
									((TextView) w2)
											.setMovementMethod(LinkMovementMethod
													.getInstance());
								}
							}

						}

					}
				} else {
					// When unbound, only the two buttons change; the reading views are left
					// untouched.
					View w;
					w = findViewById(R.id.connectButton);
					if (w != null)
						w.setEnabled(false);
					w = findViewById(R.id.disconnectButton);
					if (w != null)
						w.setEnabled(false);
				}
				break;
			case bluetherm_ProbeShuttingDown:
				// isConnected is left unchanged here; only the device choice is reset.
				currentlyConnectedDevice = null;
				sendEmptyMessage(UPDATE_UI);
				break;
			case bluetherm_ConnectFailed:
				sendEmptyMessage(UPDATE_UI);
				ShowFailedConnect();
				break;

			case bluetherm_ErrorConnecting:
				// Relayed through imh so the error follows the same path as
				// bluetherm_ConnectFailed: a redraw and then the alert.
				imh.sendEmptyMessage(bluetherm_ConnectFailed);
				break;
			case bluetherm_GetEmissivity:
				
				break;
			case bluetherm_EmissivityValue:
				// Replaces lastReading with the carried report and counts it as a packet, just
				// like a normal reading.
				Bundle b = msg.getData();
				try {
					b.setClassLoader(bluethermReport.class.getClassLoader());
					lastReading = b.getParcelable(null);
					packetCount++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				String emissivityValue;
				emissivityValue = lastReading.emissivityValue;
				Log.v("EmisValue", emissivityValue);
				break;
			// Codes 240 to 244 come only from the test thread, which must not touch views or the
			// service connection itself.
			case 240: // proTestConnect
				connectClick2();
				break;
			case 241: // protestDisconnect
				disConnectClick2();
				break;
			case 242: // Update_TestLine
				View wr = findViewById(R.id.testCount);
				if (wr != null)
					((TextView) wr).setText(testCountMessage);
				break;
			case 243: // Bind
				doBindService();
				break;
			case 244:// UnBind
				doUnbindService();
				break;

			}
		}
	}
	

/**
 * Sends a request only when connected and sensor 1 reports "Infrared"; any failure is ignored.
 */
public void getEmissivityClick() {

if (isConnected && lastReading.sensor1Type.equals("Infrared")) {
	try {
		mService.send(Message
				.obtain(null, bluetherm_GetEmissivity, null));
		
	} catch (Exception e) {
		
	}
}
}

/**
 * Behind the same guard, sends the fixed value 0.5 under the null key with
 * bluetherm_UpdateEmissivity; failures are ignored.
 */
public void setEmissivityClick() {
if (isConnected && lastReading.sensor1Type.equals("Infrared")) {
		
		double emissivityValue = 0.5;
		try {
			Bundle p = new Bundle();
			p.putDouble(null, emissivityValue);

			mService.send(Message.obtain(null,
					bluetherm_UpdateEmissivity, p));
		} catch (Exception e) {
			
		}
	
	
}
}



@Override
protected void onDestroy() {
	super.onDestroy();
	// Stops and unbinds the service whenever the activity is destroyed, including after exitApp,
	// and ends a running connect test.
	doUnbindService();
	if (testThread != null) testThread.interrupt();
}

}
