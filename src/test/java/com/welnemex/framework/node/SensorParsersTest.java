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
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SensorParsersTest {
    private final NodeDevice node = new NodeDevice(null, "00:00:00:00:00:02") {
        @Override public boolean sendBytes(byte[] data, int offset, int length) { return true; }
        @Override public void connect() { }
        @Override public void disconnect() { }
    };
    private final CommunicationController controller = new CommunicationController() {
        @Override public void connect(String address) { }
        @Override public void disconnect(String address) { }
        @Override public boolean sendString(String text) { return true; }
        @Override public boolean sendBytes(byte[] data, int offset, int length) { return true; }
    };

    @Test
    public void gpsPacketsGiveSignedCoordinatesSatellitesAndNoFix() {
        node.setSensor(NodeEnums.ModuleLocation.PortB, new GPSSensor(controller, NodeEnums.ModuleLocation.PortB, "000000000001", (byte) 1));
        List<Object> seen = new ArrayList<>();
        DefaultNotifier.instance().addGPSListener(new GPSSensor.GPSListener() {
            @Override public void onCoordinatesUpdate(GPSSensor s, byte satellites, float hdop, float altitude, float wgs84, byte fix) { seen.add(satellites); }
            @Override public void onCoordinatesUpdate(GPSSensor s, double latitude, double longitude, float speed, float heading) { seen.add(latitude); seen.add(longitude); }
            @Override public void onNoFix(GPSSensor s) { seen.add("no fix"); }
        });
        ByteBuffer position = ByteBuffer.allocate(31).put((byte) 10).put((byte) 1).order(ByteOrder.LITTLE_ENDIAN).putFloat(0f).putFloat(0f);
        position.put("3351.0000S15112.0000E".getBytes());
        node.processBytes(position.array());
        node.processBytes(ByteBuffer.allocate(16).put((byte) 10).put((byte) 2).put(new byte[12]).put((byte) 7).put((byte) 1).array());
        node.processBytes(new byte[]{10, 4, 0});
        assertEquals(-33.85, (double) seen.get(0), 1e-9);
        assertEquals(151.2, (double) seen.get(1), 1e-9);
        assertEquals((byte) 7, seen.get(2));
        assertEquals("no fix", seen.get(3));
    }

    @Test
    public void koreConfigurationSetsTheMotionScales() {
        MotionSensor motion = new MotionSensor("000000000003", controller, 1.12f);
        node.setMotionSensor(motion);
        node.processBytes(new byte[]{5, 0x14, 0, 0, 5, 0, 3, 0, 0, 0, 2, 4});
        assertEquals(2, motion.getAccScale());
        assertEquals(250, motion.getGyroScale());
        assertEquals(855, motion.getMagXYScale());
        assertEquals(760, motion.getMagZScale());
    }

    @Test
    public void thermaTimestampedReadingsAdvanceFromTheStreamStart() {
        ThermaSensor therma = new ThermaSensor(controller, NodeEnums.ModuleLocation.PortA, "000000000004", NodeEnums.ModuleSubType.NONE, (byte) 3);
        node.setSensor(NodeEnums.ModuleLocation.PortA, therma);
        List<SensorReading<Float>> readings = new ArrayList<>();
        DefaultNotifier.instance().addThermaListener((sensor, reading) -> readings.add(reading));
        long before = System.currentTimeMillis();
        therma.setStreamModeIRTherma(true, false, 10, 0);
        long after = System.currentTimeMillis();
        byte[] packet = ByteBuffer.allocate(8).put((byte) 3).put((byte) 0x13).order(ByteOrder.LITTLE_ENDIAN).putFloat(36.6f).putShort((short) 250).array();
        node.processBytes(packet);
        node.processBytes(packet);
        assertEquals(36.6f, readings.get(1).getValue(), 0f);
        long second = readings.get(1).getTimeStamp().getTime();
        assertEquals(2, readings.get(1).getTimeStampSource());
        assertEquals(true, second >= before + 500 && second <= after + 500);
    }
}
