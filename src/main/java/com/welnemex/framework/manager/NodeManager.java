/*
 * Specializes DeviceManager for NodeDevice, adding lookups by connection handle and by channel.
 * findFromConnectionHandle matches both handle and controller with equals and returns the first
 * hit or null. findAllConnected compares controllers by reference instead.
 */
package com.welnemex.framework.manager;

import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.util.ArrayList;
import java.util.List;

public class NodeManager  extends DeviceManager<NodeDevice> {

	public NodeDevice findFromConnectionHandle(
			CommunicationController channel, Integer connHandle) {
		NodeDevice device = null;
		for (NodeDevice node: this.deviceSet()) {
			if (node.getConnectionHandle().equals(connHandle) &&
					node.getCommunicationController().equals(channel)) {
				device = node;
				break;
			}
		}
		return device;
	}
	
	public List<NodeDevice> findAllConnected(CommunicationController channel) {
		List<NodeDevice> connectedDevices = this.findByConnectionStatus(true);
		List<NodeDevice> connectedByChannel = new ArrayList<NodeDevice>();
		for (NodeDevice node : connectedDevices) {
			// Compared with ==, so an equal but distinct controller object does not match here,
			// unlike in findFromChannel.
			if(node.getCommunicationController()==channel)
				connectedByChannel.add(node);
		}
		return connectedByChannel;
	}
	
}
