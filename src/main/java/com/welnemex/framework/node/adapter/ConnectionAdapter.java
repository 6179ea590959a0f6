package com.welnemex.framework.node.adapter;

import com.welnemex.framework.node.NodeDevice;

/**
 * ConnectionAdapter implements the base empty functionality of the ConnectionListener
 * so that only the necessary methods need to be implemented in a derived class
 */
public class ConnectionAdapter implements NodeDevice.ConnectionListener {
    /**
     * Every callback is an empty no-op, so a subclass overrides only the connection events it
     * handles.
     */
    @Override
    public void onConnecting(NodeDevice node) {
    }

    @Override
    public void onConnected(NodeDevice node) {
    }

    @Override
    public void onDisconnect(NodeDevice node) {
    }

    @Override
    public void onConnectionFailed(NodeDevice node, Exception e) {
    }

    @Override
    public void onNodeDiscovered(NodeDevice discoveredNode) {

    }

    @Override
    public void nodeDeviceFailedToInit(NodeDevice nodeDevice) {

    }

    @Override
    public void onInitializationUpdate(String initializationStep) {

    }

    @Override
    public void onPairingFailure(NodeDevice node) {

    }

    @Override
    public void onCommunicationInitCompleted(NodeDevice node) {

    }
}
