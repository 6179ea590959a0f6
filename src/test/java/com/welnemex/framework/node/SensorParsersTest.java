/*
 * Feeds hand-built byte packets through a NodeDevice or straight into single sensors and checks
 * what the parsers report: GPS coordinates and fix state, motion scales, barcode text, timestamped
 * motion, clima and therma readings, and battery level. It also checks the command strings that
 * the CO2 start and the data-log fetch send. The node's own transport methods do nothing, while
 * the controller records every string it is asked to send in sent, so command tests read the last
 * entry. Sensors are attached with setSensor or setMotionSensor before their packets arrive.
 * Readings are picked up by listeners added to the notifier from DefaultNotifier.instance(). JUnit
 * builds a new test object for each test, so node, sent and controller start fresh every time.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torlalin.check.WaitFor;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SensorParsersTest {
    /**
     * Sending, connecting and disconnecting return at once, so only the parsing in processBytes
     * and the sensor routing are exercised.
     */
    private final NodeDevice node = new NodeDevice(null, "00:00:00:00:00:02") {
        @Override public boolean sendBytes(byte[] data, int offset, int length) { return true; }
        @Override public void connect() { }
        @Override public void disconnect() { }
    };
    private final List<String> sent = new ArrayList<>();
    private final CommunicationController controller = new CommunicationController() {
        @Override public void connect(String address) { }
        @Override public void disconnect(String address) { }
        // Returns the result of List.add, which is true, so every send reports success while its
        // text is kept for the asserts.
        @Override public boolean sendString(String text) { return sent.add(text); }
        @Override public boolean sendBytes(byte[] data, int offset, int length) { return true; }
    };

    @Test
    public void gpsPacketsGiveSignedCoordinatesSatellitesAndNoFix() {
        node.setSensor(NodeEnums.ModuleLocation.PortB, new GPSSensor(controller, NodeEnums.ModuleLocation.PortB, "000000000001", (byte) 1));
        List<Object> seen = new ArrayList<>();
        // The asserts read seen by index, so they expect latitude and longitude from the position
        // packet first, then the satellite count, then the no-fix marker, each added before
        // processBytes returns.
        DefaultNotifier.instance().addGPSListener(new GPSSensor.GPSListener() {
            @Override public void onCoordinatesUpdate(GPSSensor s, byte satellites, float hdop, float altitude, float wgs84, byte fix) { seen.add(satellites); }
            @Override public void onCoordinatesUpdate(GPSSensor s, double latitude, double longitude, float speed, float heading) { seen.add(latitude); seen.add(longitude); }
            @Override public void onNoFix(GPSSensor s) { seen.add("no fix"); }
        });
        // Two header bytes, then two little-endian floats of 0, then the 21 text bytes: 2 + 8 + 21
        // = 31. The order change only affects the floats.
        ByteBuffer position = ByteBuffer.allocate(31).put((byte) 10).put((byte) 1).order(ByteOrder.LITTLE_ENDIAN).putFloat(0f).putFloat(0f);
        // Worked: 33 + 51/60 = 33.85, and S makes it -33.85. Likewise 151 + 12/60 = 151.2, and E
        // leaves it positive.
        position.put("3351.0000S15112.0000E".getBytes());
        node.processBytes(position.array());
        // Sixteen bytes where index 14 holds 7, the count the satellites callback is expected to
        // pass on.
        node.processBytes(ByteBuffer.allocate(16).put((byte) 10).put((byte) 2).put(new byte[12]).put((byte) 7).put((byte) 1).array());
        // This short packet, with 4 in its second byte, is expected to end in onNoFix.
        node.processBytes(new byte[]{10, 4, 0});
        assertEquals(-33.85, (double) seen.get(0), 1e-9);
        assertEquals(151.2, (double) seen.get(1), 1e-9);
        assertEquals((byte) 7, seen.get(2));
        assertEquals("no fix", seen.get(3));
    }

    @Test
    public void koreConfigurationSetsTheMotionScales() {
        MotionSensor motion = new MotionSensor("000000000003", controller, 1.12f);
        // setMotionSensor makes this the sensor the node hands the configuration packet to. The
        // later call swaps in twenty, so the same bytes reach it.
        node.setMotionSensor(motion);
        node.processBytes(new byte[]{5, 0x14, 0, 0, 5, 0, 3, 0, 0, 0, 2, 4});
        assertEquals(2, motion.getAccScale());
        assertEquals(250, motion.getGyroScale());
        assertEquals(855, motion.getMagXYScale());
        assertEquals(760, motion.getMagZScale());
        // a model 20 motion sensor asks for its configuration too, and takes its scales
        MotionSensor twenty = new MotionSensor("000000000005", controller, 20f);
        node.setMotionSensor(twenty);
        node.processBytes(new byte[]{5, 0x14, 0, 0, 5, 0, 3, 0, 0, 0, 2, 4});
        assertEquals(2, twenty.getAccScale());
        assertEquals(855, twenty.getMagXYScale());
    }

    @Test
    public void barcodeAndTimestampedMotionPacketsAreReadAtTheirOffset() throws Exception {
        // Unlike the other tests, this one uses a CopyOnWriteArrayList and WaitFor.await, which
        // let the listeners add entries from any thread while the test polls the size.
        List<Object> seen = new CopyOnWriteArrayList<>();
        DefaultNotifier.instance().addBarCodeScannerListener((scanner, reading) -> seen.add(reading.getValue()));
        DefaultNotifier.instance().addAccelerometerListener((sensor, reading) -> seen.add(reading.getMillis()));
        BarCodeScanner scanner = new BarCodeScanner(controller, NodeEnums.ModuleLocation.PortA, "000000000006", (byte) 1);
        // the text, its status byte, and the two bytes the caller's length counts
        scanner.processData((byte) 0x0C, new byte[]{9, 9, '1', '2', '3', 0, 0, 0}, 2, 6);
        MotionSensor motion = new MotionSensor("000000000007", controller, 21f);
        // before and after bracket setStreamMode, so the stream start that the delta is added to
        // lies between them.
        long before = System.currentTimeMillis();
        motion.setStreamMode(true, false, false, 1, 0, true);
        long after = System.currentTimeMillis();
        // three bytes before the packet, six of acceleration, then the 1000 ms delta
        motion.processData((byte) 0x09, new byte[]{9, 9, 9, 0, 0, 0, 0, 0, 0, (byte) 0xE8, 0x03}, 3, 8);
        WaitFor.await(() -> seen.size() == 2);
        assertEquals("123", seen.get(0));
        double millis = (double) seen.get(1);
        // The bounds hold only if the 1000 ms delta is counted from the moment streaming was set.
        assertEquals(true, millis >= before + 1000 && millis <= after + 1000);
    }

    @Test
    public void timestampedClimaAndThermaFramesAreReadWhenTimestampsAreOff() {
        List<Object> seen = new ArrayList<>();
        DefaultNotifier.instance().addClimaTemperatureListener((sensor, reading) -> seen.add(reading.getValue()));
        DefaultNotifier.instance().addThermaListener((sensor, reading) -> seen.add(reading.getValue()));
        ClimaSensor clima = new ClimaSensor(controller, NodeEnums.ModuleLocation.PortA, "000000000008", NodeEnums.ModuleSubType.NONE, (byte) 1);
        node.setSensor(NodeEnums.ModuleLocation.PortA, clima);
        // The last flag is false, which the test name takes as timestamps off. The frame below
        // still ends in a two-byte field after its values.
        clima.setStreamMode(true, false, false, 0, 0, false);
        // Header, then little-endian 235 and 101325 and a short 20. The temperature listener is
        // expected to get 235 / 10 = 23.5.
        node.processBytes(ByteBuffer.allocate(12).put((byte) 4).put((byte) 0x10).order(ByteOrder.LITTLE_ENDIAN).putInt(235).putInt(101325).putShort((short) 20).array());
        ThermaSensor therma = new ThermaSensor(controller, NodeEnums.ModuleLocation.PortA, "000000000009", NodeEnums.ModuleSubType.NONE, (byte) 3);
        // Replacing PortA's sensor routes the next packet to therma instead of clima.
        node.setSensor(NodeEnums.ModuleLocation.PortA, therma);
        therma.setStreamMode(true, false, 0.95f, 10, 0, false);
        // Six bytes after the header: the float 36.6 the listener must receive, then a short 250.
        node.processBytes(ByteBuffer.allocate(8).put((byte) 3).put((byte) 0x13).order(ByteOrder.LITTLE_ENDIAN).putFloat(36.6f).putShort((short) 250).array());
        assertEquals(23.5f, seen.get(0));
        assertEquals(36.6f, seen.get(1));
    }

    @Test
    public void statusRepliesBeforeTheMotionSensorExistsAreReadThrough() {
        // all modules (Therma on port A, none on B) before the firmware version
        byte[] allModules = ByteBuffer.allocate(26).put(new byte[]{5, 0x0B, 2, -1, 0, 0, 3, 0}).array();
        node.processBytes(allModules);
        // a motion configuration, then the battery
        node.processBytes(new byte[]{5, 0x14, 0, 0, 5, 0, 3, 0, 0, 0, 2, 4});
        // The motion configuration before this came while no motion sensor was set. This assert
        // checks that later packets are still parsed: the little-endian float 87.5 must come back
        // from getBatteryLevel.
        node.processBytes(ByteBuffer.allocate(6).put((byte) 5).put((byte) 0).order(ByteOrder.LITTLE_ENDIAN).putFloat(87.5f).array());
        assertEquals(87.5f, node.getBatteryLevel(), 0f);
        // After this four-byte reply the same module list is sent again, after which
        // getMotionSensor must return a sensor of type MOTION.
        node.processBytes(new byte[]{5, 0x12, 21, 0});
        node.processBytes(allModules);
        assertEquals(NodeEnums.ModuleType.MOTION, node.getMotionSensor().getModuleType());
    }

    @Test
    public void co2StartPacksItsSettingsGainsConvertInOhmsAndLogRangesGoInSeconds() {
        // startSensor sends its settings through controller, so the last entry of sent is that
        // command.
        new OxaSensor(controller, NodeEnums.ModuleLocation.PortA, NodeEnums.ModuleSubType.CO2, "000000000010").startSensor();
        // gain CO2 (8) and load 10; external reference, unset IntZ (both bits), positive bias 0; 3-lead
        assertEquals("$OXA,2,32,240,3,0,0$", sent.get(sent.size() - 1));
        // Gain settings convert to ohms: the 120 setting gives 120000 and the 350 setting gives
        // 350000.
        assertEquals(120000f, OxaSensor.TiaGainSetting.VTOxaTiaGainSetting120.toConversionUnit(), 0f);
        assertEquals(350000f, OxaSensor.TiaGainSetting.VTOxaTiaGainSetting350.toConversionUnit(), 0f);
        // The Date values are in milliseconds and appear in the command divided by 1000, 3600 s
        // apart. The clima data type is sent as 4.
        new DataLogSetting(controller).requestReadingsbyType(DataLogSetting.DataType.DataTypeClima, new Date(1700000000000L), new Date(1700003600000L));
        assertEquals("$DLOGFETCHRNG,4,1700000000,1700003600$", sent.get(sent.size() - 1));
    }

    @Test
    public void thermaTimestampedReadingsAdvanceFromTheStreamStart() {
        ThermaSensor therma = new ThermaSensor(controller, NodeEnums.ModuleLocation.PortA, "000000000004", NodeEnums.ModuleSubType.NONE, (byte) 3);
        node.setSensor(NodeEnums.ModuleLocation.PortA, therma);
        List<SensorReading<Float>> readings = new ArrayList<>();
        DefaultNotifier.instance().addThermaListener((sensor, reading) -> readings.add(reading));
        long before = System.currentTimeMillis();
        // The stream start is taken inside this call, so it falls between before and after.
        therma.setStreamModeIRTherma(true, false, 10, 0);
        long after = System.currentTimeMillis();
        byte[] packet = ByteBuffer.allocate(8).put((byte) 3).put((byte) 0x13).order(ByteOrder.LITTLE_ENDIAN).putFloat(36.6f).putShort((short) 250).array();
        // The same packet is sent twice, each ending in the short 250. The second reading is
        // expected at start + 250 + 250 = start + 500 ms, so the offsets add up from the stream
        // start.
        node.processBytes(packet);
        node.processBytes(packet);
        assertEquals(36.6f, readings.get(1).getValue(), 0f);
        long second = readings.get(1).getTimeStamp().getTime();
        assertEquals(2, readings.get(1).getTimeStampSource());
        assertEquals(true, second >= before + 500 && second <= after + 500);
    }
}
