package torlalin.check.fragments;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import torlalin.check.R;

/**
 * Shows the camera preview and reports the text of every QR code found in a preview frame to the
 * hosting activity. The camera is opened in onResume and released in onPause; ScanActivity also
 * calls these two directly when the user switches tabs. The camera is opened on the main thread,
 * so its preview frames, and with them the results, arrive on the main thread.
 */
public class QRCodeFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QRCodeFragment";

    private QRCodeListener mListener;
    private Camera camera = null;
    /**
     * Set while the preview surface exists; the preview is shown only once both the surface and
     * the camera are there.
     */
    private SurfaceHolder surfaceHolder = null;
    private Camera.Size previewSize;
    private QRCodeReader reader = new QRCodeReader();

    public QRCodeFragment() {
    }

    public static QRCodeFragment newInstance() {
        return new QRCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrcode, container, false);
        SurfaceView preview = (SurfaceView) view.findViewById(R.id.cameraPreview);
        preview.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof QRCodeListener) {
            mListener = (QRCodeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement QRCodeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    /**
     * Does nothing while the camera is already open, so the direct calls from ScanActivity and
     * the lifecycle calls may meet.
     */
    private void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available", e);
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Preview frames come in the camera's default NV21 format, whose first width * height bytes
     * are the luminance that the decoder reads. A frame without a readable QR code is skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = reader.decode(bitmap);
            Log.i(TAG, "qrCode: " + result.getText());
            if (mListener != null) {
                mListener.qrCodeResult(result.getText());
            }
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            reader.reset();
        }
    }

    public interface QRCodeListener {
        void qrCodeResult(String qrCode);
    }
}
