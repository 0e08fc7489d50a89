/*
 * Holds the camera state that every camera shares, and turns InsightARManager's start and stop
 * requests into openCamera and closeCamera calls on a single, lazily made CameraSource.
 * setCallback wraps the manager's callback in a Listener that forwards its four events unchanged.
 * The volatile callback and state fields let the camera's thread see what another thread wrote.
 * openCamera stores the requested size and restarts the frame count and clock that getFps divides,
 * and getFocalLength derives a length in pixels from fovX and the current previewWidth.
 */
package com.netease.insightar.camera;

import android.content.Context;
import android.os.SystemClock;

import com.netease.insightar.ar.InsightARManager;

/**
 * The camera as InsightARManager sees it. The one instance is a CameraSource; this class keeps
 * what every camera shares and hands the camera's events on to the manager's callback.
 */
public abstract class CameraBase {

    /**
     * Values of state; closeCamera puts it back to STATE_CLOSED.
     */
    protected static final int STATE_CLOSED = 0;
    protected static final int STATE_OPENING = 1;
    protected static final int STATE_OPENED = 2;
    protected static final int STATE_ERROR = 3;

    /**
     * The camera's own events. They come from the camera's thread.
     */
    protected interface Listener {
        void onOpened();
        void onError(int errorCode);
        void onClosed();
        void onPreviewFrame(byte[] data, double ts);
    }

    private static CameraBase instance = null;

    protected String TAG = CameraBase.class.getSimpleName();
    /**
     * Volatile so that a write on one thread is seen by the camera's thread and the caller's.
     */
    protected volatile int state = STATE_CLOSED;
    /**
     * Replaced or cleared by setCallback; because it is volatile, the camera's thread reads the
     * latest value.
     */
    protected volatile Listener callback;
    // 0: front, otherwise back. AR tracks with the back camera.
    protected int facing = 1;
    // The requested size going into openCamera, the picked size once the camera is open.
    protected int previewWidth;
    protected int previewHeight;
    protected int previewFormat;
    protected float fovX;
    protected boolean continuousFocus = false;
    /**
     * Reset to 0 by openCamera; getFps divides it by the time since openedAt.
     */
    protected int frameCount = 0;

    /**
     * Stored by start and read back by getFrameRate.
     */
    private int frameRate;
    private long openedAt;

    /**
     * Synchronized so that two first calls cannot each create a CameraSource; every later call
     * returns the same object.
     */
    public synchronized static CameraBase getInstance() {
        if (instance == null) {
            instance = new CameraSource();
        }
        return instance;
    }

    /**
     * Takes the requested size and starts counting frames from now. Returns 0.
     */
    public int openCamera(Context context, int width, int height, boolean enableSensor) {
        previewWidth = width;
        previewHeight = height;
        continuousFocus = false;
        frameCount = 0;
        // elapsedRealtime keeps counting through deep sleep and is not moved by wall-clock
        // changes, so the interval in getFps keeps growing.
        openedAt = SystemClock.elapsedRealtime();
        return 0;
    }

    /**
     * Returns 1.
     */
    public int closeCamera() {
        state = STATE_CLOSED;
        return 1;
    }

    public abstract float getExposureValue();

    public abstract float getBrightness();

    public abstract float getContrast();

    public abstract void enableContinuousFocus();

    public abstract void resetFocus();

    public abstract void lockExposure();

    /**
     * Hands the camera's events on to cb; null detaches the manager.
     */
    public void setCallback(final InsightARManager.Callback cb) {
        if (cb == null) {
            callback = null;
            return;
        }
        // Each event goes straight to the matching method of cb, on the thread that raised it.
        callback = new Listener() {
            @Override
            public void onOpened() {
                cb.onCameraOpened();
            }

            @Override
            public void onError(int errorCode) {
                cb.onCameraError(errorCode);
            }

            @Override
            public void onClosed() {
                cb.onCameraDisconnected();
            }

            @Override
            public void onPreviewFrame(byte[] data, double ts) {
                cb.onFrameData(data, ts);
            }
        };
    }

    /**
     * Opens the camera at 1920x1080 when isFullHd, else at 1280x720, and returns openCamera's code.
     */
    public int start(Context context, int scale, int frameRate, boolean isFullHd) {
        this.frameRate = frameRate;
        // enableSensor is always passed as false from here.
        if (isFullHd) {
            return openCamera(context, 1920, 1080, false);
        }
        return openCamera(context, 1280, 720, false);
    }

    public int stop() {
        return closeCamera();
    }

    public int getWidth() {
        return previewWidth;
    }

    public int getHeight() {
        return previewHeight;
    }

    public int getFormat() {
        return previewFormat;
    }

    /**
     * The focal length in pixels, from the horizontal field of view and the preview width.
     */
    public float getFocalLength() {
        // Pinhole model: half the width divided by the tangent of half the field of view. With
        // previewWidth 1280 and fovX 90, 640 / tan(45°) = 640. While fovX is still 0, tan(0) is 0
        // and the result is infinity.
        return (float) (previewWidth * 0.5 / Math.tan(Math.toRadians(fovX * 0.5)));
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Frames delivered per second since the camera was opened.
     */
    public float getFps() {
        long elapsed = SystemClock.elapsedRealtime() - openedAt;
        // Guards the division when no whole millisecond has passed since openCamera; otherwise, 3
        // frames after 1000 ms give 3 * 1000 / 1000 = 3.0.
        if (elapsed <= 0) {
            return 0.0F;
        }
        return frameCount * 1000.0F / elapsed;
    }

    /**
     * The three wrappers below keep the names the manager calls and defer to the subclass's
     * abstract methods.
     */
    public void lockAutoExposure() {
        lockExposure();
    }

    public void enableAutoFocus() {
        enableContinuousFocus();
    }

    public void disableAutoFocus() {
        resetFocus();
    }

    // The Camera API that CameraSource uses gives none of these readings.
    public float getIso() {
        return 0.0F;
    }

    public float getExposureDuration() {
        return 0.0F;
    }

    public float getAperture() {
        return 0.0F;
    }
}
