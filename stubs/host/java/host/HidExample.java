package host;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.HIDSerialDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The README's HIDSerialDevice example, a caller's part: open the USB temperature probe (the USB
 * probe stand-in, reading the °C given by the system property hid.celsius), ask it for a reading
 * with an output report, read the input report back, close, and print the temperature from bytes
 * 30-31. Runs under Robolectric: tools/hid-example.sh 4.5.
 */
@RunWith(RobolectricTestRunner.class)
public class HidExample {

    public static void main(String[] args) {
        Start.run(HidExample.class);
    }

    @Test
    public void run() {
        UsbProbeStandIn probe = UsbProbeStandIn.attach(Double.parseDouble(System.getProperty("hid.celsius")));
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        HIDSerialDevice hid = new HIDSerialDevice(probe.device, manager.openDevice(probe.device));

        if (!hid.open()) {
            throw new AssertionError("open failed");
        }
        if (!hid.setReport(new byte[] {1, 1, (byte) 0xFF, (byte) 0xFF})) {
            throw new AssertionError("setReport failed");
        }
        byte[] report = hid.getReport(64);
        hid.close();
        if (report == null) {
            throw new AssertionError("no report");
        }

        // A little-endian uint16 in bytes 30-31; raw / 40 - 250 is the temperature in °C.
        int raw = (report[31] & 0xFF) << 8 | report[30] & 0xFF;
        System.out.println(String.format(Locale.ROOT, "temperature %.1f C", raw / 40.0 - 250.0));
    }
}
