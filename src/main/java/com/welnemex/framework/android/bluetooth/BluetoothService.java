/*
 * Each instance runs one RFCOMM link. connect marks the link as connecting, then a named
 * background thread opens the socket, publishes the output stream and the socket, and stays in
 * read until the stream ends or fails. Each block read is copied and handed to the node's parser.
 * When the loop ends, the same thread closes the socket, resets the node and reports the
 * disconnect. mState, mSocket and mOutputStream are volatile because the connect thread writes
 * them while the caller's threads read them.
 */
package com.welnemex.framework.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.welnemex.APIVersion;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth SPP (RFCOMM) link to one node: connects in the background, hands what the node
 * sends to NodeDevice.processBytes, keeps the link state and fires the connection events.
 */
public class BluetoothService implements CommunicationController {
    /**
     * The socket is found through the service record for this UUID, which is the standard Serial
     * Port Profile identifier.
     */
    static final UUID UUID_RFCOMM_GENERIC = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These are the values of mState and are also passed to node.setConnectionStatus. The link
     * goes NONE, then CONNECTING, then CONNECTED, and returns to NONE on a failed connect or when
     * the read loop ends.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * While a node streams, the read loop takes the bytes in large blocks so a burst of packets
     * reaches the parser in one call.
     */
    private static volatile boolean streamingFix = false;

    private volatile int mState = STATE_NONE;
    private volatile BluetoothSocket mSocket;
    private volatile OutputStream mOutputStream;

    /**
     * A change takes effect only after the read loop finishes its next block, when it sees that
     * the buffer size no longer matches the flag and swaps the buffer.
     */
    public static void enableStreamingFixCommand(boolean enable) {
        streamingFix = enable;
    }

    @Override
    public synchronized void connect(String address) {
        // A call made while the link is connecting or connected is ignored, so only one connect
        // thread runs per service.
        if (mState != STATE_NONE) {
            return;
        }
        final NodeDevice node = AndroidNodeDevice.getManager().findFromAddress(address);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mState = STATE_CONNECTING;
        node.setConnectionStatus(STATE_CONNECTING);
        DefaultNotifier.instance().dispatchOnConnecting(node);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket;
                try {
                    // Discovery is cancelled first because an active scan slows down the
                    // connection.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(UUID_RFCOMM_GENERIC);
                    socket.connect();
                    // Once mOutputStream is set, sendBytes can write, even though the state is not
                    // yet CONNECTED.
                    mOutputStream = socket.getOutputStream();
                    mSocket = socket;
                } catch (IOException e) {
                    Log.w(APIVersion.LOGGING_TAG, "Connect to " + device.getAddress() + " failed", e);
                    mState = STATE_NONE;
                    node.setConnectionStatus(STATE_NONE);
                    DefaultNotifier.instance().dispatchOnConnectFailed(node, e);
                    return;
                }
                // The state and events change only after the socket is open, so listeners of
                // onConnected can send right away.
                mState = STATE_CONNECTED;
                node.isConnected(true);
                DefaultNotifier.instance().dispatchOnConnected(node);
                // The connect thread itself becomes the reader and returns only after the
                // disconnect has been reported.
                read(socket, node);
            }
        }, "BluetoothService " + address).start();
    }

    private void read(BluetoothSocket socket, NodeDevice node) {
        try {
            InputStream in = socket.getInputStream();
            int count;
            // The buffer is 64 bytes normally and 1024 while streamingFix is on.
            byte[] buffer = new byte[streamingFix ? 1024 : 64];
            // A return of -1 (end of stream) ends the loop, and a closed socket ends it through an
            // IOException.
            while ((count = in.read(buffer)) > 0) {
                // The copy is exactly count bytes long and is a separate array, so reusing the
                // buffer on the next read cannot change what the parser got.
                node.processBytes(Arrays.copyOf(buffer, count));
                // Reallocates the buffer when the flag and the current size disagree, for example
                // when the flag was turned on while the buffer is 64 bytes.
                if (streamingFix != (buffer.length == 1024)) {
                    buffer = new byte[streamingFix ? 1024 : 64];
                }
            }
        } catch (IOException e) {
            Log.d(APIVersion.LOGGING_TAG, "Link to " + node.getAddress() + " ended", e);
        }
        // Runs after both a clean end and an error. The node is marked disconnected and reset
        // before listeners are told.
        close();
        mState = STATE_NONE;
        node.isConnected(false);
        node.setConnectionStatus(STATE_NONE);
        node.reset(true);
        DefaultNotifier.instance().dispatchOnDisconnect(node);
    }

    /**
     * The fields are set to null before the close, so sendBytes stops finding a stream at once. A
     * second call finds mSocket null and closes nothing.
     */
    private void close() {
        BluetoothSocket socket = mSocket;
        mSocket = null;
        mOutputStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(APIVersion.LOGGING_TAG, "Closing the socket failed", e);
            }
        }
    }

    @Override
    public void disconnect(String address) {
        // The read loop ends when the socket closes and reports the disconnect.
        close();
    }

    @Override
    public boolean sendString(String data) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] ascii = data.getBytes();
        return sendBytes(ascii, 0, ascii.length);
    }

    @Override
    public synchronized boolean sendBytes(byte[] data, int offset, int length) {
        // The stream is read once into a local variable, so a close between the null check and the
        // write cannot make it null. A write on a closed stream then comes back as an IOException
        // and false.
        OutputStream out = mOutputStream;
        if (out == null) {
            return false;
        }
        try {
            out.write(data, offset, length);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.w(APIVersion.LOGGING_TAG, "Send failed", e);
            return false;
        }
    }
}
