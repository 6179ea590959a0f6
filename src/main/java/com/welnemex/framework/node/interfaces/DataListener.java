/*
 * Receives incoming data either one byte at a time or as whole arrays.
 */
package com.welnemex.framework.node.interfaces;

import java.util.EventListener;

public interface DataListener extends EventListener {
    void processByte(byte data);

    void processBytes(byte[] data);
}
