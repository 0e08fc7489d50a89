/*
 * Test helper that drives Robolectric shadows in place of real hardware and the native engine.
 * camera configures camera 0 before CameraSource opens it. idleCamera and frame run work on
 * CameraSource's own handler thread, reached through its private fields, so startCamera,
 * stopCamera and lockAE take effect only once that thread is idled. call reaches
 * InsightARManager's private methods by reflection, and engineLog reads and then clears the
 * captured log.
 */
package com.netease.insightar.ar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import com.netease.insightar.camera.CameraBase;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device and the engine for the AR examples and tests: the back camera's sizes and
 * view angles, its frames, the motion sensors and their events, the engine's private entry
 * points called as JNI calls them, and what the stand-in engine logged.
 */
final class ArDevice {

    private ArDevice() {
    }

    /** Gives camera 0 these preview sizes ({width, height} pairs) and view angles. */
    static void camera(float horizontalAngle, float verticalAngle, int... sizes) {
        // Opened only to change its parameters and released at the end, so CameraSource's own open
        // finds it free.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        ShadowCamera.ShadowParameters shadow = Shadow.extract(params);
        // Starts an empty list, so only the given pairs are supported.
        shadow.initSupportedPreviewSizes();
        for (int i = 0; i < sizes.length; i += 2) {
            shadow.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        // FOCUS_MODE_FIXED is in the list so that turning auto-focus off has a mode to switch to;
        // a test that leaves it out sees the mode unchanged.
        shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_FIXED);
        // Stored under the keys that Camera.Parameters.getHorizontalViewAngle and
        // getVerticalViewAngle read.
        params.set("horizontal-view-angle", Float.toString(horizontalAngle));
        params.set("vertical-view-angle", Float.toString(verticalAngle));
        camera.setParameters(params);
        camera.release();
    }

    /** The camera that CameraSource holds open. */
    static Camera openCamera() {
        // Null once the camera has been closed.
        return ReflectionHelpers.getField(CameraBase.getInstance(), "camera");
    }

    /** Runs what is posted to the camera's thread. */
    static void idleCamera() {
        Handler handler = ReflectionHelpers.getField(CameraBase.getInstance(), "cameraHandler");
        // Runs every task already queued on the camera's looper, such as the open that startCamera
        // posts.
        shadowOf(handler.getLooper()).idle();
    }

    /** Delivers one preview frame on the camera's thread. */
    static void frame(final byte[] data) {
        Handler handler = ReflectionHelpers.getField(CameraBase.getInstance(), "cameraHandler");
        // Posting keeps the preview callback on the camera's thread, where a real device delivers
        // it; idling then runs it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(openCamera()).invokePreviewCallback(data);
            }
        });
        shadowOf(handler.getLooper()).idle();
    }

    static Sensor addSensor(Context context, int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /** One event of sensor at a sensor clock of seconds. */
    static void sensorEvent(Context context, Sensor sensor, double seconds, float... values) {
        // seconds * 1e9 gives the event timestamp in nanoseconds: 50.5 becomes 50500000000.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                        .setTimestamp((long) (seconds * 1e9)).build(), sensor);
    }

    /** Calls one of the manager's private methods, as the engine does through JNI. */
    static Object call(InsightARManager manager, String name, Object... args) {
        ReflectionHelpers.ClassParameter<?>[] params = new ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Parameter types come from the arguments: a Context subclass such as an Activity maps
            // to Context, a Boolean to boolean, and everything else to int. So
            // startCamera(activity, false, 1, 30) looks up (Context, boolean, int, int).
            Class<?> type = args[i] instanceof Context ? Context.class
                    : args[i] instanceof Boolean ? boolean.class : int.class;
            params[i] = ReflectionHelpers.ClassParameter.from(type, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(manager, name, params);
    }

    /** What the stand-in engine logged, oldest first; each read clears it. */
    static List<String> engineLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AREngine")) {
            lines.add(item.msg);
        }
        // Clears the captured log of every tag, not only AREngine.
        ShadowLog.clear();
        return lines;
    }
}
