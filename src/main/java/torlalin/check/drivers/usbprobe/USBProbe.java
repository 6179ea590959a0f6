/*
 * Reads one temperature from a USB probe. getDevice must run first, because it obtains the
 * UsbManager that connectProbe uses to open the device. connectProbe then claims interface 0 and
 * keeps the connection, interface and endpoint in fields that readProbe and closeConnection share.
 * Each readProbe sends a fixed 64-byte request over the control pipe and reads a 64-byte reply
 * from the stored endpoint. It returns the converted value as text, or "-".
 */
package torlalin.check.drivers.usbprobe;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class USBProbe {

    private static final String TAG = "USBProbe";
    Context context;
    UsbDeviceConnection connection;
    UsbEndpoint endpoint;
    UsbInterface intf;
    private UsbManager usbManager;

    public USBProbe(Context ctx) {
        context = ctx;
    }

    public String readProbe() {
        String status = "-";

        // The request block has four leading bytes followed by zero padding up to 64 bytes.
        byte[] data = new byte[64];

        data[0] = (byte) 0x01;
        data[1] = (byte) 0x01;
        data[2] = (byte) 0xFF;
        data[3] = (byte) 0xFF;

        for (int i = 4; i < data.length; i++) {
            data[i] = (byte) 0x00;
        }

        if (connection != null) {
            // Request type 0x21 is a class-specific, host-to-device request addressed to an
            // interface. The return value of this 20 ms transfer is not checked, so only the read
            // below decides the result.
            connection.controlTransfer(0x21, 0x09, 0x0200, 0, data, 64, 20);
            data = new byte[64];
            int ret = connection.bulkTransfer(endpoint, data, data.length, 800);

            if (ret != -1) {
                // Bytes 30 and 31 hold an unsigned 16-bit little-endian reading; the masks stop
                // Java's signed bytes from sign-extending. Example: byte 30 = 0x10 and byte 31 =
                // 0x27 give x = 10000, and 10000 / 40 - 250 = 0.0. Likewise x = 11000 gives 25.0.
                int high = (int) data[31] & 0xFF;
                int low = (int) data[30] & 0xFF;
                int x = (high << 8) | low;

                double y = (x / 40.0) - 250.0;
                // The default locale does the formatting, so the decimal separator may come out as
                // a comma.
                status = String.format("%.1f", y);

            }
            else {
                status = "-";
            }
        }
        return status;
    }

    /**
     * The interface is released before the connection is closed. The field is left set, so a
     * later readProbe still sees a non-null connection, whose transfers then fail.
     */
    public void closeConnection() {
        if (connection != null) {
            connection.releaseInterface(intf);
            connection.close();
        }
    }

    /**
     * Always uses interface 0 and its endpoint 0; the result is true only when openDevice returns
     * a connection and the interface is claimed on it.
     */
    public Boolean connectProbe(UsbDevice device) {
        Boolean status = false;
        if (device.getInterfaceCount() > 0) {
            intf = device.getInterface(0);
            endpoint = intf.getEndpoint(0);
            // A connection left from an earlier call is released and closed before the device is
            // opened again.
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
            try {
                // usbManager is set only by getDevice; without that call this line throws, and the
                // catch turns the failure into false.
                connection = usbManager.openDevice(device);
                if (connection != null) {
                    status = connection.claimInterface(intf, true);
                }
            } catch (Exception e) {
                status = false;
            }
        }
        else {
            Log.i(TAG, "cannot connect probe");
        }
        return status;
    }

    public UsbDevice getDevice() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // Walks every attached device and returns the last one the map yields, or null when
        // nothing is attached. HashMap values have no defined order, so with several devices
        // attached, which one comes back is not fixed.
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device = null;
        while (deviceIterator.hasNext()) {
            UsbInterface mUsbInterface = null;

            device = deviceIterator.next();
            int interfaceCount = device.getInterfaceCount();
            for (int index = 0; index < interfaceCount; index++) {
                mUsbInterface = device.getInterface(index);
                int count = mUsbInterface.getEndpointCount();
                for (int epi = 0; epi < count; epi++) {
                    mUsbInterface.getEndpoint(epi);
                }
            }
        }
        if (device == null) {
            device = null;
        }
        return device;
    }
}
