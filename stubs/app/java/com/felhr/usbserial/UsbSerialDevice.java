package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the base class of the UsbSerial library (com.felhr.usbserial), which no registry
 * serves: only the members HIDSerialDevice uses. It holds the device's connection and runs two
 * threads once a subclass has opened the device: the working thread queues the IN request on the
 * IN endpoint, waits for it and hands each received report on to the received queue; the write
 * thread sends the data of the write queue on the OUT endpoint. HIDSerialDevice itself reads and
 * writes its reports by control transfers, so nothing here fills or empties those queues.
 */
public abstract class UsbSerialDevice
{
	protected UsbDeviceConnection connection;

	private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private final LinkedBlockingQueue<byte[]> toWrite = new LinkedBlockingQueue<byte[]>();
	private int hidEndpointLength;
	private UsbRequest requestIN;
	private UsbEndpoint outEndpoint;
	private WorkerThread workerThread;
	private WriteThread writeThread;

	public UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection)
	{
		this.connection = connection;
	}

	public abstract boolean open();
	public abstract void close();
	public abstract void setBaudRate(int baudRate);
	public abstract void setDataBits(int dataBits);
	public abstract void setStopBits(int stopBits);
	public abstract void setParity(int parity);
	public abstract void setFlowControl(int flowControl);

	protected void setHidEndpointLength(int length)
	{
		hidEndpointLength = length;
	}

	/** Hands the threads started before it the IN request and the OUT endpoint they work on. */
	protected synchronized void setThreadsParams(UsbRequest request, UsbEndpoint endpoint)
	{
		requestIN = request;
		outEndpoint = endpoint;
		notifyAll();
	}

	protected void restartWorkingThread()
	{
		killWorkingThread();
		workerThread = new WorkerThread();
		workerThread.start();
	}

	protected void restartWriteThread()
	{
		killWriteThread();
		writeThread = new WriteThread();
		writeThread.start();
	}

	protected void killWorkingThread()
	{
		if (workerThread != null)
		{
			workerThread.working = false;
			workerThread.interrupt();
			workerThread = null;
		}
	}

	protected void killWriteThread()
	{
		if (writeThread != null)
		{
			writeThread.working = false;
			writeThread.interrupt();
			writeThread = null;
		}
	}

	private synchronized void awaitThreadsParams() throws InterruptedException
	{
		while (requestIN == null)
			wait();
	}

	private class WorkerThread extends Thread
	{
		volatile boolean working = true;

		@Override
		public void run()
		{
			try
			{
				awaitThreadsParams();
			} catch (InterruptedException e)
			{
				return;
			}
			ByteBuffer buffer = ByteBuffer.allocate(hidEndpointLength);
			while (working)
			{
				buffer.clear();
				if (requestIN.queue(buffer, hidEndpointLength) && connection.requestWait() == requestIN)
				{
					byte[] data = new byte[buffer.position()];
					buffer.flip();
					buffer.get(data);
					received.offer(data);
				}
			}
		}
	}

	private class WriteThread extends Thread
	{
		volatile boolean working = true;

		@Override
		public void run()
		{
			try
			{
				awaitThreadsParams();
				while (working)
				{
					byte[] data = toWrite.take();
					connection.bulkTransfer(outEndpoint, data, data.length, 0);
				}
			} catch (InterruptedException e)
			{
				// killed
			}
		}
	}
}
