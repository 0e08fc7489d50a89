/*
 * Bridges Android camera and motion-sensor events into a native AR engine loaded from the AREngine
 * library. One shared Callback instance receives events from the CameraBase and ImuSensor
 * singletons and forwards each to a matching native method, reading the camera parameters first
 * for open and change events. Start and stop helpers keep imuStarted and cameraStarted flags so a
 * repeated start does nothing, and the camera getters return zero until the camera has started.
 * Static checks report camera permission and whether the device has the sensors, OS level and CPU
 * architecture the engine needs.
 */
package com.netease.insightar.ar;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.netease.insightar.camera.CameraBase;
import com.netease.insightar.camera.ImuSensor;
import com.netease.insightar.utils.ArLog;

public class InsightARManager {

    private static final String TAG = InsightARManager.class.getSimpleName();


    /**
     * Set only after a start call returned 0, and cleared by the stop helpers.
     */
    private boolean imuStarted = false;
    private boolean cameraStarted = false;

    private CameraBase cameraController;
    private ImuSensor imuSensor;

    /**
     * The argument is not used. Both controllers are process-wide singletons, so every manager
     * shares the same camera and sensor objects.
     */
    public InsightARManager(ContextWrapper contextWrapper) {
        cameraController = CameraBase.getInstance();
        imuSensor = ImuSensor.getInstance();

    }

    /**
     * Returns 1 when the app still needs the CAMERA runtime permission and 0 otherwise. Below
     * Android 6.0 permissions are granted at install, so the check is skipped and 0 is returned.
     */
    public static int checkPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public interface Callback {
        void onCameraOpened();
        void onCameraError(int errorCode);
        void onIMUData(int sample_type, double[] data, double ts);
        void onFrameData(byte[] data, double ts);
        void onCameraChanged();
        void onSensorError(int errorCode);
        void onCameraDisconnected();
        void onSensorStarted();
    }

    /**
     * One instance is handed to both controllers, so camera and sensor events all end up in this
     * object's native methods.
     */
    private Callback callback = new Callback() {
        @Override
        public void onCameraOpened() {

            // Width, height, format, focal length and frame rate are read after the controller
            // reports opening, so the native side gets the values the camera actually uses.
            int w = cameraController.getWidth();
            int h = cameraController.getHeight();
            Log.i(TAG, "-ar- onCameraOpened:format:" + cameraController.getFormat());
            onCameraOpenedNative(cameraController.getFocalLength(), w, h, cameraController.getFormat(), cameraController.getFrameRate());
        }

        @Override
        public void onCameraError(int errorCode) {
            onCameraErrorNative(errorCode);
            // The stop is posted to the main looper instead of run here. It then happens on the
            // main thread after this callback returns, whatever thread reported the error.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (cameraController != null){
                        cameraController.stop();
                    }
                }
            });

        }

        @Override
        public void onIMUData(int sample_type, double[] data, double ts) {
            onIMUDataNative(sample_type, data, ts);
        }

        @Override
        public void onFrameData(byte[] data, double ts) {
            onFrameDataNative(data, ts);
        }

        @Override
        public void onCameraChanged() {
            int w = cameraController.getWidth();
            int h = cameraController.getHeight();
            Log.i(TAG, "-ar- onCameraChanged:format:" + cameraController.getFormat());
            onCameraChangedNative(cameraController.getFocalLength(), w, h, cameraController.getFormat(), cameraController.getFrameRate());
        }

        @Override
        public void onSensorError(int errorCode) {
            onSensorErrorNative(errorCode);
        }

        @Override
        public void onCameraDisconnected() {
            onCameraDisconnectedNative();
            // Detaches this callback so the disconnected camera sends no further events to the
            // native side.
            cameraController.setCallback(null);
        }

        @Override
        public void onSensorStarted() {
            onSensorStartedNative();
        }
    };



    /**
     * Returns 0 on success or when already started, otherwise the non-zero code from
     * ImuSensor.start. The callback is set first because start itself reports onSensorError or
     * onSensorStarted through it. ImuSensor.stop clears the callback, so it must be set again on
     * every start.
     */
    private int startIMU(Context context){
        int r = 0;
        if (!imuStarted) {
            imuSensor.setCallback(this.callback);
            r = imuSensor.start(context);
            if (r != 0) {
                // Resets the flag; ImuSensor.stop returns at once when the sensor never became
                // active.
                stopIMU();
            } else {
                imuStarted = true;
            }
        }
        return r;
    }

    private int stopIMU(){
        imuSensor.stop();
        imuStarted = false;
        return 1;
    }



    /**
     * Returns 0 on success or when the camera is already running, otherwise the code from
     * CameraBase.start. The flag is set only on 0, so a failed start can be tried again.
     */
    private int startCamera(Context context, boolean isFullHd, int scale, int frameRate) {
        int r = 0;
        if (!cameraStarted) {
            Log.i(TAG, "-ar- startCamera");
            cameraController.setCallback(callback);
            r = cameraController.start(context, scale, frameRate, isFullHd);
            Log.i(TAG, "-ar- startCamera result:" + r);
            if (r != 0) {
                stopCamera();
            } else {
                cameraStarted = true;
            }
        }
        return r;
    }

    /**
     * Returns 1 when a running camera was stopped and 0 when nothing was running.
     */
    private int stopCamera() {
        int r = 0;
        if (cameraStarted) {
            cameraController.stop();
            cameraStarted = false;
            r = 1;
        }
        return r;
    }

    private void lockAE(){
        cameraController.lockAutoExposure();
    }

    /**
     * Ignored while the camera is not running.
     */
    private void setCameraAutoFocus(boolean isAutoFocus){
        if (cameraStarted) {
            if (isAutoFocus) {
                cameraController.enableAutoFocus();
            } else {
                cameraController.disableAutoFocus();
            }
        }
    }

    /**
     * This getter and the three below return 0 while the camera is stopped instead of asking the
     * controller. Here a fractional frame rate is truncated by the int cast.
     */
    private int getCameraFps() {
        if (!cameraStarted) {
            return 0;
        }
        return (int)cameraController.getFps();
    }

    private float getISO() {
        if (!cameraStarted) {
            return 0.0F;
        }
        return cameraController.getIso();
    }

    private float getExposureDuration() {
        if (!cameraStarted) {
            return 0.0F;
        }
        return cameraController.getExposureDuration();
    }

    private float getCameraAperture() {
        if (!cameraStarted) {
            return 0.0F;
        }
        return cameraController.getAperture();
    }


    /**
     * Returns true only when all of these hold: a SensorManager exists, the OS is Android 5.0 or
     * later, linear-acceleration, gyroscope and gravity sensors are present, and either reported
     * ABI contains armeabi-v7a or arm64-v8a. For example, ABIs "x86" and "" join to "x86 ", so the
     * result is false.
     */
    public static boolean isArAvailable(Context context) {
        SensorManager sensorManager;
        Sensor accelerometer;
        Sensor gyroscope;
        Sensor gravity;
        boolean isAvailable = true;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            ArLog.error(TAG, "Could not get SensorManager");
            isAvailable = false;
        } else {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || accelerometer == null || gyroscope == null || gravity == null) {
                ArLog.error(TAG, "The required Sensors could not be obtained");
                isAvailable = false;
            } else {
                // Both ABI names are joined with a space so one contains check covers either of
                // them.
                String info = Build.CPU_ABI + " " + Build.CPU_ABI2;
                if (!info.contains("armeabi-v7a") && !info.contains("arm64-v8a")) {
                    isAvailable = false;
                    ArLog.error(TAG, "The architecture of this device: " + Build.CPU_ABI + " do not support InsightAR");
                }
            }
        }
        return isAvailable;
    }

    static {
        // Runs once when the class is loaded, before any native method below can be called. If the
        // library cannot be loaded, class initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("AREngine");
    }


    /**
     * Implemented in the native library; each receives exactly the values its Callback counterpart
     * forwards.
     */
    private native void onCameraOpenedNative(float focalLength, int w, int h, int format, int frameRate);
    private native void onCameraErrorNative(int errorCode);
    private native void onIMUDataNative(int sample_type, double[] data, double ts);
    private native void onFrameDataNative(byte[] data, double ts);
    private native void onCameraChangedNative(float focalLength, int w, int h, int format, int frameRate);
    private native void onSensorErrorNative(int errorCode);
    private native void onCameraDisconnectedNative();
    private native void onSensorStartedNative();


}
