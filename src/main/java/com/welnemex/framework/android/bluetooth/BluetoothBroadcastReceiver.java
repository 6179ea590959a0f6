/*
 * Single broadcast receiver for Bluetooth discovery and bonding events. Discovery start and finish
 * go to optional listeners, found devices are wrapped as NodeDevice objects and dispatched through
 * DefaultNotifier, and bond-state changes drive a pairing retry. It receives only the actions in
 * the IntentFilter it is registered with.
 */
package com.welnemex.framework.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welnemex.APIVersion;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.NodeDevice;

public class BluetoothBroadcastReceiver extends BroadcastReceiver
{
    /**
     * One shared instance, so the object registered with the context is the same one later
     * unregistered.
     */
    private static final BluetoothBroadcastReceiver INSTANCE = new BluetoothBroadcastReceiver();

    /**
     * Each slot holds one listener: setting a new one replaces the old, and null disables the
     * callback.
     */
    private DiscoveryCompletedListener              onDiscoveryFinishedListener;
    private DiscoveryStartedListener                onDiscoveryStartedListener;

    /**
     * Counts failed bonding attempts, with one counter shared by all devices.
     */
    private int                                     pairingAttempts = 0;

    public interface DiscoveryCompletedListener
    {
        void onDiscoveryCompleted();
    }

    public interface DiscoveryStartedListener
    {
        void onDiscoveryStarted();
    }

    public static final BluetoothBroadcastReceiver instance()
    {
        return INSTANCE;
    }

    private BluetoothBroadcastReceiver()
    {
    }

    public void setOnDiscoveryCompletedListener(DiscoveryCompletedListener listener)
    {
        onDiscoveryFinishedListener = listener;
    }

    public void setOnDiscoveryStartedListener(DiscoveryStartedListener listener)
    {
        onDiscoveryStartedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
            if (onDiscoveryFinishedListener != null)
                onDiscoveryFinishedListener.onDiscoveryCompleted();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
        {
            if (onDiscoveryStartedListener != null)
                onDiscoveryStartedListener.onDiscoveryStarted();
        } else if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            NodeDevice node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(device);
            DefaultNotifier.instance().dispatchOnDiscovery(node);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing extra reads as -1, which matches no bond state below, so only the node
            // lookup happens.
            int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int previousBondedState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            Log.d(APIVersion.LOGGING_TAG, "ACTION_BOND_STATE_CHANGE prev=" + previousBondedState + " new=" + newBondState);

            NodeDevice node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(device);
            // A change from bonding back to none marks a failed pairing attempt.
            if (newBondState == BluetoothDevice.BOND_NONE && previousBondedState == BluetoothDevice.BOND_BONDING)
            {
                // On the first failure the counter goes from 0 to 1, which is not above 1, so
                // node.connect() is called again. A second failure raises it to 2, resets it to 0
                // and reports the failure, so pairing is retried once.
                if (++pairingAttempts > 1)
                {
                    pairingAttempts = 0;
                    DefaultNotifier.instance().dispatchPairingFailure(node);
                } else
                {
                    Log.d(APIVersion.LOGGING_TAG, "Attempting Pairing Retry");
                    node.connect();
                }
            } else if (newBondState == BluetoothDevice.BOND_BONDING)
            {
                Log.d(APIVersion.LOGGING_TAG, "Bonding with " + device.getName());
            } else if (newBondState == BluetoothDevice.BOND_BONDED)
            {
                Log.d(APIVersion.LOGGING_TAG, "Bond Successful with " + device.getName());
                // A completed bond leads straight to a connection attempt on the node.
                node.connect();
            }
        }
    }
}
