/*
 * Checks under Robolectric that USBProbe, built on the test application, connects to the device it
 * reports and gives the reading passed to UsbProbeStandIn.attach back as text from readProbe.
 */
package torlalin.check.drivers.usbprobe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.UsbProbeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class USBProbeTest {

    @Test
    public void readsTheProbesReportAsDegrees() {
        UsbProbeStandIn.attach(21.5);
        USBProbe probe = new USBProbe(RuntimeEnvironment.getApplication());

        assertTrue(probe.connectProbe(probe.getDevice()));
        assertEquals("21.5", probe.readProbe());
    }

    @Test
    public void rawValueIsUnsignedSixteenBitsFromMinus250Up() {
        USBProbe probe = new USBProbe(RuntimeEnvironment.getApplication());

        UsbProbeStandIn.attach(1388.375);
        probe.connectProbe(probe.getDevice());
        // 1388.375 is expected as "1388.4", so readProbe gives one decimal. The same USBProbe is
        // used for both readings, so connectProbe is called again after each attach.
        assertEquals("1388.4", probe.readProbe());

        UsbProbeStandIn.attach(-250);
        probe.connectProbe(probe.getDevice());
        assertEquals("-250.0", probe.readProbe());
    }
}
