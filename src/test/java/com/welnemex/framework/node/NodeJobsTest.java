/*
 * Robolectric tests of node handling. One test discovers a node set up by NodeStandIn, selects it
 * through AppPreferences, connects, reads its status, sends control commands and reboots it. One
 * feeds raw bytes straight to NodeDevice.processBytes. One checks NodeManager look-ups while other
 * threads register nodes. Listener callbacks record event names in events, which the await helper
 * polls.
 */
package com.welnemex.framework.node;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welnemex.application.NodeApplication;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.manager.NodeManager;
import com.welnemex.framework.node.adapter.ConnectionAdapter;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import host.Screen;
import host.node.NodeStandIn;
import host.node.NodeWebStandIn;
import torlalin.check.WaitFor;
import torlalin.check.drivers.node.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NodeJobsTest {
    /**
     * Written by listener callbacks and read by polling conditions, so it is a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void findsPairsConnectsReadsAndControlsANode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NodeWebStandIn web = new NodeWebStandIn("1.12");
        NodeStandIn standIn = NodeStandIn.install(false);
        Screen.bindDeclaredServices(app);
        NodeApplication.initialize(app);
        // A one-element array lets the anonymous listener hand the discovered node back to the
        // test method.
        final NodeDevice[] found = new NodeDevice[1];
        ConnectionAdapter connection = new ConnectionAdapter() {
            @Override public void onNodeDiscovered(NodeDevice node) { found[0] = node; events.add("found"); }
            @Override public void onConnected(NodeDevice node) { events.add("connected"); node.initSensors(); }
            @Override public void onCommunicationInitCompleted(NodeDevice node) { events.add("init"); }
            @Override public void onDisconnect(NodeDevice node) { events.add("disconnect"); }
        };
        DefaultNotifier.instance().addConnectionListener(connection);
        DefaultNotifier.instance().addStatusListener(new StatusAdapter() {
            @Override public void onBatteryLevelUpdate(NodeDevice node) { events.add("battery"); }
            @Override public void onQuietModeUpdated(NodeDevice node) { events.add("quiet"); }
            @Override public void onFirmwareUpdateRequired(NodeDevice node) { events.add("update"); }
        });
        DefaultNotifier.instance().addButtonListener(new NodeDevice.ButtonListener() {
            @Override public void onPushed(NodeDevice node) { events.add("pushed"); }
            @Override public void onReleased(NodeDevice node) { events.add("released"); }
        });

        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        await(() -> events.contains("found"));
        // After the discovered address is stored, getNODE returns that same NodeDevice object, as
        // assertSame checks.
        new AppPreferences(app).setBluetoothAddress(found[0].getAddress());
        NodeDevice node = new AppPreferences(app).getNODE();
        assertSame(found[0], node);
        node.connect();
        // Both events are needed: init marks the end of sensor set-up, and battery shows that the
        // first status answer was parsed.
        await(() -> events.contains("init") && events.contains("battery"));
        // Connecting must also bond the phone with the node.
        assertEquals(BluetoothDevice.BOND_BONDED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(node.getAddress()).getBondState());
        assertEquals(87.5f, node.getBatteryLevel(), 0f);
        assertEquals("1.12", node.getFirmwareVersion());
        assertEquals("0A0B0C010203", node.getSensorOnPortA().getSerialNumber());
        assertTrue(node.getSensorOnPortA() instanceof ThermaSensor);

        node.requestQuietMode(NodeEnums.QuietModeSetting.QUIET);
        node.renameDevice("Kitchen");
        node.ledsPulse((byte) 1, (byte) 0, (byte) 0, (byte) 1, (short) 500, (short) 3);
        node.requestSleepBehavior(true);
        standIn.set("button");
        await(() -> events.contains("quiet") && events.contains("released") && standIn.getSleepWhenConnected().equals("0"));
        assertEquals(NodeEnums.QuietModeSetting.QUIET, node.getQuietMode());
        assertEquals("Kitchen", standIn.getName());
        assertEquals("1,0,0,1,500,3", standIn.getLeds());
        // For the single button event, pushed must be reported before released.
        assertTrue(events.indexOf("pushed") < events.indexOf("released"));

        // A reboot ends the connection, so the disconnect callback fires and isConnected turns
        // false. No firmware-update event may have arrived during the whole run.
        node.reboot();
        await(() -> events.contains("disconnect"));
        assertFalse(node.isConnected());
        assertFalse(events.contains("update"));
        // Tear-down is done inline because this class has no @After method.
        DefaultNotifier.instance().removeConnectionListener(connection);
        NodeApplication.unbindServiceAndReceiver();
        web.stop();
        NodeStandIn.remove();
    }

    @Test
    public void parserSkipsBadPrefixesAndJoinsSplitPackets() {
        // A NodeDevice with no transport: sends succeed without effect, and connect and disconnect
        // do nothing, so only the parser runs.
        NodeDevice node = new NodeDevice(null, "00:00:00:00:00:01") {
            @Override public boolean sendBytes(byte[] data, int offset, int length) { return true; }
            @Override public void connect() { }
            @Override public void disconnect() { }
        };
        // The float 42.5 as four little-endian bytes.
        byte[] level = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(42.5f).array();
        // The leading 99 must be skipped. The battery packet is cut after its first value byte and
        // completed by the next call, which also carries a second packet for quiet mode.
        node.processBytes(new byte[]{99, 5, 0, level[0]});
        node.processBytes(new byte[]{level[1], level[2], level[3], 5, 0x11, 1});
        assertEquals(42.5f, node.getBatteryLevel(), 0f);
        assertEquals(NodeEnums.QuietModeSetting.QUIET, node.getQuietMode());
    }

    @Test
    public void managerLooksNodesUpWhileAnotherThreadRegistersOne() throws Exception {
        // Starts with two registered nodes; each of the four look-ups registers one more from
        // another thread, for 6 in total.
        NodeManager manager = new NodeManager();
        AtomicReference<NodeDevice> next = new AtomicReference<>();
        manager.add(node("00:00:00:00:00:01", manager, next));
        manager.add(node("00:00:00:00:00:02", manager, next));
        // The look-ups run in order, each after next is set, so a registration can start while
        // that look-up walks the nodes.
        List<Callable<Object>> lookups = Arrays.asList(() -> manager.findFromName("00:00:00:00:00:02"),
                () -> manager.findFromAddress("00:00:00:00:00:02"), () -> manager.findFromChannel(null),
                () -> manager.findByConnectionStatus(true));
        List<Object> found = new ArrayList<>();
        for (int i = 0; i < lookups.size(); i++) {
            // The index in the address keeps each new node distinct from all the others.
            next.set(node("00:00:00:00:01:0" + i, manager, next));
            found.add(lookups.get(i).call());
        }
        // Name and address look-ups return the same object; the channel and connection-status
        // look-ups both come back as empty lists.
        assertEquals("00:00:00:00:00:02", ((NodeDevice) found.get(0)).getAddress());
        assertSame(found.get(0), found.get(1));
        assertEquals("[[], []]", found.subList(2, 4).toString());
        // A registration may still be running after its join timed out, so the size is polled
        // rather than read once.
        await(() -> manager.size() == 6);
    }

    /** A node that, asked by a lookup while next holds a node, has another thread register that one. */
    private static NodeDevice node(String address, NodeManager manager, AtomicReference<NodeDevice> next) {
        return new NodeDevice(null, address) {
            @Override public boolean sendBytes(byte[] data, int offset, int length) { return true; }
            @Override public void connect() { }
            @Override public void disconnect() { }
            // Every accessor a look-up may call runs registerNext before it answers.
            @Override public String getName() { registerNext(); return address; }
            @Override public String getAddress() { registerNext(); return address; }
            @Override public boolean isConnected() { registerNext(); return false; }
            @Override public CommunicationController getCommunicationController() { registerNext(); return null; }

            private void registerNext() {
                // getAndSet(null) takes the pending node at most once, so a look-up that calls
                // accessors on many nodes starts only one registration.
                NodeDevice added = next.getAndSet(null);
                if (added != null) {
                    Thread thread = new Thread(() -> manager.add(added));
                    thread.start();
                    try {
                        // A lookup that holds the registry's lock makes the thread wait until it is done.
                        thread.join(200);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
    }

    private void await(Callable<Boolean> condition) throws Exception {
        WaitFor.await(condition);
        assertTrue("waited for the node; events: " + events, condition.call());
    }
}
