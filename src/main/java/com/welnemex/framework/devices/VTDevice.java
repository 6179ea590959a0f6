/*
 * Declares the common device contract: a DataListener with a name, an address and a
 * CommunicationController, which can connect, disconnect and report its connection status.
 */
package com.welnemex.framework.devices;

import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.interfaces.DataListener;

public interface VTDevice extends DataListener {
	public String getName();
	public String getAddress();
	public CommunicationController getCommunicationController();
	public int getConnectionStatus();
	public void connect();
	public void disconnect();
	public boolean isConnected();

}
