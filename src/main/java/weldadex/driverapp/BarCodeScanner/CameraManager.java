package weldadex.driverapp.BarCodeScanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera onto the preview surface and hands single preview frames, as Bitmaps, to
 * a Handler.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    private final Context context;
    private Camera camera;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        // When the camera is already open, only the preview surface changes.
        if (theCamera == null) {
            theCamera = Camera.open();
            // Camera.open returns null on a device with no back-facing camera.
            if (theCamera == null) {
                throw new IOException("No camera on this device");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
    }

    /**
     * Safe when the camera is not open.
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            // Stopping first resets previewing, so startPreview works again after reopening.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Drops a pending frame request, so nothing reaches the handler after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Asks for the next preview frame; it reaches the handler as message what, with the frame as
     * a Bitmap in obj.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read for each frame; luminanceBitmap needs at least width *
                    // height bytes.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, luminanceBitmap(data, size.width, size.height)).sendToTarget();
                }
            });
        }
    }

    /**
     * Safe when the camera is not open.
     */
    public synchronized void focusOnTouch() {
        if (camera != null && previewing) {
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                // The camera may refuse to focus while it is busy; the next touch tries again.
            }
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * The Y plane of an NV21 frame as a grey bitmap, which is all the decoder reads.
     */
    private static Bitmap luminanceBitmap(byte[] nv21, int width, int height) {
        // A 640x480 frame gives 307200 pixels, taken from the first 307200 bytes of the NV21 data.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // & 0xff reads the byte as 0..255; without it, values above 127 would go negative and
            // spill into the alpha and colour bits.
            int y = nv21[i] & 0xff;
            // Opaque grey: y = 0x80 gives 0xff808080.
            pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
