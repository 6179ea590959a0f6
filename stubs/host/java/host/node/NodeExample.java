package host.node;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.welnemex.application.NodeApplication;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.BarCodeScanner;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.ClimaSensor;
import com.welnemex.framework.node.DataLogSetting;
import com.welnemex.framework.node.GPSSensor;
import com.welnemex.framework.node.IOSensor;
import com.welnemex.framework.node.LumaSensor;
import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.OxaSensor;
import com.welnemex.framework.node.ThermaSensor;
import com.welnemex.framework.node.ThermocoupleSensor;
import com.welnemex.framework.node.adapter.ConnectionAdapter;
import com.welnemex.framework.node.adapter.DataLoggingAdapter;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Screen;
import host.Start;
import torlalin.check.drivers.node.AppPreferences;

/**
 * The README's Node SDK example, a caller's part: initialise the framework, find the node (the
 * Node stand-in) by discovery, connect, read its battery, firmware and one Therma reading,
 * disconnect. Runs under Robolectric: tools/node-example.sh. With the system property node.module
 * (tools/node-example.sh -Dnode.module=clima) it reads that module instead: thermocouple, clima,
 * motion, oxa, gps, luma, barcode, io, datalog (the node's data log of a Clima module), or chroma
 * (a reading, the temperature, a white-point calibration, the look-up of the vendor named by
 * node.vendor, and the closest colours of its first colour set). Lines `node ...` on standard
 * input set the Node stand-in before discovery (see {@link NodeStandIn#set(String)}).
 */
@RunWith(RobolectricTestRunner.class)
public class NodeExample {

    public static void main(String[] args) {
        Start.run(NodeExample.class);
    }

    private volatile boolean done;
    private final String module = System.getProperty("node.module", "therma");
    private final String vendor = System.getProperty("node.vendor", "ACME");
    private final Set<String> reported = new HashSet<>();
    private NodeStandIn standIn;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NodeWebStandIn web = new NodeWebStandIn("1.14");
        standIn = NodeStandIn.install(false);
        standIn.set("therma 23.5");
        if (module.equals("chroma")) {
            standIn.plugChroma();
        } else if (!module.matches("therma|motion")) {
            standIn.set("module A " + (module.equals("datalog") ? "clima" : module));
        }
        if (System.console() == null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    standIn.set(line.trim().replaceFirst("^node\\s+", ""));
                }
            }
        }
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
                start(node);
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

            @Override
            public void onQuietModeUpdated(NodeDevice node) {
                if (module.equals("luma")) {
                    report("luma", "luma mode " + standIn.getModules().getLumaMode() + ", strobe " + standIn.getModules().getLumaStrobe() + " s");
                }
            }
        });
        listen();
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
        // The firmware check runs on the notifier's worker: once a task queued after it has run,
        // its answer is on the main looper.
        CountDownLatch checked = new CountDownLatch(1);
        ((DefaultNotifier) DefaultNotifier.instance()).submit(checked::countDown);
        checked.await(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        NodeApplication.unbindServiceAndReceiver();
        web.stop();
        NodeStandIn.remove();
        if (!done) {
            throw new AssertionError("the example did not finish");
        }
    }

    /** Starts the named module's readings once the node has told which modules it carries. */
    private void start(NodeDevice node) {
        switch (module) {
            case "therma":
                ThermaSensor therma = node.findSensor(NodeEnums.ModuleType.THERMA);
                therma.setStreamMode(true, false, 0.95f, 10, 0);
                break;
            case "thermocouple":
                ((ThermocoupleSensor) node.findSensor(NodeEnums.ModuleType.THERMOCOUPLE)).startSensor();
                break;
            case "clima":
                ((ClimaSensor) node.findSensor(NodeEnums.ModuleType.CLIMA)).startSensor();
                break;
            case "motion":
                node.getMotionSensor().setStreamMode(true, true);
                node.getMotionSensor().setOrientationStreamMode(true, true);
                break;
            case "oxa":
                ((OxaSensor) node.findSensor(NodeEnums.ModuleType.OXA)).startSensor();
                break;
            case "gps":
                ((GPSSensor) node.findSensor(NodeEnums.ModuleType.GPS)).startSensor();
                break;
            case "luma":
                LumaSensor luma = node.findSensor(NodeEnums.ModuleType.LUMA);
                luma.setLumaMode((short) 3);
                luma.setLumaStrobe(0.5f);
                node.requestQuietModeStatus();
                break;
            case "barcode":
                ((BarCodeScanner) node.findSensor(NodeEnums.ModuleType.BARCODE)).requestBarCodeScan();
                break;
            case "io":
                ((IOSensor) node.findSensor(NodeEnums.ModuleType.IO)).startSensor();
                break;
            case "datalog":
                node.getDatalogSettings().requestStart(new Date());
                node.getDatalogSettings().requestStop();
                node.getDatalogSettings().requestAllReadings();
                break;
            case "chroma":
                // the node completes its set-up again once the Chroma service has made its ChromaDevice
                Object chroma = node.findSensor(NodeEnums.ModuleType.CHROMA);
                if (chroma instanceof ChromaDevice) {
                    ((ChromaDevice) chroma).requestChromaReading();
                }
                break;
            default:
                throw new IllegalArgumentException("node.module: therma, thermocouple, clima, motion, oxa, gps, luma, barcode, io, datalog or chroma");
        }
    }

    /** Prints each reading once; when the module has reported all of them, disconnects. */
    private synchronized void report(String key, String text) {
        if (reported.add(key)) {
            System.out.println(text);
            int all = module.matches("motion|chroma") ? 5 : module.equals("clima") ? 4 : module.matches("oxa|gps|io") ? 2 : 1;
            if (reported.size() == all) {
                new AppPreferences(RuntimeEnvironment.getApplication()).getNODE().disconnect();
            }
        }
    }

    private void listen() {
        DefaultNotifier notifier = (DefaultNotifier) DefaultNotifier.instance();
        notifier.addThermaCoupleListener((sensor, reading) -> report("thermocouple", "thermocouple " + reading.getValue() + " C"));
        notifier.addClimaTemperatureListener((sensor, reading) -> report(reading.getTimeStampSource() == 1 ? "logged" : "temperature",
                (reading.getTimeStampSource() == 1 ? "logged at " + reading.getTimeStamp() + ": " : "") + "temperature " + reading.getValue() + " C"));
        notifier.addClimaPressureListener((sensor, reading) -> report("pressure", "pressure " + reading.getValue() + " Pa"));
        notifier.addClimaHumidityListener((sensor, reading) -> report("humidity", "humidity " + reading.getValue() + " %"));
        notifier.addClimaLightListener((sensor, reading) -> report("light", "light " + reading.getValue() + " lx"));
        notifier.addAccelerometerListener((sensor, r) -> report("accel", "accelerometer " + r.getX() + ", " + r.getY() + ", " + r.getZ() + " g"));
        notifier.addGyroscopeListener((sensor, r) -> report("gyro", "gyroscope " + r.getX() + ", " + r.getY() + ", " + r.getZ() + " deg/s"));
        notifier.addMagnetometerListener((sensor, r) -> report("mag", "magnetometer " + r.getX() + ", " + r.getY() + ", " + r.getZ() + " gauss"));
        notifier.addAHRSListener(new MotionSensor.OrientationListener() {
            @Override
            public void onYPRReading(MotionSensor sensor, VTYPRReading r) {
                report("ypr", "yaw, pitch, roll " + r.getYaw() + ", " + r.getPitch() + ", " + r.getRoll());
            }

            @Override
            public void onAHRSReading(MotionSensor sensor, VTQuatReading r) {
                report("quat", "quaternion " + r.getX() + ", " + r.getY() + ", " + r.getZ() + ", " + r.getW());
            }
        });
        notifier.addOxaListener(new OxaSensor.OxaListener() {
            @Override
            public void onOxaUpdate(OxaSensor sensor, SensorReading<Float> reading) {
                report("oxa", "oxa " + reading.getValue() + " ppm");
            }

            @Override
            public void onOxaBaselineUpdate(OxaSensor sensor, SensorReading<Float> reading) {
                report("baseline", "oxa baseline " + reading.getValue());
            }
        });
        notifier.addGPSListener(new GPSSensor.GPSListener() {
            @Override
            public void onCoordinatesUpdate(GPSSensor sensor, byte satellites, float hdop, float altitude, float wgs84MinusAltitude, byte fixType) {
                report("altitude", "altitude " + altitude + " m, " + satellites + " satellites");
            }

            @Override
            public void onCoordinatesUpdate(GPSSensor sensor, double latitude, double longitude, float speed, float heading) {
                report("position", "position " + latitude + ", " + longitude);
            }

            @Override
            public void onNoFix(GPSSensor sensor) {
                report("position", "no fix");
            }
        });
        notifier.addBarCodeScannerListener((scanner, reading) -> report("barcode", "barcode " + reading.getValue().trim()));
        notifier.addIOListener(new IOSensor.IOEventListener() {
            @Override
            public void transmittedIrq(IOSensor source, byte irq) {
            }

            @Override
            public void transmittedUartBuffer(IOSensor source, byte[] b) {
            }

            @Override
            public void transmittedA2DState(IOSensor source, byte channel, float value) {
                report("a2d", "a2d channel " + channel + ": " + value);
            }

            @Override
            public void transmittedPinStatus(IOSensor source, byte pinStates) {
                report("pins", "pins " + String.format("%02X", pinStates));
            }
        });
        listenToChroma(notifier);
        notifier.addDataLoggingListener(new DataLoggingAdapter() {
            @Override
            public void onOperationCompleted(NodeDevice node, DataLogSetting.Operation operation) {
                System.out.println("data log: " + operation);
            }
        });
    }

    /** Each Chroma answer asks for the next: reading, temperature, calibration, vendor, matches. */
    private void listenToChroma(DefaultNotifier notifier) {
        notifier.addChromaListener(new ChromaDevice.ChromaListener() {
            @Override
            public void onChromaReadingReceived(ChromaModuleInfo info, VTRGBCReading r) {
                if (!reported.contains("reading")) {
                    report("reading", String.format(Locale.ROOT, "Lab %.2f, %.2f, %.2f; XYZ %.2f, %.2f, %.2f; sRGB %.3f, %.3f, %.3f (D50)",
                            r.getD50L(), r.getD50a(), r.getD50b(), r.getD50X(), r.getD50Y(), r.getD50Z(), r.getD50srgbR(), r.getD50srgbG(), r.getD50srgbB()));
                    chroma().requestChromaTemp(true);
                }
            }

            @Override
            public void onChromaTemperatureReading(ChromaDevice chroma, Float temperature) {
                report("temperature", "chroma temperature " + temperature + " C");
                chroma.requestWhitePointCal();
            }

            @Override
            public void onWhitePointCalComplete(ChromaDevice chroma, boolean success) {
                report("calibration", "white point calibration " + (success ? "done" : "failed"));
                NodeApplication.getChromaServiceClient().lookupVendor(vendor);
            }
        });
        notifier.addChromaMatchListener(new ChromaDevice.ChromaMatchListener() {
            @Override
            public void onChromaMatchResults(ChromaModuleInfo info, VTRGBCReading reading, List<ChromaMatchColor> matches) {
                StringBuilder text = new StringBuilder("closest colours:");
                for (ChromaMatchColor match : matches) {
                    text.append(String.format(Locale.ROOT, "%n  %s, delta E %.2f", match.getName(), match.getDeltaE()));
                }
                report("matches", text.toString());
            }

            @Override
            public void onIncompatibleColorSet(ChromaModuleInfo info, ColorSet colorSet) {
                report("matches", "colour set " + colorSet + " has no table for this module");
            }

            @Override
            public void onVendorLookup(ChromaMatchVendor found, List<ColorSet> colorSets) {
                report("vendor", "vendor " + found.getName() + ", colour sets " + colorSets);
                chroma().requestChromaReading(colorSets.get(0), 3);
            }

            @Override
            public void onVendorRegistrationFailed(String code, String error) {
                System.out.println("vendor " + code + ": " + error);
                new AppPreferences(RuntimeEnvironment.getApplication()).getNODE().disconnect();
            }
        });
    }

    private ChromaDevice chroma() {
        return new AppPreferences(RuntimeEnvironment.getApplication()).getNODE().findSensor(NodeEnums.ModuleType.CHROMA);
    }
}
