/*
 * Robolectric test that takes one connected node through each kind of module: clima, GPS, data
 * logging, motion, high-speed accelerometer, OXA, IO, thermocouple, bar code, Therma and Luma.
 * listen registers one listener per reading type on DefaultNotifier. Most store their latest value
 * in seen under a fixed key, while logged and high-speed readings go to their own lists.
 * await(String...) waits for keys to appear, and plug swaps the modules on both ports and waits
 * for the SDK to set them up. stop removes the connection and status listeners, unbinds the
 * services and removes NodeStandIn.
 */
package com.welnemex.framework.node;

import android.app.Application;

import com.welnemex.application.NodeApplication;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.adapter.ConnectionAdapter;
import com.welnemex.framework.node.adapter.DataLoggingAdapter;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import host.Screen;
import host.node.NodeStandIn;
import torlalin.check.WaitFor;
import torlalin.check.drivers.node.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NodeSensorJobsTest {
    /**
     * Holds the latest value per key. A key stays once present, so waiting on it again succeeds at
     * once unless it is removed first.
     */
    private final Map<String, Object> seen = new ConcurrentHashMap<>();
    /**
     * Accelerometer readings with timestamp source 3: those the high-speed collection delivers.
     */
    private final List<Object> hsa = new CopyOnWriteArrayList<>();
    /**
     * Clima temperature readings with timestamp source 1: those read back from the data log.
     */
    private final List<Object> logged = new CopyOnWriteArrayList<>();
    /**
     * Counts battery updates; plug compares it with a value taken before the modules change.
     */
    private final AtomicInteger batteryUpdates = new AtomicInteger();

    @Test
    public void readsEachModuleMotionAndTheDataLogOfAConnectedNode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NodeStandIn standIn = NodeStandIn.install(true);
        // The modules are placed before connecting, so the first sensor set-up finds clima on port
        // A and GPS on port B.
        standIn.set("module A clima");
        standIn.set("module B gps");
        Screen.bindDeclaredServices(app);
        NodeApplication.initialize(app);
        listen();
        new AppPreferences(app).setBluetoothAddress(NodeStandIn.ADDRESS);
        NodeDevice node = new AppPreferences(app).getNODE();
        node.connect();
        // dlog.free is also awaited, so the free-space answer that follows connecting is in before
        // any data-log request.
        await("init", "dlog.free");

        ClimaSensor clima = node.findSensor(NodeEnums.ModuleType.CLIMA);
        // Both streams start before the wait, so one wait covers every clima channel plus the GPS
        // position and altitude.
        clima.setStreamMode(true, true, true);
        GPSSensor gps = node.findSensor(NodeEnums.ModuleType.GPS);
        gps.requestGpsStreamingWithLocation(true, true, false, (byte) 1);
        await("clima.t", "clima.p", "clima.h", "clima.l", "gps.lat", "gps.alt");
        clima.stopSensor();
        assertEquals(22.5f, reading("clima.t"), 0f);
        assertEquals(101325, ((SensorReading<?>) seen.get("clima.p")).getValue());
        assertEquals(45.67f, reading("clima.h"), 1e-4f);
        assertEquals(320.5f, reading("clima.l"), 0f);
        assertEquals(48.1173, (double) seen.get("gps.lat"), 1e-6);
        assertEquals(-11.5167, (double) seen.get("gps.lon"), 1e-6);
        assertEquals(520f, (float) seen.get("gps.alt"), 0f);
        standIn.set("gps nofix");
        await("gps.nofix");
        gps.stopSensor();

        DataLogSetting dataLog = node.getDatalogSettings();
        // A fixed start time lets the logged timestamps be compared exactly.
        Date start = new Date(1700000000000L);
        // With period 5, the second logged entry is 5 × 60 000 = 300 000 ms after the start, as
        // the timestamp assertion below checks.
        dataLog.requestPeriod((byte) 5);
        dataLog.requestStart(start);
        await(dataLog::isDataLoggingOn);
        // A new clima value is set while logging runs, giving the second logged entry with 25.5.
        standIn.set("clima 25.5 99000 50 100");
        dataLog.requestStop();
        dataLog.requestPeriod();
        dataLog.requestFreeMemorySpace();
        // The counts checked on logged rely on the wait for DataFetchComplete that follows.
        dataLog.requestAllReadings();
        await("dlog.DataFetchComplete");
        assertEquals(5, dataLog.getPeriod());
        // The two logged entries take 24 of the 65536 free bytes; after clearing, the full 65536
        // is reported again.
        assertEquals(65536 - 24, dataLog.getFreeSpace());
        assertEquals(2, logged.size());
        assertEquals(start, ((SensorReading<?>) logged.get(0)).getTimeStamp());
        assertEquals(25.5f, (float) ((SensorReading<?>) logged.get(1)).getValue(), 0f);
        assertEquals(new Date(start.getTime() + 300000), ((SensorReading<?>) logged.get(1)).getTimeStamp());
        dataLog.clearMemory((byte) 0, (byte) 0);
        await("dlog.MemEraseComplete");
        dataLog.requestFreeMemorySpace();
        await(() -> dataLog.getFreeSpace() == 65536);
        // Removed so the next wait needs a new completion from clearMemory() instead of the
        // earlier one.
        seen.remove("dlog.MemEraseComplete");
        dataLog.clearMemory();
        await("dlog.MemEraseComplete");

        MotionSensor motion = node.getMotionSensor();
        // Raw-axis and orientation streams are turned on together, so one wait collects all five
        // reading types.
        motion.setStreamMode(true, true);
        motion.setOrientationStreamMode(true, true);
        await("accel", "gyro", "mag", "ypr", "quat");
        assertAxes(0.5, -0.25, 1, "accel", 1e-3);
        assertAxes(10, -20, 30, "gyro", 0.02);
        assertAxes(0.5, -0.25, 0.1, "mag", 1e-3);
        VTYPRReading ypr = (VTYPRReading) seen.get("ypr");
        assertEquals(30f, ypr.getRoll(), 0f);
        VTQuatReading quat = (VTQuatReading) seen.get("quat");
        assertEquals(0.9f, quat.getW(), 0f);
        assertEquals(0.1f, quat.getX(), 0f);
        motion.setOrientationStreamMode(false, false);
        // Orientation streaming is stopped first. After gyroscope calibration, the gyro x value
        // must become 0.
        motion.requestGyroscopeCalibration();
        await(() -> ((MotionReading<?>) seen.get("gyro")).getX().doubleValue() == 0);
        motion.setStreamMode(true, false, false, 5, 100);
        await(() -> {
            standIn.set("accel 0 0 1");
            return seen.containsKey("event.MOTION_DETECTED");
        });
        motion.stopSensor();

        motion.startHighSpeedAccelerometer(200, false, false);
        await("event.HIGH_SPEED_COLLECTION_START");
        standIn.set("accel 0.25 0 -1");
        motion.stopHighSpeedAccelerometer();
        motion.fetchHighSpeedAccelerometerCollection();
        await("event.HIGH_SPEED_TRANSMISSION_COMPLETE");
        assertEquals(3, hsa.size());
        assertEquals(-1, ((MotionReading<?>) hsa.get(1)).getZ().doubleValue(), 1e-3);
        assertEquals(5, ((MotionReading<?>) hsa.get(1)).getMillis() - ((MotionReading<?>) hsa.get(0)).getMillis(), 1e-6);

        // Both ports are swapped here, so the sensors looked up next belong to the new modules.
        plug(standIn, "oxa", "io");
        OxaSensor oxa = node.findSensor(NodeEnums.ModuleType.OXA);
        await("oxa.baseline");
        assertEquals(0.25f, reading("oxa.baseline"), 0f);
        oxa.setStreamMode(true, 0, 0);
        // Calibration results are stored under co2.<code>, so both the in-progress code and the
        // fail code after cancelling can be awaited.
        oxa.setOxaCalibrationListener((sensor, code) -> seen.put("co2." + code, code));
        oxa.requestCO2BackgroundCalibration();
        oxa.cancelC02Calibration();
        IOSensor io = node.findSensor(NodeEnums.ModuleType.IO);
        // Pin 0 is set as an interrupt pin and the other seven as general-purpose pins.
        io.setIOPinConfig(new IOSensor.PinConfigType[]{IOSensor.PinConfigType.IRQ_IO, IOSensor.PinConfigType.GP_IO,
                IOSensor.PinConfigType.GP_IO, IOSensor.PinConfigType.GP_IO, IOSensor.PinConfigType.GP_IO,
                IOSensor.PinConfigType.GP_IO, IOSensor.PinConfigType.GP_IO, IOSensor.PinConfigType.GP_IO});
        io.requestUARTBuffer(9600, false);
        // The pin state written here is what io.pins is asserted to hold: 0x05.
        io.setIOPin((byte) 0x0F, (byte) 0x05);
        io.requestA0();
        await("io.pins");
        standIn.set("io pins 85");
        standIn.set("io uart hello");
        await("oxa", "co2.InProgress", "co2.Fail", "io.a2d", "io.pins", "io.irq", "io.uart");
        oxa.stopSensor();
        assertEquals(12.5f, reading("oxa"), 0f);
        assertEquals(0.5f, (float) seen.get("io.a2d"), 0f);
        assertEquals((byte) 0x05, seen.get("io.pins"));
        assertEquals((byte) 0x80, seen.get("io.irq"));
        assertEquals("hello", seen.get("io.uart"));
        assertEquals(9600, standIn.getModules().getUartBaud());
        // a full 32-byte chunk and an 8-byte rest; the node answers the request after them
        io.sendUARTBuffer("forty bytes sent to the node's uart port".getBytes());
        io.requestA1();
        // The analogue value changing from 0.5 to 0.25 marks the end of the UART send.
        await(() -> (float) seen.get("io.a2d") == 0.25f);
        assertEquals("forty bytes sent to the node's uart port", standIn.getModules().getUartReceived());

        // Thermocouple and bar-code modules replace OXA and IO.
        plug(standIn, "thermocouple", "barcode");
        ThermocoupleSensor thermocouple = node.findSensor(NodeEnums.ModuleType.THERMOCOUPLE);
        thermocouple.startSensor();
        ((BarCodeScanner) node.findSensor(NodeEnums.ModuleType.BARCODE)).requestBarCodeScan();
        await("thermocouple", "barcode");
        thermocouple.stopSensor();
        assertEquals(180.5f, reading("thermocouple"), 0f);
        assertEquals("4006381333931", ((SensorReading<?>) seen.get("barcode")).getValue());

        plug(standIn, "therma", "luma");
        LumaSensor luma = node.findSensor(NodeEnums.ModuleType.LUMA);
        luma.setLumaMode((short) 3);
        luma.setLumaStrobe(0.5f);
        // Taken before the Therma stream starts, so the reading's timestamp can be checked to be
        // at least 20 ms later.
        long streamStart = System.currentTimeMillis();
        ThermaSensor therma = node.findSensor(NodeEnums.ModuleType.THERMA);
        therma.setStreamModeIRTherma(true, false, 10, 0);
        await("therma");
        therma.stopSensor();
        SensorReading<?> timed = (SensorReading<?>) seen.get("therma");
        assertEquals(21.5f, (float) timed.getValue(), 0f);
        assertTrue(timed.getTimeStamp().getTime() >= streamStart + 20);
        assertEquals(3, standIn.getModules().getLumaMode());
        assertEquals(0.5f, standIn.getModules().getLumaStrobe(), 0f);

        // Disconnecting ends the run; stop then removes the listeners and the services.
        node.disconnect();
        await("disconnect");
    }

    @After
    public void stop() {
        // The notifier outlives a test: listeners left behind would act on the next test's node.
        DefaultNotifier.instance().removeConnectionListener(connection);
        DefaultNotifier.instance().removeStatusListener(status);
        NodeApplication.unbindServiceAndReceiver();
        NodeStandIn.remove();
    }

    /**
     * Puts modules on both ports. The node reports each change, and the SDK answers each report
     * with a full module request and then a battery request, so two battery updates mean the
     * SDK has set up the sensors from the last report.
     */
    private void plug(NodeStandIn standIn, String portA, String portB) throws Exception {
        int updates = batteryUpdates.get();
        standIn.set("module A " + portA);
        standIn.set("module B " + portB);
        await(() -> batteryUpdates.get() >= updates + 2);
    }

    /**
     * Connecting leads to sensor initialization, and its completion stores the node under init.
     */
    private final ConnectionAdapter connection = new ConnectionAdapter() {
        @Override public void onConnected(NodeDevice node) { node.initSensors(); }
        @Override public void onCommunicationInitCompleted(NodeDevice node) { seen.put("init", node); }
        @Override public void onDisconnect(NodeDevice node) { seen.put("disconnect", node); }
    };
    private final StatusAdapter status = new StatusAdapter() {
        @Override public void onBatteryLevelUpdate(NodeDevice node) { batteryUpdates.incrementAndGet(); }
    };

    /**
     * Casts the shared notifier to DefaultNotifier to reach its add methods. The lambda listeners
     * are added only here, while connection and status are fields, which stop removes.
     */
    private void listen() {
        DefaultNotifier notifier = (DefaultNotifier) DefaultNotifier.instance();
        notifier.addConnectionListener(connection);
        notifier.addStatusListener(status);
        notifier.addThermaListener((sensor, reading) -> seen.put("therma", reading));
        notifier.addThermaCoupleListener((sensor, reading) -> seen.put("thermocouple", reading));
        notifier.addClimaTemperatureListener((sensor, reading) -> {
            // Timestamp source 1 marks clima temperatures fetched from the data log. They go to
            // logged, so they do not overwrite the live clima.t value.
            if (reading.getTimeStampSource() == 1) logged.add(reading); else seen.put("clima.t", reading);
        });
        notifier.addClimaPressureListener((sensor, reading) -> seen.put("clima.p", reading));
        notifier.addClimaHumidityListener((sensor, reading) -> seen.put("clima.h", reading));
        notifier.addClimaLightListener((sensor, reading) -> seen.put("clima.l", reading));
        notifier.addAccelerometerListener((sensor, reading) -> {
            // Timestamp source 3 marks high-speed samples. They go to hsa, so the live accel value
            // stays a streamed reading.
            if (reading.getTimeStampSource() == 3) hsa.add(reading); else seen.put("accel", reading);
        });
        notifier.addGyroscopeListener((sensor, reading) -> seen.put("gyro", reading));
        notifier.addMagnetometerListener((sensor, reading) -> seen.put("mag", reading));
        notifier.addAHRSListener(new MotionSensor.OrientationListener() {
            @Override public void onYPRReading(MotionSensor sensor, VTYPRReading reading) { seen.put("ypr", reading); }
            @Override public void onAHRSReading(MotionSensor sensor, VTQuatReading reading) { seen.put("quat", reading); }
        });
        // Motion event codes become keys such as event.MOTION_DETECTED.
        notifier.addMotionEventCodeListener((sensor, code) -> seen.put("event." + code, code));
        notifier.addOxaListener(new OxaSensor.OxaListener() {
            @Override public void onOxaUpdate(OxaSensor sensor, SensorReading<Float> reading) { seen.put("oxa", reading); }
            @Override public void onOxaBaselineUpdate(OxaSensor sensor, SensorReading<Float> reading) { seen.put("oxa.baseline", reading); }
        });
        notifier.addGPSListener(new GPSSensor.GPSListener() {
            // The fix-detail callback stores only the altitude; the position callback stores
            // latitude and longitude.
            @Override public void onCoordinatesUpdate(GPSSensor sensor, byte satellites, float hdop, float altitude, float wgs84MinusAltitude, byte fixType) { seen.put("gps.alt", altitude); }
            @Override public void onCoordinatesUpdate(GPSSensor sensor, double latitude, double longitude, float speed, float heading) {
                seen.put("gps.lon", longitude);
                seen.put("gps.lat", latitude);
            }
            @Override public void onNoFix(GPSSensor sensor) { seen.put("gps.nofix", sensor); }
        });
        notifier.addBarCodeScannerListener((scanner, reading) -> seen.put("barcode", reading));
        notifier.addIOListener(new IOSensor.IOEventListener() {
            @Override public void transmittedIrq(IOSensor source, byte irq) { seen.put("io.irq", irq); }
            @Override public void transmittedUartBuffer(IOSensor source, byte[] b) { seen.put("io.uart", new String(b)); }
            @Override public void transmittedA2DState(IOSensor source, byte channel, float value) { seen.put("io.a2d", value); }
            @Override public void transmittedPinStatus(IOSensor source, byte pinStates) { seen.put("io.pins", pinStates); }
        });
        notifier.addDataLoggingListener(new DataLoggingAdapter() {
            @Override public void onFreeSpaceTransmitted(NodeDevice node) { seen.put("dlog.free", node); }
            // Operation names become keys such as dlog.DataFetchComplete and
            // dlog.MemEraseComplete.
            @Override public void onOperationCompleted(NodeDevice node, DataLogSetting.Operation op) { seen.put("dlog." + op, op); }
        });
    }

    /**
     * Unboxes a stored SensorReading's value as a Float. A missing key or a non-float value
     * throws.
     */
    private float reading(String key) {
        return (Float) ((SensorReading<?>) seen.get(key)).getValue();
    }

    /**
     * Compares x, y and z of the stored motion reading, each within the same delta.
     */
    private void assertAxes(double x, double y, double z, String key, double delta) {
        MotionReading<?> reading = (MotionReading<?>) seen.get(key);
        assertEquals(x, reading.getX().doubleValue(), delta);
        assertEquals(y, reading.getY().doubleValue(), delta);
        assertEquals(z, reading.getZ().doubleValue(), delta);
    }

    private void await(String... keys) throws Exception {
        // Any key counts, whether it arrived earlier or just now.
        await(() -> seen.keySet().containsAll(java.util.Arrays.asList(keys)));
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked again after WaitFor.await. If it still does not hold, the test
        // fails listing the keys seen so far.
        WaitFor.await(condition);
        assertTrue("waited for the node; seen: " + seen.keySet(), condition.call());
    }
}
