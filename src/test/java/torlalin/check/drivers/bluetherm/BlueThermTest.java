/*
 * Tests the BlueTherm probe driver at three levels: decoding 128-byte report frames and their
 * CRC-16 checksum, the service that reads and writes those frames over streams, and
 * BlueThermInterface, which picks a bonded probe and binds to the service. Service tests create
 * the service with Robolectric.setupService, replace its streams and connection flag directly,
 * register a Messenger client to collect reply codes, and call onDestroy at the end. Frames are
 * built by hand with put, which stores 32-bit values lowest byte first. As the paired values show,
 * a temperature is stored as 30000000 plus the value times 100000, for example 32150000 for 21.5
 * and 29575000 for -4.25.
 */
package torlalin.check.drivers.bluetherm;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.widget.TextView;

import host.BlueThermProbe;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import torlalin.check.R;
import torlalin.check.activities.MainActivity;
import torlalin.check.drivers.BlueThermInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torlalin.check.WaitFor.await;
import static torlalin.check.WaitFor.awaitWithClock;

@RunWith(RobolectricTestRunner.class)
public class BlueThermTest {

    /**
     * The fake probe is set to read 4.2 and the declared services are bound before the activity is
     * built. After the connect click, the page must show the reading with its unit and enable the
     * disconnect button.
     */
    @Test
    public void probePageConnectsAndShowsTheProbesReading() throws Exception {
        BlueThermProbe.install();
        Screen.DEVICE_COMMANDS.get("probe").run(null, "4.2");
        Screen.bindDeclaredServices(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.connectClick(null);
        TextView reading = activity.findViewById(R.id.input1Reading);
        awaitWithClock(() -> reading.getText().toString().equals("4.2 °C"));

        assertEquals("4.2 °C", reading.getText().toString());
        assertTrue(activity.findViewById(R.id.disconnectButton).isEnabled());
    }

    /**
     * A worked little-endian case: 1290 mV is 0x050A, so byte 94 holds the low byte 0x0A and byte
     * 95 the high byte 0x05. Input 1's name starts at byte 14, and input 1's reading, its trim and
     * input 2's reading sit at 54, 66 and 74.
     */
    @Test
    public void reportDecodesLittleEndianTemperaturesNamesAndInputs() {
        byte[] frame = new byte[128];
        frame[0] = 1;
        frame[1] = 1;
        System.arraycopy("Kern".getBytes(StandardCharsets.US_ASCII), 0, frame, 14, 4);
        put(frame, 54, 32150000);  // input 1 reading 21.5
        put(frame, 66, 30050000);  // input 1 trim 0.5
        put(frame, 74, 29575000);  // input 2 reading -4.25
        frame[94] = (byte) 0x0A;   // 1290 mV
        frame[95] = (byte) 0x05;
        frame[120] = (byte) 0x21;  // thermistor, Celsius
        frame[121] = (byte) 0xE1;  // input 2 present but switched off

        bluethermReport report = new bluethermReport(frame);

        assertEquals(21.5, report.Input1Reading, 1e-9);
        assertEquals(0.5, report.Input1Trim, 1e-9);
        assertEquals(-4.25, report.Input2Reading, 1e-9);
        // The bytes after the name are zero, so the decoded name is trimmed before it is compared.
        assertEquals("Kern", report.Input1Name.trim());
        assertEquals(92.5, report.batteryPercentage, 1e-6);
        assertEquals("Thermistor", report.sensor1Type);
        assertEquals("BlueThermDuo", report.probeType);
        assertTrue(report.isTwoInput);
        assertFalse(report.isInput2Enabled);
        assertTrue(report.DisplayUnitsInC);
    }

    /**
     * The checksum covers the first 126 bytes and fills the last two. ComputeChecksumBytes puts
     * the low byte of 0x88a5 first, a5 then 88, which is why the check below compares against
     * 0x88a5. Flipping a single bit at byte 54 must change the checksum.
     */
    @Test
    public void readRequestCarriesItsCrcAndAChangedByteBreaksIt() {
        byte[] request = new byte[128];
        request[0] = 1;
        request[1] = 1;
        request[2] = (byte) 0xFF;
        request[3] = (byte) 0xFF;
        // The write thread sends this request with the fixed checksum a5 88 at 126-127.
        assertArrayEquals(new byte[]{(byte) 0xa5, (byte) 0x88}, CRC16.ComputeChecksumBytes(request, 126));

        request[54] ^= 1;
        assertNotEquals(0x88a5, CRC16.ComputeChecksum(request, 126));
    }

    /**
     * Bytes 116 to 119 read as firmware version 1.2.3.4. The input 2 state, the units, the
     * firmware and the reading must all survive writeToParcel followed by CREATOR.
     */
    @Test
    public void aReportKeepsInput2UnitsAndFirmwareThroughAParcel() {
        byte[] frame = reading(31000000);
        frame[116] = 1;
        frame[117] = 2;
        frame[118] = 3;
        frame[119] = 4;
        frame[120] = (byte) 0x21;  // thermistor, Celsius
        frame[121] = (byte) 0x11;  // input 2 on

        Parcel parcel = Parcel.obtain();
        new bluethermReport(frame).writeToParcel(parcel, 0);
        // The parcel is rewound to its start so that createFromParcel reads from the first written
        // value.
        parcel.setDataPosition(0);
        bluethermReport back = bluethermReport.CREATOR.createFromParcel(parcel);

        assertTrue(back.isInput2Enabled);
        assertTrue(back.DisplayUnitsInC);
        assertEquals("1.2.3.4", back.fwVersion);
        assertEquals(10.0, back.Input1Reading, 1e-6);
    }

    /**
     * Only one of the two bonded devices has a name, so setContext must pass over the nameless one
     * without failing and take the named probe as currentlyConnectedDevice.
     */
    @Test
    public void aNamelessBondedDeviceIsPassedOverAndTheProbeChosen() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice probe = adapter.getRemoteDevice("00:1E:C0:21:A4:71");
        shadowOf(probe).setName("BlueTherm Duo");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice("00:11:22:33:44:55"), probe)));
        BlueThermInterface blueTherm = new BlueThermInterface() {};

        blueTherm.setContext(boundActivity());

        assertSame(probe, blueTherm.currentlyConnectedDevice);
    }

    /**
     * With no bonded probe, setContext shows a dialog. After that dialog is left with Back,
     * connect must show a dialog again, and it must be a different instance from the first.
     */
    @Test
    public void theNoProbeDialogLeftWithBackShowsAgainOnTheNextConnect() throws Exception {
        BlueThermInterface blueTherm = new BlueThermInterface() {};
        blueTherm.setContext(boundActivity());
        ShadowLooper.idleMainLooper();
        AlertDialog noProbe = ShadowAlertDialog.getLatestAlertDialog();

        noProbe.onBackPressed();
        ShadowLooper.idleMainLooper();
        blueTherm.connect();

        assertNotSame(noProbe, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void afterUnbindingSetContextBindsAgainAndAnEmptyEmissivityMessageIsTaken() throws Exception {
        var blueTherm = new BlueThermInterface() {
            Messenger service() {
                return mService;
            }

            Messenger replies() {
                return mMessenger;
            }
        };
        Activity activity = boundActivity();
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);  // as on Android
        blueTherm.setContext(activity);
        ShadowLooper.idleMainLooper();
        Messenger first = blueTherm.service();

        // Unbinding does not report a disconnect here, so a second setContext must bind afresh and
        // obtain a new service messenger.
        blueTherm.doUnbindService();
        blueTherm.setContext(activity);
        ShadowLooper.idleMainLooper();
        assertNotSame(first, blueTherm.service());

        // An EmissivityValue message with no payload is sent to the reply side. Idling the looper
        // handles it, and the test passes only if handling it does not throw.
        blueTherm.replies().send(Message.obtain(null, service.bluetherm_EmissivityValue));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Name, unit and input 2 messages sent before any report has arrived must not produce a frame
     * of their own. The first frame written afterwards is still the plain read request, whose
     * first byte is 1.
     */
    @Test
    public void namesUnitsAndInput2StateBeforeAnyReportSendNothing() throws Exception {
        service probeService = Robolectric.setupService(service.class);

        probeService.imh.handleMessage(Message.obtain(null, service.bluetherm_Set_1_Name, "Fridge"));
        probeService.imh.handleMessage(Message.obtain(null, service.bluetherm_Set_2_Name, "Door"));
        probeService.imh.handleMessage(Message.obtain(null, service.bluetherm_setUnits, "f"));
        probeService.imh.handleMessage(Message.obtain(null, service.bluetherm_Set_Input2State, false));

        assertEquals(1, sent(probeService)[0]);  // the plain read request
        probeService.onDestroy();
    }

    /**
     * An emissivity of 0.57 goes out as 57 in byte 2 of a frame that starts with 0x0F, and the
     * last two bytes must equal the checksum of the first 126.
     */
    @Test
    public void emissivityIsSentRoundedWithItsChecksum() throws Exception {
        service probeService = Robolectric.setupService(service.class);

        probeService.imh.handleMessage(Message.obtain(null, service.bluetherm_UpdateEmissivity, 0.57));
        byte[] frame = sent(probeService);

        assertEquals(0x0F, frame[0]);
        assertEquals(57, frame[2]);
        assertArrayEquals(CRC16.ComputeChecksumBytes(frame, 126), Arrays.copyOfRange(frame, 126, 128));
        probeService.onDestroy();
    }

    /**
     * An IOException with no message must still reach the registered client as
     * bluetherm_ErrorConnecting.
     */
    @Test
    public void aConnectFailingWithoutAMessageReachesTheClientsAsAnError() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:1E:C0:21:A4:71");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ConnectTask.UUID_RFCOMM_GENERIC);
        socket.close();  // Robolectric's socket fails its connect with this exception only when closed
        shadowOf(socket).setConnectException(new IOException());
        service probeService = Robolectric.setupService(service.class);
        List<Integer> replies = client(probeService);

        probeService.imh.handleMessage(Message.obtain(null, service.bluetherm_connect, device));
        awaitWithClock(() -> replies.contains(service.bluetherm_ErrorConnecting));

        assertTrue(replies.contains(service.bluetherm_ErrorConnecting));
        probeService.onDestroy();
    }

    /**
     * The first stream delivers 60 bytes of a frame and then fails, which drops the link. A new
     * stream with one whole frame must then decode as 4.2, so the 60 stale bytes must not be
     * joined to the new frame.
     */
    @Test
    public void aLinkDroppedMidFrameLeavesTheNextLinksFramesWhole() throws Exception {
        service probeService = Robolectric.setupService(service.class);
        byte[] before = reading(31000000);  // 10.0
        probeService.is = new InputStream() {
            boolean dropped;

            @Override
            public int read() throws IOException {
                throw new IOException("link lost");
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (dropped) {
                    throw new IOException("link lost");
                }
                dropped = true;
                System.arraycopy(before, 0, b, off, 60);
                return 60;
            }
        };
        probeService.isConnected = true;
        // Waiting for the flag to drop shows the failed read was noticed before the next stream is
        // put in place.
        await(() -> !probeService.isConnected);

        probeService.is = new ByteArrayInputStream(reading(30420000));  // 4.2
        probeService.isConnected = true;
        await(() -> probeService.lastReport != null);

        assertEquals(4.2, probeService.lastReport.Input1Reading, 1e-6);
        probeService.onDestroy();
    }

    /**
     * A 0x10 reply carrying 95 must reach clients as EmissivityValue without replacing lastReport,
     * and onDestroy must close the stream, which the overridden close records.
     */
    @Test
    public void anEmissivityReplyLeavesTheLastReportAndDestroyClosesTheLink() throws Exception {
        service probeService = Robolectric.setupService(service.class);
        bluethermReport last = new bluethermReport(reading(31000000));
        probeService.lastReport = last;
        List<Integer> replies = client(probeService);
        byte[] emissivity = new byte[128];
        emissivity[0] = 0x10;
        emissivity[1] = 1;
        emissivity[2] = 95;
        boolean[] closed = {false};
        probeService.is = new ByteArrayInputStream(emissivity) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        probeService.isConnected = true;
        await(() -> replies.contains(service.bluetherm_EmissivityValue));

        assertSame(last, probeService.lastReport);
        probeService.onDestroy();
        assertTrue(closed[0]);
    }

    /**
     * Binds the declared services to the application, then returns a plain activity to hand to
     * BlueThermInterface as its context.
     */
    private static Activity boundActivity() throws Exception {
        Screen.bindDeclaredServices(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A client registered with the service; what it is sent. */
    private static List<Integer> client(service probeService) {
        List<Integer> replies = new ArrayList<>();
        // The handler runs on the main looper, so reply codes are recorded only as that looper
        // runs.
        probeService.mClients.add(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        }));
        return replies;
    }

    /** Links the service to a probe that sends nothing and returns what the next write tick sends. */
    private static byte[] sent(service probeService) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        probeService.os = out;
        probeService.is = new ByteArrayInputStream(new byte[0]);
        probeService.isConnected = true;
        probeService.wt.refreshWriteThread();
        // Arrays.copyOf keeps only the first frame and pads with zeros if fewer than 128 bytes
        // were written.
        return Arrays.copyOf(out.toByteArray(), 128);
    }

    private static byte[] reading(int input1) {
        byte[] frame = new byte[128];
        frame[0] = 1;
        frame[1] = 1;
        put(frame, 54, input1);
        return frame;
    }

    /**
     * Byte offset+i gets bits 8i to 8i+7 of the value, so the lowest byte comes first; for 1290
     * that would give 0x0A and then 0x05.
     */
    private static void put(byte[] frame, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            frame[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
