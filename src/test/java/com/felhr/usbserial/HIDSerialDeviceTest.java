/*
 * Robolectric tests that open a HIDSerialDevice on a USB device attached through UsbProbeStandIn.
 * They write a report with setReport and read the answer back with getReport. One test uses the
 * default interface, the other an interface passed to the constructor.
 */
package com.felhr.usbserial;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.UsbProbeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HIDSerialDeviceTest {

    @Test
    public void opensWritesAReportAndReadsTheAnswerBack() {
        UsbProbeStandIn probe = UsbProbeStandIn.attach(50.0);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        HIDSerialDevice hid = new HIDSerialDevice(probe.device, manager.openDevice(probe.device));

        assertTrue(hid.open());
        // Reading before any report has been written gives null.
        assertNull(hid.getReport(64));
        assertTrue(hid.setReport(new byte[] {1, 1, (byte) 0xFF, (byte) 0xFF}));
        byte[] report = hid.getReport(64);
        hid.close();

        assertEquals((byte) 0xFF, report[3]);
        // Bytes 30 and 31 are read as an unsigned 16-bit little-endian value. Byte 31 is the high
        // byte, and the 0xFF masks stop negative bytes from sign-extending.
        assertEquals(12000, (report[31] & 0xFF) << 8 | report[30] & 0xFF);
    }

    @Test
    public void exchangesReportsWithTheInterfaceItWasGiven() {
        UsbProbeStandIn probe = UsbProbeStandIn.attach(4.5, 1);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The third argument selects the interface to use; the probe was attached with the same
        // value, 1.
        HIDSerialDevice hid = new HIDSerialDevice(probe.device, manager.openDevice(probe.device), 1);

        assertTrue(hid.open());
        assertTrue(hid.setReport(new byte[] {1, 1, (byte) 0xFF, (byte) 0xFF}));
        byte[] report = hid.getReport(64);
        hid.close();

        assertEquals(10180, (report[31] & 0xFF) << 8 | report[30] & 0xFF);
    }
}
