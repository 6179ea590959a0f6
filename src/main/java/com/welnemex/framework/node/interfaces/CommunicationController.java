/*
 * Connects to and disconnects from an address, and sends text or byte ranges.
 */
package com.welnemex.framework.node.interfaces;

public interface CommunicationController {
    void connect(String address);

    void disconnect(String address);

    boolean sendString(String data);

    boolean sendBytes(byte[] data, int offset, int length);
}
