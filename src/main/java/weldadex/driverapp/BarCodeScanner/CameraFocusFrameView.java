/*
 * Draws the scanner viewfinder: a half-transparent grey mask around a framing rectangle, with a
 * pulsing red line across its middle that is redrawn every 80 ms. The framing rectangle and the
 * screen size are static, so all instances and outside callers share them through the static
 * getters and setFramingRect. onDraw records the canvas size, and getRectFrame then derives the
 * rectangle from it on first use. Until a camera manager is set, nothing is drawn and no redraw is
 * scheduled.
 */
package weldadex.driverapp.BarCodeScanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CameraFocusFrameView extends View {

    private static final long ANIMATION_DELAY = 80L;

    /**
     * Margin in pixels added around the frame for the region that is redrawn.
     */
    private static final int POINT_SIZE = 6;

    private static int screenWidth;
    private static int screenHeight;
    public static int getScreenWidth() {
        return screenWidth;
    }
    public static  int getScreenHeight() {
        return screenHeight;
    }


    private CameraManager cameraManager;

    private final Paint paint;
    private final int frameColor;
    private final int laserColor;
    /**
     * Eight alpha steps; at 80 ms per frame, one full pulse takes 640 ms.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private int scannerAlpha;
    private static Rect framingRect;
    public static Rect getFramingRect() {
        return framingRect;
    }
    public static void setFramingRect(Rect framingRect) {
        CameraFocusFrameView.framingRect = framingRect;
    }

    public CameraFocusFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frameColor = 0xff444444;
        laserColor = 0xffff0000;
        scannerAlpha = 0;
        setFocusable(true);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // With no camera manager the draw loop does not start; drawFocusFrame can restart it
        // later.
        if (cameraManager == null) {
            return;
        }
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        Rect frame = getRectFrame();
        if (frame == null) {
            return;
        }
        paint.setColor(frameColor);
        paint.setAlpha(128);
        // The mask is four bands: above the frame, to its left, to its right, and below it. The +1
        // offsets leave the frame's right and bottom edge pixels unmasked.
        canvas.drawRect(0, 0, screenWidth, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, screenWidth, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, screenWidth, screenHeight, paint);

        paint.setColor(laserColor);
        paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
        // Moves to the next alpha step and wraps from index 7 back to 0.
        scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
        // For a frame with top 640 and height 640, middle is 960, so the line covers rows 959 to
        // 961, inset 2 px from each side.
        int middle = frame.height() / 2 + frame.top;
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 2, middle + 1, paint);

        // Only the frame plus a 6 px margin is invalidated, which keeps the animation going
        // without a full-view redraw request.
        postInvalidateDelayed(ANIMATION_DELAY,
                frame.left - POINT_SIZE,
                frame.top - POINT_SIZE,
                frame.right + POINT_SIZE,
                frame.bottom + POINT_SIZE);
    }

    /**
     * Invalidates the whole view, which starts the draw loop again, for example after a camera
     * manager has been set.
     */
    public void drawFocusFrame() {
        invalidate();
    }

    /**
     * On a 1080 by 1920 screen this gives left 108, top 640, right 972 and bottom 1280. The result
     * is cached in the static field, so later size changes only take effect after
     * setFramingRect(null); a call before any onDraw uses sizes of 0.
     */
    public synchronized Rect getRectFrame() {
        if (framingRect == null) {
            int leftOffset = screenWidth / 10;
            int topOffset = screenHeight / 3;
            int rightOffset = screenWidth * 9 / 10;
            int bottomOffset = screenHeight * 2 / 3;
            framingRect = new Rect(leftOffset, topOffset, rightOffset, bottomOffset);
        }
        return framingRect;
    }
}
