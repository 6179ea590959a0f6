package host;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Device stand-in, not app code: the phone's camera under Robolectric. A shadow of
 * android.hardware.Camera on Robolectric's ShadowCamera that remembers the camera the app has open.
 * {@link #show(String)} is the camera seeing a QR code: it renders the text with ZXing's
 * QRCodeWriter into an NV21 frame of the camera's preview size (luminance plane black on white,
 * neutral chroma) and hands it to the open camera's preview callback. The start's `qr TEXT`
 * command calls it.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private static Camera openCamera = null;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        openCamera = ShadowCamera.open(cameraId);
        return openCamera;
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        if (openCamera == camera) {
            openCamera = null;
        }
    }

    @Resetter
    public static void reset() {
        openCamera = null;
    }

    public static void show(String text) throws WriterException {
        if (openCamera == null) {
            throw new IllegalStateException("no camera is open");
        }
        Camera.Size size = openCamera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        ((CameraStandIn) Shadow.extract(openCamera)).invokePreviewCallback(frame);
    }
}
