/*
 * Static entry point that binds the app to the chroma service and registers the Bluetooth
 * broadcast receiver. initialize must run first because it stores the application context; until
 * then bindServiceAndReceiver, unbindServiceAndReceiver and getChromaServiceClient throw a
 * RuntimeException. ChromaServiceClient is the single ServiceConnection: callers send requests
 * through it, and it queues them until the bound service connects.
 */
package com.welnemex.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.welnemex.framework.android.bluetooth.BluetoothBroadcastReceiver;
import com.welnemex.framework.chroma.service.ChromaService;
import com.welnemex.framework.chroma.service.InternalChromaResponseHandler;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;

import java.util.ArrayList;
import java.util.List;

public class NodeApplication
{
    /**
     * Holds the application context rather than the caller's, so the binding and receiver outlive
     * any single Activity; null means not initialized.
     */
    private static Context                          APP_CONTEXT;
    /**
     * The same object goes to bindService and unbindService, which must match for the unbind to
     * succeed.
     */
    private static final ChromaServiceClient        mServiceClient  = new ChromaServiceClient();

    public static class ChromaServiceClient implements ServiceConnection
    {
        private Messenger mChromaService;
        /**
         * Holds messages waiting for a connection, guarded by this client's monitor.
         */
        private final List<Message> mPending = new ArrayList<>();

        private ChromaServiceClient()
        {
        }

        public void lookupVendor(String vendorCode)
        {
            Message m = Message.obtain(null, 253);
            m.getData().putString("com.welnemex.chroma.bundle.vendorcode", vendorCode);
            // Each request gets its own reply Messenger around a new
            // InternalChromaResponseHandler.
            m.replyTo = new Messenger(new InternalChromaResponseHandler());
            sendMessage(m);

        }

        public void registerNotifications(String lookupToken, String subject, ChromaModuleInfo info, ColorSet colorSet)
        {
            Message m = Message.obtain(null, 252);
            m.getData().putParcelable(ChromaModuleInfo.class.getName(), info);
            m.getData().putParcelable(ColorSet.class.getName(), colorSet);
            // A null token or subject leaves its key out of the bundle entirely.
            if (lookupToken != null)
            {
                m.getData().putString("Email", lookupToken);
            }
            if (subject != null)
                m.getData().putString("Subject", subject);
            m.replyTo = new Messenger(new InternalChromaResponseHandler());
            sendMessage(m);
        }

        public void registerNotifications(String lookupToken, ChromaModuleInfo info, ColorSet colorSet)
        {
            registerNotifications(lookupToken, null, info, colorSet);
        }

        /**
         * The messenger is null until onServiceConnected runs and again after disconnect; a message
         * sent meanwhile waits and goes out once the service is connected. A RemoteException is
         * only logged, and the message is dropped.
         */
        private synchronized void sendMessage(Message m)
        {
            if (mChromaService == null)
            {
                mPending.add(m);
                return;
            }
            try
            {
                mChromaService.send(m);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        public Messenger getChromaServiceMessenger()
        {
            return mChromaService;
        }

        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder service)
        {
            mChromaService = new Messenger(service);
            // The messenger was set just above, so each nested sendMessage sends instead of
            // appending to mPending, and the list is not changed while it is iterated; the monitor
            // is reentrant, so the nested synchronized call does not block.
            for (Message m : mPending)
                sendMessage(m);
            mPending.clear();
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name)
        {
            // Later messages queue again until the next onServiceConnected.
            mChromaService = null;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * call needs a prior bindServiceAndReceiver.
     */
    public static void unbindServiceAndReceiver()
    {
        enforceInitialization();
        APP_CONTEXT.unregisterReceiver(BluetoothBroadcastReceiver.instance());
        APP_CONTEXT.unbindService(mServiceClient);
    }

    public static void bindServiceAndReceiver()
    {
        enforceInitialization();
        // The package-restricted action intent is tried first, then the explicit ChromaService
        // class; the exception is thrown only when both bindService calls return false.
        if (!findAlternativeChromaServiceInstallation(APP_CONTEXT))
            if (!useLocalChromaServiceInstallaction(APP_CONTEXT))
                throw new RuntimeException("Unable to bind to chroma service....Did you forget to put the <service> tag in the manifest?");

        BluetoothBroadcastReceiver btReceiver = BluetoothBroadcastReceiver.instance();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Only these four actions reach the receiver.
        APP_CONTEXT.registerReceiver(btReceiver, filter);
    }

    public static void initialize(Context applicationContext)
    {
        // This must be set before binding, since bindServiceAndReceiver checks it and binds
        // through it.
        APP_CONTEXT = applicationContext.getApplicationContext();
        bindServiceAndReceiver();
    }

    private static boolean findAlternativeChromaServiceInstallation(Context context)
    {
        // setAction below replaces the action given here, so the intent carries only the
        // StartChromaService action, limited to this app's package.
        Intent bindIntent = new Intent("com.welnemex.framework.chroma.service.ChromaService");
        bindIntent.setAction("com.welnemex.chroma.action.StartChromaService");
        bindIntent.setPackage(context.getPackageName());
        // A true result only means the system found a matching service; the connection arrives
        // later through onServiceConnected.
        return APP_CONTEXT.bindService(bindIntent, mServiceClient, android.content.Context.BIND_AUTO_CREATE);
    }

    private static boolean useLocalChromaServiceInstallaction(Context context)
    {
        Intent intent = new Intent(context, ChromaService.class);
        intent.setAction("com.welnemex.chroma.action.StartChromaService");
        return APP_CONTEXT.bindService(intent, mServiceClient, android.content.Context.BIND_AUTO_CREATE);
    }

    public static final boolean isInitialized()
    {
        return APP_CONTEXT != null;
    }

    private static final void enforceInitialization()
    {
        if (!isInitialized())
            throw new RuntimeException("Framework not Initialized");
    }

    public static final ChromaServiceClient getChromaServiceClient()
    {
        enforceInitialization();
        return mServiceClient;
    }
}
