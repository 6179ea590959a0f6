package host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB temperature probe and for the system's USB service, not app code. The probe
 * is a HID device (interface 0: an interrupt IN endpoint, then an interrupt OUT endpoint) holding a
 * reading in °C; attached with a later HID interface, it is a composite device whose interfaces
 * before that one are vendor-specific and unused, and its HID class requests go to that interface
 * only. An output report (SET_REPORT, or a write on the OUT endpoint) asks it for a
 * reading: it answers with an input report that echoes the request and carries the reading as
 * raw = (°C + 250) * 40, a little-endian uint16 in bytes 30-31. That report comes back on the IN
 * endpoint (bulkTransfer, one polling interval later) or by GET_REPORT; before any request there
 * is none (-1). Robolectric's UsbManager lists the device; the application's UsbManager opens it
 * to a connection that this probe answers (Robolectric's own never fills a read buffer), and the
 * USB service grants permission when asked, sending the app's PendingIntent as Android does.
 * The start's command "usb C" attaches a probe reading C °C and sends the attach intent to the
 * activity the manifest routes it to.
 */
public class UsbProbeStandIn {

    private static final int SET_REPORT = 0x09;
    private static final int GET_REPORT = 0x01;
    private static final int REPORT_LENGTH = 64;

    public final UsbDevice device;
    private final double celsius;
    private final int hidInterface;
    private byte[] report;

    private UsbProbeStandIn(double celsius, int hidInterface) {
        this.celsius = celsius;
        this.hidInterface = hidInterface;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_LENGTH, 10);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_LENGTH, 10);
        Parcelable[] interfaces = new Parcelable[hidInterface + 1];
        for (int i = 0; i < hidInterface; i++) {
            interfaces[i] = new UsbInterface(i, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            ((UsbInterface) interfaces[i]).setEndpoints(new Parcelable[0]);
        }
        UsbInterface hid = new UsbInterface(hidInterface, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {in, out});
        interfaces[hidInterface] = hid;
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0001, 0, 0, 0, "Stand-in",
                "USB temperature probe", "1.00", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    /** Adds the command "usb C" to the start. */
    public static void install() {
        Screen.DEVICE_COMMANDS.put("usb", (screen, argument) -> attach(Double.parseDouble(argument)).plugIn());
    }

    /** Attaches a probe reading celsius °C: UsbManager lists it, with no permission granted yet. */
    public static UsbProbeStandIn attach(double celsius) {
        return attach(celsius, 0);
    }

    /** As attach(celsius), with the HID interface at that number. */
    public static UsbProbeStandIn attach(double celsius, int hidInterface) {
        Application app = RuntimeEnvironment.getApplication();
        UsbProbeStandIn probe = new UsbProbeStandIn(celsius, hidInterface);
        IUsbManager service = ReflectionHelpers.createDelegatingProxy(IUsbManager.class, new PermissionService());
        ShadowServiceManager.addBinderService(Context.USB_SERVICE, IUsbManager.class, service);
        UsbManager manager = probe.new Manager(app, service);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.USB_SERVICE, manager);
        shadowOf(manager).addOrUpdateUsbDevice(probe.device, false);
        return probe;
    }

    /** The system's attach intent, to the activity whose intent filter takes it. */
    private void plugIn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            app.startActivity(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        }
    }

    private synchronized void request(byte[] data, int length) {
        report = Arrays.copyOf(Arrays.copyOf(data, length), REPORT_LENGTH);
        int raw = (int) Math.round((celsius + 250) * 40);
        report[30] = (byte) raw;
        report[31] = (byte) (raw >> 8);
    }

    private synchronized int reply(byte[] buffer, int length) {
        if (report == null) {
            return -1;
        }
        int n = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, 0, n);
        return n;
    }

    /** The USB service's permission request: granted, and the answer sent as Android sends it. */
    public static class PermissionService {
        public void requestDevicePermission(UsbDevice device, String packageName, PendingIntent pi) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
            pi.send(app, 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    private class Manager extends UsbManager {
        Manager(Context context, IUsbManager service) {
            super(context, service);
        }

        @Override
        public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
            return new Connection();
        }
    }

    private class Connection extends UsbDeviceConnection {
        Connection() {
            super(device);
        }

        @Override
        public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (index != hidInterface) {
                return -1;
            }
            if (requestType == 0x21 && request == SET_REPORT) {
                request(buffer, length);
                return length;
            }
            if (requestType == 0xA1 && request == GET_REPORT) {
                return reply(buffer, length);
            }
            return -1;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                request(buffer, length);
                return length;
            }
            try {
                Thread.sleep(endpoint.getInterval());
            } catch (InterruptedException e) {
                return -1;
            }
            return reply(buffer, length);
        }
    }
}
