/*
 * Creates and finds Bluetooth nodes through one shared NodeManager.
 * getOrCreateNodeFromBluetoothDevice returns the node already listed for the device's address, or
 * makes and lists a new one, and each node gets its own BluetoothService. Connect, disconnect and
 * sends are forwarded to that service along with the node's address.
 */
package com.welnemex.framework.node;

import android.bluetooth.BluetoothDevice;

import com.welnemex.framework.android.bluetooth.BluetoothService;
import com.welnemex.framework.manager.NodeManager;

/**
 * A node reached over Bluetooth. One instance per Bluetooth address, kept by the manager.
 */
public class AndroidNodeDevice extends NodeDevice {

    private static final NodeManager MANAGER = new NodeManager();

    public static NodeManager getManager() {
        return MANAGER;
    }

    /**
     * The method is synchronized, so two concurrent calls here for the same address cannot both
     * miss the lookup and add two nodes.
     */
    public static synchronized NodeDevice getOrCreateNodeFromBluetoothDevice(BluetoothDevice device) {
        NodeDevice node = MANAGER.findFromAddress(device.getAddress());
        if (node == null) {
            node = new AndroidNodeDevice(device);
            MANAGER.add(node);
        }
        return node;
    }

    private AndroidNodeDevice(BluetoothDevice device) {
        // BluetoothService looks the node up again by this address when it connects, so the node
        // must be in the manager before connect is called.
        super(new BluetoothService(), device.getAddress());
        setName(device.getName());
    }

    @Override
    public boolean sendBytes(byte[] data, int offset, int length) {
        return communicationController.sendBytes(data, offset, length);
    }

    @Override
    public void connect() {
        communicationController.connect(getAddress());
    }

    @Override
    public void disconnect() {
        communicationController.disconnect(getAddress());
    }
}
