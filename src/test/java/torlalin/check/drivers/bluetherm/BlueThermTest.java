package torlalin.check.drivers.bluetherm;

import android.widget.TextView;

import host.BlueThermProbe;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import torlalin.check.R;
import torlalin.check.activities.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static torlalin.check.WaitFor.awaitWithClock;

@RunWith(RobolectricTestRunner.class)
public class BlueThermTest {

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
        assertEquals("Kern", report.Input1Name.trim());
        assertEquals(92.5, report.batteryPercentage, 1e-6);
        assertEquals("Thermistor", report.sensor1Type);
        assertEquals("BlueThermDuo", report.probeType);
        assertTrue(report.isTwoInput);
        assertFalse(report.isInput2Enabled);
        assertTrue(report.DisplayUnitsInC);
    }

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

    private static void put(byte[] frame, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            frame[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
