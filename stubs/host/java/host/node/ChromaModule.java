package host.node;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The Node stand-in's Chroma module, not SDK code: a Chroma 2.1 colour sensor (serial 0C4021001337)
 * that NodeStandIn plugs into port B. It looks at a sample, a D50 Lab colour, and answers the
 * reading command ($VERA,...$) with the error, red, green and blue counts its sensor gives for that
 * sample, and the temperature command ($VERAT,...$) with its temperature. Its sensor mixes the
 * sample's D50 XYZ linearly and responds with the non-linearity that VTRGBCReading corrects for;
 * its lamp scales all counts (1 as calibrated; a dimmer lamp is what a white-point calibration on
 * the module's white tile makes up for). The calibration record the Chroma web stand-in serves for
 * this module (stubs/host/data/chroma/chroma.json) holds this sensor's counts, with the lamp at 1,
 * for the 24 reference patches, its white tile (95, -0.5, 1.5) and its black point.
 * As a Chroma 1.0 module (`node chroma model 1.0`) it holds its calibration itself: a 512-byte
 * memory of 16 blocks that the crypto read ($CRYPTORD,...$) sends in half blocks and the crypto
 * write ($CRYPTOWB,port,block,...$) fills; from byte 36 it holds this sensor's big-endian counts for
 * the 52 reference patches of the 1.0 calibration (stubs/host/data/chroma/chroma10.csv).
 * In the example: `node chroma L a b` (the sample), `node chroma lamp F`, `node chroma temp C`,
 * `node chroma model 1.0|2.1`.
 */
public class ChromaModule {
    static final byte[] SERIAL = {0x0C, 0x40, 0x21, 0x00, 0x13, 0x37};
    static final int TYPE = 4;
    static final int SUBTYPE = 5;
    /** Counts for a sample the sensor sees as 100 % on each channel (the reference white patch). */
    private static final double[] WHITE_COUNTS = {30000, 32000, 28000};
    /** The sensor's mix of D50 XYZ, scaled so that the reference white patch reads 100 %. */
    private static final double[][] MIX = mix(new double[][]{{0.90, 0.12, -0.02}, {0.05, 0.93, 0.02}, {0.00, 0.08, 0.92}},
            new double[]{87.81521398, 91.31354169, 73.97952287});

    private volatile double[] sample = {95.0, -0.5, 1.5};
    private volatile double lamp = 1;
    private volatile float temperature = 24.5f;
    private volatile String model = "2.1";
    private final byte[] memory = new byte[512];

    ChromaModule() throws IOException {
        List<String> patches = Files.readAllLines(Paths.get("stubs/host/data/chroma/chroma10.csv"));
        ByteBuffer counts = ByteBuffer.wrap(memory, 36, 52 * 6);
        for (String patch : patches) {
            for (String count : patch.split(",")) {
                counts.putShort((short) Integer.parseInt(count));
            }
        }
    }

    /** The module subtype the node reports: 0 for Chroma 1.0, 5 for 2.1. */
    int subtype() {
        return model.equals("1.0") ? 0 : SUBTYPE;
    }

    /** The crypto write: a block of the memory. */
    void write(int block, byte[] data) {
        System.arraycopy(data, 0, memory, block * 32, Math.min(32, data.length));
    }

    /** `L a b`, `lamp F`, `temp C`, `model 1.0|2.1`. */
    void set(String[] words) {
        switch (words[0]) {
            case "model":
                model = words[1];
                break;
            case "lamp":
                lamp = Double.parseDouble(words[1]);
                break;
            case "temp":
                temperature = Float.parseFloat(words[1]);
                break;
            default:
                sample = new double[]{Double.parseDouble(words[0]), Double.parseDouble(words[1]), Double.parseDouble(words[2])};
        }
    }

    /**
     * The packets (prefix, sub-prefix, payload; one after another) answering a Chroma command, or
     * null for another module's command.
     */
    byte[] answer(String[] fields) {
        switch (fields[0]) {
            case "VERA": {
                int[] counts = counts(sample);
                ByteBuffer packet = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) 6).put((byte) 0);
                packet.putShort((short) 0);
                for (int count : counts) {
                    packet.putShort((short) count);
                }
                return packet.array();
            }
            case "VERAT":
                return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 6).put((byte) 2).putFloat(temperature).array();
            case "CRYPTORD": {
                ByteBuffer packets = ByteBuffer.allocate(32 * 20);
                for (int half = 0; half < 32; half++) {
                    packets.put((byte) 5).put((byte) 0x10).put((byte) (half / 2)).put((byte) (half % 2)).put(memory, half * 16, 16);
                }
                return packets.array();
            }
            default:
                return null;
        }
    }

    /** Red, green and blue counts for a D50 Lab sample. */
    int[] counts(double[] lab) {
        return countsOfXyz(labToXyz(lab));
    }

    /** Red, green and blue counts for a sample's D50 XYZ (0..100). */
    int[] countsOfXyz(double[] xyz) {
        double[] t = new double[3];
        for (int i = 0; i < 3; i++) {
            t[i] = MIX[i][0] * xyz[0] + MIX[i][1] * xyz[1] + MIX[i][2] * xyz[2];
        }
        // The sensor's percentages of white, whose non-linearity VTRGBCReading.senseToNLSense undoes.
        double g = t[1];
        double r = ((1 + 0.0007 * g) - Math.sqrt(Math.pow(1 + 0.0007 * g, 2) - 0.006 * t[0])) / 0.003;
        double b = (1 - Math.sqrt(1 - 0.0064 * (t[2] - 0.0012 * g * r))) / 0.0032;
        double[] percent = {r, g, b};
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            counts[i] = (int) Math.round(Math.max(0, Math.min(65535, WHITE_COUNTS[i] * percent[i] / 100 * lamp)));
        }
        return counts;
    }

    private static double[] labToXyz(double[] lab) {
        double fy = (lab[0] + 16) / 116;
        double[] f = {fy + lab[1] / 500, fy, fy - lab[2] / 200};
        double[] white = {96.422, 100.0, 82.521};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = white[i] * (f[i] > 6.0 / 29 ? f[i] * f[i] * f[i] : (116 * f[i] - 16) * 27 / 24389);
        }
        return xyz;
    }

    /** Scales each row of the mix so that the white patch gives the non-linear image of 100 % (92, 100, 96). */
    private static double[][] mix(double[][] mix, double[] white) {
        double[] target = {92, 100, 96};
        for (int i = 0; i < 3; i++) {
            double value = mix[i][0] * white[0] + mix[i][1] * white[1] + mix[i][2] * white[2];
            for (int j = 0; j < 3; j++) {
                mix[i][j] *= target[i] / value;
            }
        }
        return mix;
    }
}
