package weldadex.driverapp.BarCodeScanner;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import weldadex.driverapp.activity.BarCodeScannerActivity;

/**
 * Runs on the scanner's main thread: starts the preview and hands one camera frame at a time to
 * the activity, which asks for the next with restartPreviewAndDecode.
 */
public final class BarCodeScannerHandler extends Handler {

    private static final int FRAME = 1;

    private final BarCodeScannerActivity activity;
    private final CameraManager cameraManager;
    private boolean running;

    public BarCodeScannerHandler(BarCodeScannerActivity activity, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        running = true;
        // requestPreviewFrame does nothing unless the preview runs, so the preview must start
        // first.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        // A frame already on its way when quitSynchronously ran is dropped here.
        if (message.what == FRAME && running && message.obj != null) {
            activity.handleDecode((Bitmap) message.obj);
        }
    }

    public void restartPreviewAndDecode() {
        if (running) {
            cameraManager.requestPreviewFrame(this, FRAME);
        }
    }

    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        // Clears frames queued before the stop; later ones fail the running test.
        removeMessages(FRAME);
    }
}
