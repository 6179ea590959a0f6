package com.welnemex.framework.node.adapter;

import com.welnemex.framework.node.DataLogSetting;
import com.welnemex.framework.node.NodeDevice;

/**
 * DataLoggingAdapter implements the base empty functionality of the DataLoggingListener
 * so that only the necessary methods need to be implemented in a derived class
 */
public class DataLoggingAdapter implements DataLogSetting.DataLoggingListener {
    /**
     * All callbacks do nothing by default, so subclasses override only the data logging events
     * they need.
     */
    @Override
    public void onAllowedStateUpdated(NodeDevice nodeDevice) {

    }

    @Override
    public void onStatusUpdated(NodeDevice nodeDevice) {

    }

    @Override
    public void onPeriodUpdated(NodeDevice nodeDevice) {

    }

    @Override
    public void onFreeSpaceTransmitted(NodeDevice nodeDevice) {

    }

    @Override
    public void onTotalEntryCountTransmitted(NodeDevice nodeDevice, int entryCount) {

    }

    @Override
    public void onOperationCompleted(NodeDevice nodeDevice, DataLogSetting.Operation operation) {

    }
}
