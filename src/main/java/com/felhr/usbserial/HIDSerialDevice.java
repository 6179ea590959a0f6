/*
 * Drives a USB HID device as a serial port: open claims an interface, finds its interrupt
 * endpoints and passes an IN request and the OUT endpoint to the inherited read and write threads,
 * and close stops the threads and releases the interface. getReport and setReport exchange HID
 * reports by control transfer instead.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

public class HIDSerialDevice extends UsbSerialDevice
{
	private static final String CLASS_ID = HIDSerialDevice.class.getSimpleName();
	private static final int SET_REPORT = 9;
	private static final int GET_REPORT = 1;
	/**
	 * These are HID class requests addressed to an interface, while 9 and 1 are the HID SET_REPORT
	 * and GET_REPORT request codes.
	 */
	private static final int REQTYPE_HOST_TO_DEVICE = 0x21;
	private static final int REQTYPE_DEVICE_TO_HOST = 0xA1;
	
	private UsbInterface mInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private UsbRequest requestIN;

	/* Public Methods */
	public HIDSerialDevice(UsbDevice device, UsbDeviceConnection connection)
	{
		this(device, connection, -1);
	}

	public HIDSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface)
	{
		super(device, connection);
		// A negative index, as the two-argument constructor passes, selects interface 0.
		mInterface = device.getInterface(iface < 0 ? 0 : iface);
	}

	@Override
	public boolean open()
	{
		boolean ret = true;
		// Force is true, so a kernel driver bound to the interface is detached.
		if (connection.claimInterface(mInterface, true))
		{
			Log.i(CLASS_ID, "Interface succesfully claimed");
		} else
		{
			Log.i(CLASS_ID, "Interface could not be claimed");
			return false;
		}

		int numberEndpoints = mInterface.getEndpointCount();
		// If several interrupt endpoints share a direction, the last one found is kept.
		for (int e = 0; e <= numberEndpoints - 1; e++)
		{
			UsbEndpoint endpoint = mInterface.getEndpoint(e);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
					&& endpoint.getDirection() == UsbConstants.USB_DIR_IN)
				inEndpoint = endpoint;
			else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
					&& endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
				outEndpoint = endpoint;
		}

		// Opening fails without an interrupt IN endpoint; a missing OUT endpoint alone leaves
		// outEndpoint null and open continues.
		if ((inEndpoint == null) | ((outEndpoint == null) & (inEndpoint == null)))
			return false;
		else
		{
			setHidEndpointLength(inEndpoint.getMaxPacketSize());
			requestIN = new UsbRequest();
			requestIN.initialize(connection, inEndpoint);
		}

		restartWorkingThread();
		restartWriteThread();

		setThreadsParams(requestIN, outEndpoint);

		return ret;
	}

	@Override
	public void close()
	{
		killWorkingThread();
		killWriteThread();

		connection.releaseInterface(mInterface);
	}

	@Override
	public void setBaudRate(int baudRate)
	{
		// we dont have baudrate on HID
	}

	@Override
	public void setDataBits(int dataBits)
	{

	}

	@Override
	public void setStopBits(int stopBits)
	{

	}

	@Override
	public void setParity(int parity)
	{

	}

	@Override
	public void setFlowControl(int flowControl)
	{

	}

	public byte[] getReport(int lengthReport)
	{
		byte[] buffer = new byte[lengthReport];
		// wValue 1 << 8 is 0x0100, selecting the Input report type with report ID 0 on the
		// claimed interface. A timeout of 0 waits indefinitely. The result is null on a failed
		// transfer.
		int response = connection.controlTransfer(REQTYPE_DEVICE_TO_HOST,
				GET_REPORT, (1 << 8), mInterface.getId(), buffer,
				lengthReport, 0);
		// A short read still returns the full lengthReport-sized buffer, with unread bytes left
		// zero.
		if (response < 0)
			buffer = null;
		return buffer;
	}

	public boolean setReport(byte[] data)
	{
		// USB_DIR_OUT is 0, so wValue is 2 << 8 = 0x0200, the Output report type with report ID 0;
		// any non-negative byte count yields true.
		int response = connection.controlTransfer(REQTYPE_HOST_TO_DEVICE,
				SET_REPORT, (UsbConstants.USB_DIR_OUT + (2 << 8)), mInterface.getId(), data,
				data.length, 0);
		return response < 0 ? false : true;
	}
}
