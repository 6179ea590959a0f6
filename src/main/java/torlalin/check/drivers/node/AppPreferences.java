/*
 * Persists one Bluetooth address in the default shared preferences and turns it back into a
 * BluetoothDevice, and from that into a NodeDevice. An empty string stands for "no device".
 * Clearing writes "" instead of removing the key, and reads default to "", so a never-set address
 * and a cleared one look the same. In both cases getBluetoothDevice and getNODE return null.
 */
package torlalin.check.drivers.node;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.NodeDevice;

public class AppPreferences {

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    
    public AppPreferences(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public void setBluetoothAddress(String bluetoothAddress) {
        mSharedPreferences.edit().putString(BluetoothDevice.EXTRA_DEVICE, bluetoothAddress).apply();
    }
    
    public void clearBluetoothAddress() {
        mSharedPreferences.edit().putString(BluetoothDevice.EXTRA_DEVICE, "").apply();
    }
    
    @Nullable
    public NodeDevice getNODE() {
        NodeDevice node = null;
        BluetoothDevice device = getBluetoothDevice();
        Log.i("AppPref", "device: " + device);
        if (device != null) {
            // A node the manager already knows for this address is reused; a new one is built from
            // the device only when the lookup returns null.
            node = AndroidNodeDevice.getManager().findFromAddress(device.getAddress());
            if (node == null) {
                node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(device);
            }
        }
        return node;
    }
    
    @Nullable
    public BluetoothDevice getBluetoothDevice() {
        @Nullable BluetoothDevice device = null;
        final String address = getBluetoothAddress();
        Log.i("AppPref", "address: " + address);
        if (!address.equals("")) {
            // getRemoteDevice throws IllegalArgumentException when the stored text is not a valid
            // upper-case, colon-separated hardware address.
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        return device;
        
    }

    public String getBluetoothAddress() {
        return mSharedPreferences.getString(BluetoothDevice.EXTRA_DEVICE, "");
    }
    
}
