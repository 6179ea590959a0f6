package com.welnemex.framework.node;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.IBinder;

import com.welnemex.application.NodeApplication;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.adapter.ConnectionAdapter;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.VTRGBCReading;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import host.Screen;
import host.node.NodeStandIn;
import host.node.NodeWebStandIn;
import torlalin.check.WaitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChromaJobsTest {
    /**
     * D50 L*, a* and b* of the colour the module is set to read; assertLab compares them in that
     * order.
     */
    private static final double[] SKY_BLUE = {58.9, -10.2, -36.5};
    /**
     * Callbacks append here while the test thread scans and removes entries. A copy-on-write list
     * lets both happen without locking.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private NodeWebStandIn web;
    /**
     * Incremented by the status listener and read by polling conditions, so it is volatile.
     */
    private volatile int batteryUpdates;

    private final ChromaDevice.ChromaListener chromaListener = new ChromaDevice.ChromaListener() {
        @Override public void onChromaReadingReceived(ChromaModuleInfo info, VTRGBCReading reading) { events.add(reading); }
        @Override public void onChromaTemperatureReading(ChromaDevice chroma, Float temperature) { events.add(temperature); }
        @Override public void onWhitePointCalComplete(ChromaDevice chroma, boolean success) { events.add("calibrated " + success); }
    };
    private final ChromaDevice.ChromaMatchListener matchListener = new ChromaDevice.ChromaMatchListener() {
        @Override public void onChromaMatchResults(ChromaModuleInfo info, VTRGBCReading reading, List<ChromaMatchColor> matches) { events.add(matches); }
        @Override public void onIncompatibleColorSet(ChromaModuleInfo info, ColorSet colorSet) { events.add("incompatible " + colorSet.getCode()); }
        @Override public void onVendorLookup(ChromaMatchVendor vendor, List<ColorSet> colorSets) { events.add(vendor.getName() + " " + colorSets); }
        @Override public void onVendorRegistrationFailed(String vendor, String error) { events.add("failed " + vendor + ": " + error); }
    };

    /**
     * Turns a discovery into a ready node. Each discovered node is connected, each connected node
     * has its sensors initialized, and when initialization completes the node is posted as an
     * event.
     */
    private final ConnectionAdapter connection = new ConnectionAdapter() {
        @Override public void onNodeDiscovered(NodeDevice node) { node.connect(); }
        @Override public void onConnected(NodeDevice node) { node.initSensors(); }
        @Override public void onCommunicationInitCompleted(NodeDevice node) { events.add(node); }
        @Override public void onDisconnect(NodeDevice node) { events.add("disconnected"); }
    };
    private final StatusAdapter status = new StatusAdapter() {
        @Override public void onBatteryLevelUpdate(NodeDevice node) { batteryUpdates++; }
    };

    /**
     * Only the crypto test adds this listener. The update callback ignores its data because only
     * the transmitted buffer is checked.
     */
    private final NodeDevice.CryptoDataListener cryptoListener = new NodeDevice.CryptoDataListener() {
        @Override public void nodeDeviceDidTransmitCryptoData(NodeDevice node, ByteBuffer data) { events.add(data); }
        @Override public void nodeDeviceDidUpdateCryptoData(NodeDevice node, int calBlock, int halfBlock) { }
    };
    private NodeStandIn standIn;
    private NodeDevice node;

    @Test
    public void readsCalibratesAndMatchesAChromaColour() throws Exception {
        ChromaDevice chroma = connect("chroma 58.9 -10.2 -36.5");

        // Without the batch correction, the reading must match the set colour within 0.05, with
        // the sRGB channels ordered blue, then green, then red.
        chroma.requestReadingWithoutBatch();
        VTRGBCReading plain = next(VTRGBCReading.class);
        assertLab(SKY_BLUE, plain, 0.05);
        assertTrue(plain.getD65srgbB() > plain.getD65srgbG() && plain.getD65srgbG() > plain.getD65srgbR());
        // With the module's batch 7 applied, each D65 component moves a fixed amount from the
        // plain reading: L by -0.8, a by +0.6 and b by -1.2.
        chroma.requestChromaReading();
        VTRGBCReading corrected = next(VTRGBCReading.class);
        assertEquals(7, corrected.getChromaModuleInfo().getBatch());
        assertEquals(plain.getD65L() - 0.8, corrected.getD65L(), 0.01);
        assertEquals(plain.getD65a() + 0.6, corrected.getD65a(), 0.01);
        assertEquals(plain.getD65b() - 1.2, corrected.getD65b(), 0.01);
        chroma.requestChromaTemp(true);
        assertEquals(24.5f, next(Float.class), 0f);

        standIn.set("chroma lamp 0.8");
        standIn.set("chroma 95 -0.5 1.5");
        chroma.requestWhitePointCal();
        assertEquals("calibrated true", next(String.class));
        standIn.set("chroma 58.9 -10.2 -36.5");
        chroma.requestReadingWithoutBatch();
        assertLab(SKY_BLUE, next(VTRGBCReading.class), 0.1);

        // The call with 3 yields three matches, closest first. The first is the colour being read,
        // so its delta E is close to 0.
        chroma.requestChromaReading(new ColorSet("cs-101", "ACME-CLASSIC", "Acme Classic", 1700000100), 3);
        List<?> matches = next(List.class);
        assertEquals("[Sky Blue, Steel Blue, Light Grey]", matches.toString());
        assertEquals(0, ((ChromaMatchColor) matches.get(0)).getDeltaE(), 0.05);
        // A set that does not fit the module is reported through onIncompatibleColorSet instead of
        // a match list.
        chroma.requestChromaReading(new ColorSet("cs-102", "ACME-PASTEL", "Acme Pastel", 1700000200));
        assertEquals("incompatible ACME-PASTEL", next(String.class));

        // A later module status keeps the set-up Chroma device.
        int updates = batteryUpdates;
        node.requestStatus();
        // A battery update beyond the count taken before the request shows that the status answer
        // has been handled.
        await(() -> batteryUpdates > updates);
        assertSame(chroma, node.findSensor(NodeEnums.ModuleType.CHROMA));
        node.disconnect();
        assertEquals("disconnected", next(String.class));
    }

    @Test
    public void readsAChroma10ModuleWithTheCalibrationItHoldsAndWritesABlock() throws Exception {
        // State arguments are applied in order before discovery, so the model is already 1.0 when
        // the sensor is set up.
        ChromaDevice chroma = connect("chroma model 1.0", "chroma 52 10 -20");
        assertEquals("1.0", chroma.getChromaModuleInfo().getModel());
        chroma.requestChromaReading();
        assertLab(new double[]{52, 10, -20}, next(VTRGBCReading.class), 0.1);

        // A 32-byte block written as block 15 must appear at bytes 15 × 32 = 480 up to 512 of the
        // crypto data the node sends.
        byte[] block = new byte[32];
        Arrays.fill(block, (byte) '$');
        node.writeChromaCryptoBlock((short) 15, block);
        // The crypto listener is added just before the request whose answer is checked.
        DefaultNotifier.instance().addCryptoListener(cryptoListener);
        node.requestCryptoData();
        assertArrayEquals(block, Arrays.copyOfRange(next(ByteBuffer.class).array(), 480, 512));
        node.disconnect();
        assertEquals("disconnected", next(String.class));
    }

    @Test
    public void looksUpAVendorAndRegistersForNotifications() throws Exception {
        // No node is connected in this test; look-ups and registrations go through the Chroma
        // service client alone.
        start();
        NodeApplication.getChromaServiceClient().lookupVendor("ACME");
        assertEquals("Acme Paints [Acme Classic, Acme Pastel]", next(String.class));
        NodeApplication.getChromaServiceClient().lookupVendor("NOPE");
        assertEquals("failed NOPE: Unknown vendor", next(String.class));

        // The recorded registration joins the two strings given, the third ChromaModuleInfo
        // argument and the colour set code.
        ChromaModuleInfo info = new ChromaModuleInfo(7, new byte[12], "0C4021001337", "2.1");
        ColorSet classic = new ColorSet("cs-101", "ACME-CLASSIC", "Acme Classic", 1700000100);
        NodeApplication.getChromaServiceClient().registerNotifications("ops@example.com", "news", info, classic);
        await(() -> !web.chroma.getRegistrations().isEmpty());
        assertEquals("[ops@example.com news 0C4021001337 ACME-CLASSIC]", web.chroma.getRegistrations().toString());
        // Without an address, the registration fails through onVendorRegistrationFailed, reported
        // under the colour set code.
        NodeApplication.getChromaServiceClient().registerNotifications(null, info, classic);
        assertEquals("failed ACME-CLASSIC: No address to notify", next(String.class));

        // Asked while the service is away, the look-up goes out once it is connected again.
        NodeApplication.ChromaServiceClient client = NodeApplication.getChromaServiceClient();
        IBinder service = client.getChromaServiceMessenger().getBinder();
        client.onServiceDisconnected(null);
        client.lookupVendor("ACME");
        client.onServiceConnected(null, service);
        assertEquals("Acme Paints [Acme Classic, Acme Pastel]", next(String.class));
    }

    /** Puts the node with a Chroma module near the phone, finds and connects it, and waits for its ChromaDevice. */
    private ChromaDevice connect(String... state) throws Exception {
        start();
        standIn = NodeStandIn.install(false);
        for (String argument : state) {
            standIn.set(argument);
        }
        DefaultNotifier.instance().addConnectionListener(connection);
        DefaultNotifier.instance().addStatusListener(status);
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        // The node event alone is not enough: the condition also requires that node's Chroma slot
        // to hold a ChromaDevice.
        await(() -> events.stream().anyMatch(e -> e instanceof NodeDevice && ((NodeDevice) e).findSensor(NodeEnums.ModuleType.CHROMA) instanceof ChromaDevice));
        node = (NodeDevice) events.get(events.size() - 1);
        return node.findSensor(NodeEnums.ModuleType.CHROMA);
    }

    private void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        web = new NodeWebStandIn("1.12");
        Screen.bindDeclaredServices(app);
        NodeApplication.initialize(app);
        // Runs the tasks queued on the main looper, so work posted during initialize is done
        // before the listeners are added.
        ShadowLooper.idleMainLooper();
        DefaultNotifier.instance().addChromaListener(chromaListener);
        DefaultNotifier.instance().addChromaMatchListener(matchListener);
    }

    @After
    public void stop() {
        DefaultNotifier.instance().removeChromaListener(chromaListener);
        DefaultNotifier.instance().removeChromaMatchListener(matchListener);
        // The notifier outlives a test: listeners left behind would act on the next test's node.
        DefaultNotifier.instance().removeConnectionListener(connection);
        DefaultNotifier.instance().removeStatusListener(status);
        DefaultNotifier.instance().removeCryptoListener(cryptoListener);
        NodeApplication.unbindServiceAndReceiver();
        web.stop();
        NodeStandIn.remove();
    }

    /**
     * Compares the D50 components only; D65 values are checked separately where a test needs them.
     */
    private static void assertLab(double[] lab, VTRGBCReading reading, double delta) {
        assertEquals(lab[0], reading.getD50L(), delta);
        assertEquals(lab[1], reading.getD50a(), delta);
        assertEquals(lab[2], reading.getD50b(), delta);
    }

    /** Waits for the next event of that type and takes it out. */
    private <T> T next(Class<T> type) throws Exception {
        // Taking the first match keeps events of one type in arrival order. Events of other types
        // stay in the list for later calls to next.
        await(() -> events.stream().anyMatch(type::isInstance));
        Object event = events.stream().filter(type::isInstance).findFirst().get();
        events.remove(event);
        return type.cast(event);
    }

    /**
     * The condition is checked again after WaitFor.await. If it still does not hold, the test
     * fails with the events received so far in the message.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        WaitFor.await(condition);
        assertTrue("waited; events: " + events, condition.call());
    }
}
