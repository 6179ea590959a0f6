package com.welnemex.framework.node.adapter;

import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.enums.NodeEnums;

/**
 * StatusAdapter implements the base empty functionality of the StatusListener
 * so that only the necessary methods need to be implemented in a derived class
 */
public class StatusAdapter implements NodeDevice.StatusListener {
    /**
     * Every listener method is empty, so overriding only some still compiles and the rest stay
     * silent.
     */
    @Override
    public void onSerialsReceived(NodeDevice node, NodeEnums.ModuleLocation location) {
    }

    @Override
    public void onModulesUpdate(NodeDevice device) {
    }

    @Override
    public void onSubModulesUpdate(NodeDevice device) {
    }

    @Override
    public void onQuietModeUpdated(NodeDevice node) {
    }

    @Override
    public void onFirmwareVersionReceived(NodeDevice node) {
    }

    @Override
    public void onBatteryLevelUpdate(NodeDevice node) {
    }

    @Override
    public void onModuleVersionsUpdated(NodeDevice nodeDevice) {

    }

    @Override
    public void onModelReceived(NodeDevice nodeDevice) {

    }

    @Override
    public void onFirmwareUpdateRequired(NodeDevice node) {

    }
}
