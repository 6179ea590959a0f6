package torlalin.check.drivers.bluetherm;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class service extends Service {

	public long userSelectedInterval;
	/**
	 * Clients register with bluetherm_setMessenger and are removed either explicitly or when
	 * sending to them throws RemoteException.
	 */
	CopyOnWriteArrayList<Messenger> mClients = new CopyOnWriteArrayList<Messenger>(); // Keeps track
																// of all
																// current
																// registered
																// clients.
	public long updateInterval = 1000; // time between refresh requests sent to the probe
	/**
	 * refreshRateTracker, userSelectedInterval and oMessenger are not read anywhere in this class.
	 */
	public int refreshRateTracker = 1;
	public long timerToRefreshInterval = 0;
	Messenger oMessenger;

	/** Messages to send from a bluetherm object to service. */
	static final int bluetherm_connect = 1;
	static final int bluetherm_setMessenger = 2; // register
	static final int bluetherm_removeMessenger = 3; // unregister
	static final int bluetherm_disconnect = 4;
	static final int bluetherm_Set_1_Name = 5; // the set part of get/set
	static final int bluetherm_Set_1_High_Limit = 6;
	static final int bluetherm_Set_1_Low_Limit = 7;
	static final int bluetherm_Set_1_Trim = 8;
	static final int bluetherm_Set_2_Name = 9;
	static final int bluetherm_Set_2_High_Limit = 10;
	static final int bluetherm_Set_2_Low_Limit = 11;
	static final int bluetherm_Set_2_Trim = 12;
	static final int bluetherm_Set_Update_Interval = 13;
	static final int bluetherm_isConnected = 14; // asks if we are connected
	static final int bluetherm_Set_Input2State = 20;
	static final int bluetherm_setUnits = 21;
	final IncomingMessageHandler imh = new IncomingMessageHandler();
	Messenger mMessenger = new Messenger(imh); // the target clients send their messages to

	/** Messages coming from the service to a bluetherm object. */
	static final int bluetherm_ProbeButtonPressed = 51;
	static final int bluetherm_ProbeShuttingDown = 52;
	static final int bluetherm_NewReading = 53;
	static final int bluetherm_disconnected = 54;
	static final int bluetherm_ConnectedToProbe = 50;
	static final int bluetherm_ErrorConnecting = 60;
	static final int bluetherm_NoConnectionFromConnectTask = 61;
	// Asks the probe for its emissivity.
	static final int bluetherm_GetEmissivity=63;
	// Sent to clients when the probe returns its emissivity.
	static final int bluetherm_EmissivityValue = 64;
	// Sends a new emissivity value to the probe.
	static final int bluetherm_UpdateEmissivity=62;

	// All of our bluetooth variables

	BluetoothSocket socket;
	InputStream is;
	OutputStream os;

	// We will start these threads, but they won't do anything until we're
	// connected. Then they're used to read.
	ReadThread rt = null;
	WriteThread wt = null;

	boolean isConnected = false;

	// The last report, we keep the info about the last update that went out in
	// this variable.
	public bluethermReport lastReport;

	/**
	 * Both threads start with the service object and stay idle until isConnected is set.
	 */
	public service() {
		if (rt == null) {
			rt = new ReadThread();
			rt.start();
			rt.setName("Read from Probe Thread");
		}
		if (wt == null) {
			wt = new WriteThread();
			wt.start();
			wt.setName("Write to probe Thread");
		}
	}

	private void DisconnectProbe() {
		// The isConnected check makes repeated calls harmless. The streams and socket are closed,
		// and clients are notified once per connection.
		if (isConnected == true) {
			isConnected = false;
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
				}
			}
			imh.SendMessageToClients(bluetherm_disconnected, null);
		}
	}

	@Override
	public void onDestroy() {
		// The threads check quit on every loop, so they stop within about one 100 ms sleep; closing
		// the link ends a read that is blocked.
		rt.quit = true;
		wt.quit = true;
		DisconnectProbe();
	}

	public void UpdateTrim2(double trim) {
		byte[] toProbe = new byte[128];
		toProbe[0] = 2; // instruction home
		toProbe[1] = 1; // instruction page
		// This selects trim 2. The trim value is at offset 86 and a timestamp at 90.
		toProbe[2] = (byte) 0;
		toProbe[3] = (byte) 2;
		System.arraycopy(ConvertDoubleToPacket(trim), 0, toProbe, 86, 4);
		System.arraycopy(ConvertNowToPacket(), 0, toProbe, 90, 4);
		System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
		// ptw is a single slot. A later update replaces one that has not been sent yet. The write
		// thread sends it on its next refresh tick and then clears it.
		wt.ptw = toProbe;
	}

	// Seconds since 2005-01-01 UTC, little endian.
	private byte[] ConvertNowToPacket() {
		// Subtracting 1104537600 moves the Unix epoch to 2005-01-01 UTC. For example, one day
		// after that date gives 86400 = 0x00015180, which is packed as 80 51 01 00.
		long l = (new Date().getTime() / 1000) - 1104537600;
		int x = (int) l;
		byte[] retval = new byte[] { (byte) x, (byte) (x >>> 8), (byte) (x >>> 16), (byte) (x >>> 24), };
		return retval;
	}

	// Offsets the value by 300, scales by 100000 and packs it little endian.
	private byte[] ConvertDoubleToPacket(double input) {
		// Example: 25.5 becomes 325.5 * 100000 = 32550000 = 0x01F0AC70, which is packed as 70 AC
		// F0 01. The int cast truncates toward zero. Inputs above about 21174 exceed the int
		// range, and inputs below -300 come out negative.
		final double val = (input + 300) * 100000;
		final int x = (int) val;

		final byte[] retval = new byte[] { (byte) x, (byte) (x >>> 8), (byte) (x >>> 16), (byte) (x >>> 24), };

		return retval;
	}

	public void UpdateLowLimit2(double lowLimit) {

		byte[] toProbe = new byte[128];
		toProbe[0] = 2; // instruction home
		toProbe[1] = 1; // instruction page
		toProbe[2] = (byte) 0;
		// This selects low limit 2, at offset 82.
		toProbe[3] = (byte) 1;
		System.arraycopy(ConvertDoubleToPacket(lowLimit), 0, toProbe, 82, 4);
		System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
		wt.ptw = toProbe;
	}

	// High limit
	public void UpdateHighLimit2(double highLimit) {
		byte[] toProbe = new byte[128];
		toProbe[0] = 2; // instruction home
		toProbe[1] = 1; // instruction page
		// Bytes 2-3 form a bit field selecting which setting the packet changes. Here it is high
		// limit 2, and the value goes at offset 78.
		toProbe[2] = (byte) 128;
		toProbe[3] = (byte) 0;
		System.arraycopy(ConvertDoubleToPacket(highLimit), 0, toProbe, 78, 4);
		System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
		wt.ptw = toProbe;
	}

	public void UpdateTrim1(double trim) {

		byte[] toProbe = new byte[128];
		toProbe[0] = 2; // instruction home
		toProbe[1] = 1; // instruction page
		// This selects trim 1. The trim value is at offset 66 and a timestamp at 70.
		toProbe[2] = (byte) 32;
		toProbe[3] = (byte) 0;
		System.arraycopy(ConvertDoubleToPacket(trim), 0, toProbe, 66, 4);
		System.arraycopy(ConvertNowToPacket(), 0, toProbe, 70, 4);
		System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
		wt.ptw = toProbe;
	}

	public void UpdateLowLimit1(double lowLimit) {

		byte[] toProbe = new byte[128];
		toProbe[0] = 2; // instruction home
		toProbe[1] = 1; // instruction page
		// This selects low limit 1, at offset 62.
		toProbe[2] = (byte) 16;
		toProbe[3] = (byte) 0;
		System.arraycopy(ConvertDoubleToPacket(lowLimit), 0, toProbe, 62, 4);
		System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
		wt.ptw = toProbe;
	}

	public void UpdateHighLimit1(double highLimit) {

		byte[] toProbe = new byte[128];
		toProbe[0] = 2; // instruction home
		toProbe[1] = 1; // instruction page
		// This selects high limit 1, at offset 58.
		toProbe[2] = (byte) 8;
		toProbe[3] = (byte) 0;
		System.arraycopy(ConvertDoubleToPacket(highLimit), 0, toProbe, 58, 4);
		System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
		wt.ptw = toProbe;
	}

	public void UpdateProbe2Name(String name) {
		if (lastReport == null)
			return;

		byte[] toProbe = new byte[128];
		toProbe[0] = 2; // instruction home
		toProbe[1] = 1; // instruction page
		// Input 1 and input 2 names share this same selector.
		toProbe[2] = (byte) 2;
		toProbe[3] = (byte) 0;
		try {
			// Both input names travel in one packet, so the other name is copied from lastReport.
			// This needs a report to have been received first; before one, nothing is sent. Each
			// name is ASCII, cut to 20 bytes, at offset 14 for input 1 and offset 34 for input 2.
			byte[] udn = lastReport.Input1Name.getBytes("US-ASCII");
			int len = udn.length;
			if (len > 20)
				len = 20;
			System.arraycopy(udn, 0, toProbe, 14, len);
		} catch (UnsupportedEncodingException ex) {
		}

		try {
			byte[] udn = name.getBytes("US-ASCII");
			int len = udn.length;
			if (len > 20)
				len = 20;
			System.arraycopy(udn, 0, toProbe, 34, len);

		} catch (UnsupportedEncodingException ex) {
		}
		System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
		wt.ptw = toProbe;
	}

	public void UpdateProbe1Name(String name) {
		if (lastReport == null)
			return;

		byte[] toProbe = new byte[128];
		toProbe[0] = 2; // instruction home
		toProbe[1] = 1; // instruction page
		toProbe[2] = (byte) 2;
		toProbe[3] = (byte) 0;
		try {
			byte[] udn = name.getBytes("US-ASCII");
			int len = udn.length;
			if (len > 20)
				len = 20;
			System.arraycopy(udn, 0, toProbe, 14, len);
		} catch (UnsupportedEncodingException ex) {
		}

		try {
			// Input 2 keeps its current name from the last report, because this packet rewrites
			// both name slots.
			byte[] udn = lastReport.Input2Name.getBytes("US-ASCII");
			int len = udn.length;
			if (len > 20)
				len = 20;
			System.arraycopy(udn, 0, toProbe, 34, len);

		} catch (UnsupportedEncodingException ex) {
		}
		System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
		wt.ptw = toProbe;
	}

	/**
	 * The checksum covers bytes 0-125 only. Every field must be written before this is called,
	 * because the two result bytes are stored at 126-127.
	 */
	private byte[] CalcChecksum(byte[] data) {

		return CRC16.ComputeChecksumBytes(data, 126);
	}

	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	// This is our message handler, it handles messages from our clients
	class IncomingMessageHandler extends Handler {
		private void SendMessageToClients(int message, Bundle o) {
			Log.i("bt", "message" + Integer.toString(message));
			if (o != null) {
				Log.i("bt", "bundle o" + o.toString());
			}
			// The loop walks backwards so that removing a dead client at index i does not skip the
			// next one.
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {

					Message msg = Message.obtain(null, message);
					if (o != null) {
						msg.setData(o);
					}
					mClients.get(i).send(msg);
				} catch (RemoteException e) {
					// Clients list is dead remove them
					mClients.remove(i);
				} catch (RuntimeException e) {
				}
			}

		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Register a client
			case bluetherm_setMessenger:
				mClients.add((Messenger) msg.obj);

				break;
			case bluetherm_connect:
				// connected causes the send of the bluetooth_ConnectedToProbe
				// message
				if (msg.obj instanceof BluetoothSocket) {
					socket = (BluetoothSocket) msg.obj;

					try {
						Log.v("bluethermDebug", "opening input stream");

						is = socket.getInputStream();

					} catch (IOException ex) {
						// Failed to open stream.
						Log.v("bluethermDebug", "input stream error");
						SendMessageToClients(bluetherm_ErrorConnecting, null);
						break;
					}
					try {
						Log.v("bluethermDebug", "opening output stream");

						os = socket.getOutputStream();

					} catch (IOException ex) {
						// Failed to open stream.

						Log.v("bluethermDebug", "output output error");
						SendMessageToClients(bluetherm_ErrorConnecting, null);
						break;
					}
					Log.v("bluethermDebug", "successfully connected to the BlueTherm :o) ");
					// A stream that failed to open ends the connect with the error alone, so
					// isConnected is set only when both streams are open.
					isConnected = true;
					SendMessageToClients(bluetherm_ConnectedToProbe, null);
				}
				if (msg.obj instanceof BluetoothDevice) {
					BluetoothDevice bd = (BluetoothDevice) msg.obj;
					try {
						ConnectTask con = new ConnectTask(service.this, 4);
						con.imh = imh;
						con.execute(bd);
					} catch (Exception ex) {
						SendMessageToClients(bluetherm_ErrorConnecting, null);
					}
				}

				break;
			case bluetherm_removeMessenger:
				// Remove a client
				mClients.remove(msg.obj);

				break;

			case bluetherm_disconnect:
				DisconnectProbe();

				break;

			case bluetherm_isConnected:

				if (isConnected) {

					SendMessageToClients(bluetherm_ConnectedToProbe, null);

				}
				break;
			case bluetherm_Set_Input2State:
				UpdateInput2EnableState((Boolean) msg.obj);
				break;

			case bluetherm_setUnits:
				UpdateUnits(msg.obj);
				break;

			// ConnectTask sends this when it could not connect, and it is passed on to clients as
			// a connection error.
			case bluetherm_NoConnectionFromConnectTask:
				Log.v("bluethermDebug", "connection fail");
				SendMessageToClients(bluetherm_ErrorConnecting, null);
				break;

			case bluetherm_Set_1_Name:
				if (msg.obj instanceof String) {

					UpdateProbe1Name((String) msg.obj);
					break;

				}

				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;

					// The Bundle variants store their value under the null key.
					UpdateProbe1Name(o.getString(null));
				}

				break;

			case bluetherm_Set_1_High_Limit:
				if (msg.obj instanceof Double) {

					UpdateHighLimit1((Double) msg.obj);
					break;

				}
				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;

					UpdateHighLimit1(o.getDouble(null));
				}
				break;
			case bluetherm_Set_1_Low_Limit:
				if (msg.obj instanceof Double) {

					UpdateLowLimit1((Double) msg.obj);
					break;

				}
				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;

					UpdateLowLimit1(o.getDouble(null));
				}
				break;
			case bluetherm_Set_1_Trim:
				if (msg.obj instanceof Double) {

					UpdateTrim1((Double) msg.obj);
					break;

				}
				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;

					UpdateTrim1(o.getDouble(null));
				}
				break;
			case bluetherm_Set_2_Name:
				if (msg.obj instanceof String) {

					UpdateProbe2Name((String) msg.obj);
					break;

				}
				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;
					UpdateProbe2Name(o.getString(null));
				}
				break;
			case bluetherm_Set_2_High_Limit:
				if (msg.obj instanceof Double) {

					UpdateHighLimit2((Double) msg.obj);
					break;

				}
				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;

					UpdateHighLimit2(o.getDouble(null));
				}
				break;
			case bluetherm_Set_2_Low_Limit:
				if (msg.obj instanceof Double) {

					UpdateLowLimit2((Double) msg.obj);
					break;

				}
				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;

					UpdateLowLimit2(o.getDouble(null));
				}
				break;
			case bluetherm_Set_2_Trim:
				if (msg.obj instanceof Double) {

					UpdateTrim2((Double) msg.obj);
					break;

				}
				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;
					UpdateTrim2(o.getDouble(null));
				}
				break;

			case bluetherm_Set_Update_Interval:
				long valueToUse = 1000;
				if (msg.obj instanceof Long) {

					valueToUse = (Long) msg.obj;

				}

				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;

					valueToUse = o.getLong(null);
				}

				// Only values from 1000 ms to one hour are accepted. Anything else leaves
				// updateInterval as it was. A message with neither a Long nor a Bundle applies the
				// default of 1000.
				if (valueToUse >= 1000 && valueToUse <= 3600000) {
					updateInterval = valueToUse;
				}

				break;
				
			case bluetherm_GetEmissivity:
				getEmissivity();
				break;
				
			case bluetherm_UpdateEmissivity:
				try{
				if (msg.obj instanceof Double) {

					updateEmissivity((Double) msg.obj);
					break;

				}
				
				if (msg.obj instanceof Bundle) {
					Bundle o = (Bundle) msg.obj;

					updateEmissivity(o.getDouble(null));
                    // The Bundle path pauses the handler thread for about one second after
                    // queuing. The Double path returns without the pause.
                    Thread.sleep(500);
                    Thread.sleep(500);
				}
				}
				catch(InterruptedException e){
					// ignored
				}
				
				break;
				

			default:

				super.handleMessage(msg);
			}
		

		}
		
		// Builds the emissivity update: command 0x0f, page 1, emissivity times 100 at byte 2.
		public void updateEmissivity(double value){
			byte[] toProbe = new byte[128];
			toProbe[0] = 0x0f; // instruction home
			toProbe[1] = 1; // instruction page
			System.arraycopy(ConvertEmissivityDoubleToPacket(value), 0, toProbe, 2, 1);
			System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2); // checksum generation
			wt.ptw = toProbe;

	
		}
		
		// Scales the emissivity by 100 and keeps the low byte.
		private byte[] ConvertEmissivityDoubleToPacket(double input) {
			// Rounded to the nearest hundredth, so 0.57 is sent as 57 and 0.957 as 96.
			final double val = (input) * 100;
			final int x = (int) Math.round(val);

			final byte[] retval = new byte[] { (byte) x};

			return retval;
		}
		
		public void getEmissivity(){

			byte[] toProbe = new byte[128];
			toProbe[0] = 0x10; // instruction home
			toProbe[1] = 1; // instruction page
			// An all-zero body with command 0x10 asks for the emissivity. The probe answers with a
			// 16,1 frame, which the read thread forwards as bluetherm_EmissivityValue.
			System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2); // checksum generation
			wt.ptw = toProbe;

	
		}

		public void UpdateUnits(Object units) {

			String vp = (String) units;
			if (lastReport == null)
				return;

			// Bytes 120-121 encode the unit and the input 2 state together. Changing one therefore
			// reads the other from lastReport, and nothing is sent before a report has arrived: 0xF1
			// is C and 0xF2 is F, and a 0xE_ second byte means input 2 is off.
			byte[] toProbe = new byte[128];
			toProbe[0] = 2; // instruction home
			toProbe[1] = 1; // instruction page
			toProbe[2] = (byte) 00;
			// This selector marks a packet carrying the unit and input 2 bytes at 120-121.
			toProbe[3] = (byte) 0x80;

			if (0 == vp.compareToIgnoreCase("f")) {// user selecting f

				if ((service.this.lastReport.isInput2Enabled)) {

					toProbe[120] = (byte) 0xF2;
					toProbe[121] = (byte) 0xF2;
				}

				else {

					toProbe[120] = (byte) 0xF2;
					toProbe[121] = (byte) 0xE2;
				}

			} else {// user selecting c

				if ((service.this.lastReport.isInput2Enabled)) {
					toProbe[120] = (byte) 0xF1;
					toProbe[121] = (byte) 0xF1;
				}

				else {
					toProbe[120] = (byte) 0xF1;
					toProbe[121] = (byte) 0xE1;
				}

			}

			System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
			wt.ptw = toProbe;

		}

		public void UpdateInput2EnableState(boolean input2State) {
			if (lastReport == null)
				return;

			byte[] toProbe = new byte[128];
			toProbe[0] = 2; // instruction home
			toProbe[1] = 1; // instruction page
			toProbe[2] = (byte) 00;
			toProbe[3] = (byte) 0x80;

			// The unit is kept from the last report so that only the input 2 flag changes in bytes
			// 120-121; before a report has arrived nothing is sent.
			if ((service.this.lastReport.DisplayUnitsInC)) {// C not F

				if (input2State) {
					toProbe[120] = (byte) 0xF1;
					toProbe[121] = (byte) 0xF1;
				}

				else {
					toProbe[120] = (byte) 0xF1;
					toProbe[121] = (byte) 0xE1;
				}

			} else {// f not c

				if (input2State) {
					toProbe[120] = (byte) 0xF2;
					toProbe[121] = (byte) 0xF2;
				}

				else {

					toProbe[120] = (byte) 0xF2;
					toProbe[121] = (byte) 0xE2;
				}

			}

			System.arraycopy(CalcChecksum(toProbe), 0, toProbe, 126, 2);
			wt.ptw = toProbe;

		}

	}// end of message handler

	class WriteThread extends Thread {

		public boolean quit = false;

		private byte[] ptw = null;

		public void run() {

			while (!quit) {

				try {
					// Requests go out once per updateInterval. Because the loop polls every 100
					// ms, the actual spacing can run up to about 100 ms longer.
					if (SystemClock.uptimeMillis() >= timerToRefreshInterval) {
						timerToRefreshInterval = SystemClock.uptimeMillis() + updateInterval;

						refreshWriteThread();

					}
					Thread.sleep(100);
				} catch (Exception e) {
					// Probably an interruption
					Log.e("runningDebug", "interruption");
				}

			}

		}

		public void enableRefreshFromProbe() {
			refreshWriteThread();

		}

		public void refreshWriteThread() {

			
			if (isConnected) {

				byte[] toProbe = new byte[128];

				// With no pending command, the write thread sends the fixed reading request, whose
				// checksum is precomputed. Otherwise it sends the queued packet once.
				if (ptw == null) {
					toProbe[0] = 1; // Home instruction code.
					toProbe[1] = 1; // Page
					toProbe[2] = (byte) 0xFF;
					toProbe[3] = (byte) 0xFF;
					toProbe[126] = (byte) 0xa5; // Precomputed checksum of the blank request.
					toProbe[127] = (byte) 0x88; //
				} else {
					System.arraycopy(ptw, 0, toProbe, 0, 128);
					// These bits of bytes 2-3 are cleared on every queued settings packet before
					// sending; in other packets byte 2 carries a value.
					if (toProbe[0] == 2) {
						toProbe[2] &= ~1;
						toProbe[3] &= ~0x7c;
					}
				}

				// Clear bytes 4-13 and 94-111 of every outgoing packet.
				toProbe[4] = 0;
				toProbe[5] = 0;
				toProbe[6] = 0;
				toProbe[7] = 0;
				toProbe[8] = 0;
				toProbe[9] = 0;
				toProbe[10] = 0;
				toProbe[11] = 0;
				toProbe[12] = 0;
				toProbe[13] = 0;
				toProbe[94] = 0;
				toProbe[95] = 0;
				toProbe[96] = 0;
				toProbe[97] = 0;
				toProbe[98] = 0;
				toProbe[99] = 0;
				toProbe[100] = 0;
				toProbe[101] = 0;
				toProbe[102] = 0;
				toProbe[103] = 0;
				toProbe[104] = 0;
				toProbe[105] = 0;
				toProbe[106] = 0;
				toProbe[107] = 0;
				toProbe[108] = 0;
				toProbe[109] = 0;
				toProbe[110] = 0;
				toProbe[111] = 0;

				try {
					if (os != null) {
						os.write(toProbe);
					}

				} catch (Exception e) {
					// A failed write tears down the connection. The next tick then skips sending
					// until a new connect arrives.
					DisconnectProbe();
				}

				// The queued command is dropped after one attempt, whether or not the write
				// succeeded.
				if (ptw != null) {
					ptw = null;
				}
			}

		}

	}// end of writeThread

	class ReadThread extends Thread {

		public boolean quit = false;

		public void run() {

			// Buffor length.
			int size = 128;

			int filled_buffor_data = 0;

			int number_of_read_bytes = 0;

			// The array has two spare bytes beyond the 128 read. Reads fill it until a whole
			// 128-byte frame has arrived, even when it comes in pieces.
			byte[] arr = new byte[size + 2];

			while (!quit) {
				try {

					if (isConnected) {

						try {
							number_of_read_bytes = is.read(arr, filled_buffor_data, (size - filled_buffor_data));
						} catch (IOException e) {
							DisconnectProbe();
							// The partial frame of the dropped link is discarded.
							number_of_read_bytes = 0;
							filled_buffor_data = 0;
						}

						if (number_of_read_bytes > 0) {
							filled_buffor_data += number_of_read_bytes;
							// Check whether buffor is filled.
							if (filled_buffor_data >= size) {

								Log.v("blueThermDebug", " - Read thread.");

								if (isConnected) {

									// If it's a bluetherm report
									if (arr[0] == 1 && arr[1] == 1) {
										try {
										lastReport = new bluethermReport(arr);
										
										Bundle oBundle = new Bundle();
										// That's what we'll return to the client. Client knows it's going to
										// be parcelable.
										oBundle.putParcelable(null, lastReport);
										Log.i("bt", Integer.toString(lastReport.describeContents()));
										imh.SendMessageToClients(bluetherm_NewReading, oBundle);
										}
										catch (Exception e) {
												e.printStackTrace();
										}
										
									} else if (arr[0] == 3 && arr[1] == 1) {
										try {
										imh.SendMessageToClients(bluetherm_ProbeButtonPressed, null);
										}
										catch (Exception e) {
												e.printStackTrace();
										}
									}
									else if (arr[0] == 16 && arr[1] == 1) {
										try {
											// this is the case if we are returning the emissivity directly; it
											// carries no settings, so lastReport stays the last full report.
											bluethermReport emissivityReport = new bluethermReport(arr);
									
											Bundle oBundle = new Bundle();
											// That's what we'll return to our client.
											oBundle.putParcelable(null, emissivityReport);
											imh.SendMessageToClients(bluetherm_EmissivityValue, oBundle);
										}
											catch (Exception e) {
													e.printStackTrace();
											}
											
									}
									else if (arr[0] == 5 && arr[1] == 1) {
										// Product is shutting down.
										try {
										imh.SendMessageToClients(bluetherm_ProbeShuttingDown, null);
										DisconnectProbe();
										}
										catch (Exception e) {
											e.printStackTrace();
									}
									} else {
										try {
										// For an unrecognised frame, up to another 128 bytes are
										// read and discarded.
										number_of_read_bytes = is.read(arr, 0, size);
										} catch (IOException e) {
										}
									}

								}
								// The buffer is reset after every full frame, so each frame is
								// parsed from offset 0.
								filled_buffor_data = 0;
								// Cleaning buffor.
								for (int i = 0; i < (size + 2); i++) {
									arr[i] = 0;
								}

							}
						}

					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

		}

		public String byteToHex(byte data) {

			StringBuffer buf = new StringBuffer();
			buf.append(toHexChar((data >>> 4) & 0x0F));
			buf.append(toHexChar(data & 0x0F));
			return buf.toString();
		}

		/**
		 * The input is expected to be 0-15. Values 10-15 map to lowercase a-f.
		 */
		public char toHexChar(int i) {
			if ((0 <= i) && (i <= 9))
				return (char) ('0' + i);
			else
				return (char) ('a' + (i - 10));
		}

		/**
		 * This builds lowercase hex, two characters per byte, with no separators.
		 */
		private String MakeDebugString(byte[] data) {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < data.length; i++) {
				sb.append(byteToHex(data[i]));
			}

			return sb.toString();

		}
	}

}
