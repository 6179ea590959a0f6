package host.node;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.welnemex.application.NodeApplication;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.ThermaSensor;
import com.welnemex.framework.node.adapter.ConnectionAdapter;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.SensorReading;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.Screen;
import torlalin.check.drivers.node.AppPreferences;

/**
 * The README's Node SDK example, a caller's part: initialise the framework, find the node (the
 * Node stand-in) by discovery, connect, read its battery, firmware and one Therma reading,
 * disconnect. Runs under Robolectric: tools/node-example.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(NodeExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private volatile boolean done;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NodeWebStandIn web = new NodeWebStandIn("1.14");
        NodeStandIn.install(false).set("therma 23.5");
        Screen.bindDeclaredServices(app);

        NodeApplication.initialize(app);
        DefaultNotifier.instance().addConnectionListener(new ConnectionAdapter() {
            @Override
            public void onNodeDiscovered(NodeDevice node) {
                System.out.println("found " + node.getName() + " " + node.getAddress());
                new AppPreferences(app).setBluetoothAddress(node.getAddress());
                node.connect();
            }

            @Override
            public void onConnected(NodeDevice node) {
                System.out.println("connected to " + node.getName());
                node.initSensors();
            }

            @Override
            public void onCommunicationInitCompleted(NodeDevice node) {
                ThermaSensor therma = node.findSensor(NodeEnums.ModuleType.THERMA);
                therma.setStreamMode(true, false, 0.95f, 10, 0);
            }

            @Override
            public void onDisconnect(NodeDevice node) {
                System.out.println("disconnected");
                done = true;
            }
        });
        DefaultNotifier.instance().addStatusListener(new StatusAdapter() {
            @Override
            public void onBatteryLevelUpdate(NodeDevice node) {
                System.out.println("battery " + node.getBatteryLevel() + " %");
            }

            @Override
            public void onFirmwareVersionReceived(NodeDevice node) {
                System.out.println("firmware " + node.getFirmwareVersion());
            }

            @Override
            public void onFirmwareUpdateRequired(NodeDevice node) {
                System.out.println("a firmware update is available");
            }
        });
        DefaultNotifier.instance().addThermaListener(new ThermaSensor.ThermaListener() {
            @Override
            public void onTemperatureReading(ThermaSensor sensor, SensorReading<Float> reading) {
                DefaultNotifier.instance().removeThermaListener(this);
                System.out.println("therma " + reading.getValue() + " C");
                sensor.setStreamMode(false);
                new AppPreferences(app).getNODE().disconnect();
            }
        });

        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        long end = System.currentTimeMillis() + 15000;
        while (!done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        NodeApplication.unbindServiceAndReceiver();
        web.stop();
        NodeStandIn.remove();
        if (!done) {
            throw new AssertionError("the example did not finish");
        }
    }
}
