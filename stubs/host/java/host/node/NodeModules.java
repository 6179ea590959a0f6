package host.node;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the Node stand-in, not SDK code: the sensor modules a Node can carry on its ports
 * (Thermocouple, Clima, Oxa, GPS, Luma, barcode scanner, IO; Therma is in {@link NodeStandIn}),
 * its Motion body (accelerometer, gyroscope, magnetometer, orientation, motion events, high-speed
 * capture, calibration) and its data log. It answers their "$...$" commands and streams their
 * readings as the packets the SDK's parsers read, all from its own state, which the Node SDK
 * example's `node ...` lines set (see {@link #set(String[])}).
 */
public class NodeModules {
    private static final String[] TYPES = {"luma", "clima", "therma", "oxa", "chroma", "arrtherm", "gps", "thermocouple", "climapro", "barcode", "io"};
    private static final int LOG_MEMORY = 65536;
    private static final int LOG_ENTRY = 12;
    private static final int LOG_BLOCK = 256;
    private static final short TICK = 20;

    private final NodeStandIn node;

    private float thermocouple = 180.5f;
    private float temperature = 22.5f;
    private int pressure = 101325;
    private float humidity = 45.67f;
    private float light = 320.5f;
    private final float[] accel = {0.5f, -0.25f, 1f};
    private final float[] gyro = {10f, -20f, 30f};
    private final float[] mag = {0.5f, -0.25f, 0.1f};
    private final float[] gyroOffset = new float[3];
    private final float[] magOffset = new float[3];
    private final float[] ypr = {10f, 20f, 30f};
    private final float[] quat = {0.1f, 0.2f, 0.3f, 0.9f};
    private float oxa = 12.5f;
    private float oxaBaseline = 0.25f;
    private boolean co2Calibrating;
    private double latitude = 48.1173;
    private double longitude = -11.5167;
    private boolean gpsFix = true;
    private int lumaMode;
    private float lumaStrobe;
    private String barcode = "4006381333931";
    private int pins;
    private int irqMask;
    private final int[] a2d = {1024, 512};
    private int uartBaud;
    private final java.io.ByteArrayOutputStream uartReceived = new java.io.ByteArrayOutputStream();

    private boolean thermocoupleStreaming;
    private final boolean[] climaStreaming = new boolean[3];
    private boolean climaTimestamps;
    private int koreSensors;
    private boolean koreTimestamps;
    private boolean koreTriggered;
    private int ahrs;
    private int oxaPort;
    private boolean gpsLocation;
    private boolean gpsAltitude;
    private boolean barcodeStreaming;
    private final boolean[] ioStreaming = new boolean[3];
    private int hsaFrequency;
    private final List<float[]> hsaSamples = new ArrayList<>();

    private boolean logging;
    private long logTime;
    private int logPeriod = 1;
    private boolean logAllowed = true;
    private final List<byte[]> log = new ArrayList<>();

    NodeModules(NodeStandIn node) {
        this.node = node;
    }

    /**
     * `module A|B NAME` (therma, clima, oxa, gps, thermocouple, luma, barcode, io, none),
     * `thermocouple C`, `clima C PA RH LUX`, `accel|gyro|mag X Y Z`, `ypr Y P R`, `quat X Y Z W`,
     * `oxa PPM`, `gps LAT LON` or `gps nofix`, `barcode TEXT`, `io pins HEX`, `io a2d CH RAW`,
     * `io uart TEXT`; false for any other word.
     */
    synchronized boolean set(String[] words) throws IOException {
        switch (words[0]) {
            case "module":
                int type = words[2].equals("none") ? -1 : java.util.Arrays.asList(TYPES).indexOf(words[2]);
                node.moduleTypes[words[1].equals("B") ? 1 : 0] = type;
                node.send(5, 0x07, node.moduleTypes[0], node.moduleTypes[1]);
                break;
            case "thermocouple":
                thermocouple = Float.parseFloat(words[1]);
                break;
            case "clima":
                temperature = Float.parseFloat(words[1]);
                pressure = Integer.parseInt(words[2]);
                humidity = Float.parseFloat(words[3]);
                light = Float.parseFloat(words[4]);
                if (logging) {
                    logTime += logPeriod * 60L;
                    log.add(climaLogEntry());
                }
                break;
            case "accel":
            case "gyro":
            case "mag":
            case "ypr":
            case "quat":
                float[] values = words[0].equals("accel") ? accel : words[0].equals("gyro") ? gyro
                        : words[0].equals("mag") ? mag : words[0].equals("ypr") ? ypr : quat;
                for (int i = 0; i < values.length; i++) {
                    values[i] = Float.parseFloat(words[i + 1]);
                }
                if (words[0].equals("accel")) {
                    if (koreTriggered) {
                        node.send(1, 0x10, 0, 1);
                    }
                    if (hsaFrequency > 0) {
                        hsaSamples.add(accel.clone());
                    }
                }
                break;
            case "oxa":
                oxa = Float.parseFloat(words[1]);
                break;
            case "gps":
                gpsFix = !words[1].equals("nofix");
                if (gpsFix) {
                    latitude = Double.parseDouble(words[1]);
                    longitude = Double.parseDouble(words[2]);
                }
                break;
            case "barcode":
                barcode = words[1];
                if (barcodeStreaming) {
                    sendBarcode();
                }
                break;
            case "io":
                if (words[1].equals("pins")) {
                    int changed = (pins ^ Integer.parseInt(words[2], 16)) & irqMask;
                    pins = Integer.parseInt(words[2], 16);
                    if (changed != 0) {
                        node.send(13, 0x04, changed);
                    }
                } else if (words[1].equals("a2d")) {
                    a2d[Integer.parseInt(words[2])] = Integer.parseInt(words[3]);
                } else {
                    byte[] text = words[2].getBytes();
                    node.send(13, 0x01, ByteBuffer.allocate(33).put((byte) text.length).put(text).array());
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public int getLumaMode() {
        return lumaMode;
    }

    public float getLumaStrobe() {
        return lumaStrobe;
    }

    public int getUartBaud() {
        return uartBaud;
    }

    /** What the IO module's UART received: the announced bytes of each chunk sent to it. */
    public synchronized String getUartReceived() {
        return uartReceived.toString();
    }

    synchronized void receiveUart(byte[] bytes) {
        uartReceived.write(bytes, 0, bytes.length);
    }

    /** The link ended: every stream stops. */
    synchronized void stop() {
        thermocoupleStreaming = false;
        java.util.Arrays.fill(climaStreaming, false);
        java.util.Arrays.fill(ioStreaming, false);
        koreSensors = ahrs = oxaPort = 0;
        gpsLocation = gpsAltitude = barcodeStreaming = koreTriggered = false;
    }

    /** Answers a module's command; false when it is none of theirs. */
    synchronized boolean answer(String[] f) throws IOException {
        switch (f[0]) {
            case "TCPL":
                thermocoupleStreaming = f[1].equals("1");
                break;
            case "CLIMA":
                for (int i = 0; i < 3; i++) {
                    climaStreaming[i] = f[i + 1].equals("1");
                }
                climaTimestamps = f[6].equals("1");
                break;
            case "KORE":
                koreSensors = (f[1].equals("1") ? 1 : 0) | (f[2].equals("1") ? 2 : 0) | (f[3].equals("1") ? 4 : 0);
                koreTriggered = koreSensors != 0 && Integer.parseInt(f[4]) > 0;
                koreTimestamps = f[6].equals("1");
                break;
            case "KORECONF":
                // accelerometer: high-pass mode, filter, data rate, scale 1 (4 g); gyroscope: data
                // rate, filter, scale 1 (500 dps), high-pass mode; magnetometer: gain 1, data rate
                node.send(5, 0x14, 0, 0, 5, 1, 3, 0, 1, 0, 1, 4);
                break;
            case "KORECAL":
                float[] offset = f[1].equals("2") ? gyroOffset : magOffset;
                System.arraycopy(f[1].equals("2") ? gyro : mag, 0, offset, 0, 3);
                break;
            case "AHRS":
                ahrs = Integer.parseInt(f[1]);
                break;
            case "HSAC":
                if (f[1].equals("1")) {
                    hsaFrequency = Integer.parseInt(f[2]);
                    hsaSamples.clear();
                    hsaSamples.add(accel.clone());
                    node.send(0x15, 0x02, 0, 1);
                } else if (hsaFrequency > 0) {
                    hsaFrequency = -hsaFrequency;
                    hsaSamples.add(accel.clone());
                    node.send(0x15, 0x02, 0, 0);
                    node.send(0x15, 0x02, 0, 2);
                }
                break;
            case "HSACF": {
                ByteBuffer packet = ByteBuffer.allocate(10 + 6 * hsaSamples.size());
                packet.putInt(hsaSamples.size()).order(ByteOrder.LITTLE_ENDIAN).putFloat(Math.abs(hsaFrequency)).put((byte) 0).put((byte) 1);
                packet.order(ByteOrder.BIG_ENDIAN);
                // high-speed capture is at 8 g (16 g above firmware 20.9), whatever KORECONF says
                float full = node.firmware() > 20.9f ? 16 : 8;
                for (float[] sample : hsaSamples) {
                    putAxes(packet, sample, new float[3], 32767 / full, 32767 / full);
                }
                node.send(0x15, 0x01, packet.array());
                node.send(0x15, 0x01, new byte[10]);
                hsaFrequency = 0;
                break;
            }
            case "OXABP?":
                node.send(7, 0x11 + Integer.parseInt(f[1]), floatLE(oxaBaseline));
                break;
            case "OXABP":
                oxaBaseline = Float.parseFloat(f[2]);
                break;
            case "OXA":
                oxaPort = Integer.parseInt(f[1]);
                break;
            case "OXACO2BGCAL":
                co2Calibrating = true;
                node.send(7, 0x20, 3);
                break;
            case "OXACO2NCAL":
                node.send(7, 0x20, 3);
                node.send(7, 0x20, 1);
                break;
            case "OXACO2BGCALCANCEL":
                if (co2Calibrating) {
                    co2Calibrating = false;
                    node.send(7, 0x20, 2);
                }
                break;
            case "GPS":
                gpsLocation = f[1].equals("1");
                gpsAltitude = f[2].equals("1");
                break;
            case "GPS_PD":
                gpsLocation = gpsAltitude = false;
                break;
            case "LUMA":
                lumaMode = Integer.parseInt(f[1]);
                break;
            case "LUMASTROBE":
                lumaStrobe = Float.parseFloat(f[1]);
                break;
            case "BARC":
                barcodeStreaming = f[1].equals("2");
                if (f[1].equals("1")) {
                    sendBarcode();
                }
                break;
            case "IO_STREAM":
                for (int i = 0; i < 3; i++) {
                    ioStreaming[i] = f[i + 1].equals("1");
                }
                break;
            case "IO_A2D":
                sendA2D(Integer.parseInt(f[1]));
                break;
            case "IO_PIN":
                int mask = Integer.parseInt(f[1], 16);
                pins = (pins & ~mask) | (Integer.parseInt(f[2], 16) & mask);
                node.send(13, 0x02, pins);
                break;
            case "IO_INIT_PINS":
                irqMask = Integer.parseInt(f[2], 16);
                break;
            case "IO_INIT_UART":
                uartBaud = Integer.parseInt(f[1]);
                break;
            case "IO_PD":
                java.util.Arrays.fill(ioStreaming, false);
                break;
            case "DLOG":
                logging = !f[1].equals("0");
                if (logging) {
                    logTime = Long.parseLong(f[1]);
                    if (node.moduleTypes[0] == 1 || node.moduleTypes[1] == 1) {
                        log.add(climaLogEntry());
                    }
                }
                break;
            case "DLOG?":
                node.send(0x20, 0x01, logging ? 1 : 0);
                break;
            case "DLOGP":
                logPeriod = Integer.parseInt(f[1]);
                break;
            case "DLOGP?":
                node.send(0x20, 0x02, logPeriod);
                break;
            case "DLOGA":
                if (f.length > 1) {
                    logAllowed = f[1].equals("1");
                } else {
                    node.send(0x20, 0x03, logAllowed ? 1 : 0);
                }
                break;
            case "DLOGFREE":
                node.send(0x20, 0x04, intLE(LOG_MEMORY - LOG_ENTRY * log.size()));
                break;
            case "DLOGFETCH":
                if (f.length > 1) {
                    node.send(0x20, 0x06, intLE(f[1].equals("4") ? log.size() : 0));
                    break;
                }
                for (byte[] entry : log) {
                    node.send(0x20, 0x88, java.util.Arrays.copyOf(entry, 4));
                    node.send(4, 0x00, java.util.Arrays.copyOfRange(entry, 4, LOG_ENTRY));
                }
                node.send(0x20, 0x05, 0);
                break;
            case "DLOGCLEAR":
                log.clear();
                node.send(0x20, 0x05, 1);
                break;
            case "DLOGCBB": {
                // the entries that start in blocks f[1]..f[2] of the log memory
                int from = Math.min(log.size(), (Integer.parseInt(f[1]) * LOG_BLOCK + LOG_ENTRY - 1) / LOG_ENTRY);
                int to = Math.min(log.size(), ((Integer.parseInt(f[2]) + 1) * LOG_BLOCK + LOG_ENTRY - 1) / LOG_ENTRY);
                log.subList(from, to).clear();
                node.send(0x20, 0x05, 1);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /** One step of every stream that is on. */
    synchronized void stream() throws IOException {
        if (thermocoupleStreaming) {
            node.send(9, 0x00, floatLE(thermocouple));
        }
        if (climaStreaming[0]) {
            node.send(4, climaTimestamps ? 0x10 : 0x00, withTick(climaTemperatureAndPressure(), climaTimestamps));
        }
        if (climaStreaming[1]) {
            byte[] raw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) Math.round(humidity * 100)).array();
            node.send(4, climaTimestamps ? 0x11 : 0x01, withTick(raw, climaTimestamps));
        }
        if (climaStreaming[2]) {
            node.send(4, climaTimestamps ? 0x13 : 0x03, withTick(floatLE(light), climaTimestamps));
        }
        if (koreSensors != 0) {
            ByteBuffer packet = ByteBuffer.allocate(18);
            if ((koreSensors & 1) != 0) {
                putAxes(packet, accel, new float[3], 32767 / 4f, 32767 / 4f);
            }
            if ((koreSensors & 2) != 0) {
                putAxes(packet, gyro, gyroOffset, 32767 / 500f, 32767 / 500f);
            }
            if ((koreSensors & 4) != 0) {
                putAxes(packet, mag, magOffset, 1100, 980);
            }
            byte[] axes = java.util.Arrays.copyOf(packet.array(), packet.position());
            node.send(1, koreSensors | (koreTimestamps ? 8 : 0), withTick(axes, koreTimestamps));
        }
        if ((ahrs & 1) != 0) {
            node.send(2, 0x01, floatsLE(ypr[0], ypr[1], ypr[2]));
        }
        if ((ahrs & 2) != 0) {
            node.send(2, 0x02, floatsLE(quat[3], quat[0], quat[1], quat[2]));
        }
        if (oxaPort != 0) {
            // the start's port field is 2 for port A, 3 for port B; its readings come as 0x01, 0x02
            node.send(7, oxaPort - 1, floatLE(oxa));
        }
        if (gpsLocation && !gpsFix) {
            node.send(10, 0x04, 0);
        } else if (gpsLocation) {
            ByteBuffer packet = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN).putFloat(1.5f).putFloat(90f);
            packet.put(degreesAndMinutes(latitude, 2).getBytes()).put((byte) (latitude < 0 ? 'S' : 'N'));
            packet.put(degreesAndMinutes(longitude, 3).getBytes()).put((byte) (longitude < 0 ? 'W' : 'E'));
            node.send(10, 0x01, packet.array());
        }
        if (gpsAltitude && gpsFix) {
            // The altitude packet always carries the same figures (0.9, 520, 47.5, 8 and 1)
            // whatever coordinates `gps LAT LON` has set, unlike a real GPS receiver, whose
            // figures come from its current fix.
            node.send(10, 0x02, ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                    .putFloat(0.9f).putFloat(520f).putFloat(47.5f).put((byte) 8).put((byte) 1).array());
        }
        if (ioStreaming[0]) {
            node.send(13, 0x02, pins);
        }
        for (int channel = 0; channel < 2; channel++) {
            if (ioStreaming[channel + 1]) {
                sendA2D(channel);
            }
        }
    }

    private void sendBarcode() throws IOException {
        byte[] text = barcode.getBytes();
        node.send(0x0C, 0x0C, java.util.Arrays.copyOf(text, text.length + 1));
    }

    private void sendA2D(int channel) throws IOException {
        node.send(13, 0x03, channel, a2d[channel] & 0xFF, a2d[channel] >> 8);
    }

    private byte[] climaTemperatureAndPressure() {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(Math.round(temperature * 10)).putInt(pressure).array();
    }

    private byte[] climaLogEntry() {
        return ByteBuffer.allocate(LOG_ENTRY).order(ByteOrder.LITTLE_ENDIAN).putInt((int) logTime).put(climaTemperatureAndPressure()).array();
    }

    /** Three big-endian raw counts: (value - offset) * counts per unit, the last axis by its own. */
    private static void putAxes(ByteBuffer packet, float[] values, float[] offset, float perUnit, float zPerUnit) {
        packet.putShort((short) Math.round((values[0] - offset[0]) * perUnit));
        packet.putShort((short) Math.round((values[1] - offset[1]) * perUnit));
        packet.putShort((short) Math.round((values[2] - offset[2]) * zPerUnit));
    }

    /** The reading, and with timestamps the milliseconds since the last one. */
    private static byte[] withTick(byte[] reading, boolean timestamps) {
        if (!timestamps) {
            return reading;
        }
        // The added interval is always TICK (20 ms), however long it has really been since the
        // previous reading, unlike a real device, which measures the time between readings.
        return ByteBuffer.allocate(reading.length + 2).order(ByteOrder.LITTLE_ENDIAN).put(reading).putShort(TICK).array();
    }

    /** NMEA's DDMM.MMMM (or DDDMM.MMMM) of a coordinate, without its sign. */
    private static String degreesAndMinutes(double coordinate, int digits) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        return String.format(Locale.ROOT, "%0" + digits + "d%07.4f", degrees, (value - degrees) * 60);
    }

    private static byte[] floatLE(float value) {
        return floatsLE(value);
    }

    private static byte[] floatsLE(float... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    private static byte[] intLE(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
