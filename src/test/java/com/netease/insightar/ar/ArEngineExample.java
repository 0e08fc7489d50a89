/*
 * Walks InsightARManager's engine-facing methods in the order an engine would use them, on one
 * activity with shadow permissions, sensors and camera. It prints each return value followed by
 * the engine calls that step caused. Because print drains the engine log after each step, every
 * printed block shows only that step's lines.
 */
package com.netease.insightar.ar;

import static com.netease.insightar.ar.ArDevice.call;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the native engine's part: calls InsightARManager's engine-facing methods as JNI calls
 * them, on a shadow camera and shadow sensors that it feeds itself, and prints the return codes
 * and what the stand-in engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class ArEngineExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        // An ARM ABI, without which isArAvailable reports false even with all three motion
        // sensors.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        InsightARManager manager = new InsightARManager(activity);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        print("checkPermission, CAMERA granted", InsightARManager.checkPermission(activity));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        print("checkPermission, CAMERA denied", InsightARManager.checkPermission(activity));

        Sensor acce = ArDevice.addSensor(activity, Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyro = ArDevice.addSensor(activity, Sensor.TYPE_GYROSCOPE);
        // With only two of the three motion sensors, isArAvailable is false and startIMU fails.
        print("isArAvailable, no gravity sensor", InsightARManager.isArAvailable(activity));
        print("startIMU, no gravity sensor", call(manager, "startIMU", activity));
        Sensor gravity = ArDevice.addSensor(activity, Sensor.TYPE_GRAVITY);
        print("isArAvailable, all three motion sensors", InsightARManager.isArAvailable(activity));

        // With isFullHd false, 1920x1080 is passed over because 1080 is no multiple of 16, and
        // 1280x960 is taller than 720 lines, so the preview opens at 1280x720, as
        // InsightARManagerTest checks.
        ArDevice.camera(62.5f, 48.0f, 1920, 1080, 1280, 720, 1280, 960, 640, 480);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Object started = call(manager, "startCamera", activity, false, 1, 30);
        // The open runs on the camera's thread, so it has happened only after this idle.
        ArDevice.idleCamera();
        print("startCamera(isFullHd=false, scale=1, frameRate=30)", started);
        for (int i = 0; i < 3; i++) {
            // 1280 * 720 * 3 / 2 = 1382400 bytes, one and a half bytes per pixel.
            ArDevice.frame(new byte[1280 * 720 * 3 / 2]);
        }
        print("3 preview frames", "delivered");
        // The shadow clock moves 1000 ms, so getFps gives 3 * 1000 / 1000 = 3.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
        print("getCameraFps, 3 frames in 1 s", call(manager, "getCameraFps"));
        print("getISO", call(manager, "getISO"));
        print("getExposureDuration", call(manager, "getExposureDuration"));
        print("getCameraAperture", call(manager, "getCameraAperture"));
        call(manager, "lockAE");
        // The exposure lock is applied on the camera's thread, so it shows only after idling.
        ArDevice.idleCamera();
        print("lockAE: auto-exposure lock", ArDevice.openCamera().getParameters().getAutoExposureLock());
        call(manager, "setCameraAutoFocus", false);
        print("setCameraAutoFocus(false): focus mode", ArDevice.openCamera().getParameters().getFocusMode());
        call(manager, "setCameraAutoFocus", true);
        print("setCameraAutoFocus(true): focus mode", ArDevice.openCamera().getParameters().getFocusMode());
        Object stopped = call(manager, "stopCamera");
        ArDevice.idleCamera();
        print("stopCamera", stopped);

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Object denied = call(manager, "startCamera", activity, false, 1, 30);
        // With CAMERA denied, the error reaches the engine through the main looper, so that is the
        // looper idled here.
        shadowOf(Looper.getMainLooper()).idle();
        print("startCamera, CAMERA denied", denied);

        print("startIMU", call(manager, "startIMU", activity));
        for (int i = 0; i < 3; i++) {
            // Sensor clock times of 50.00, 50.01 and 50.02 seconds.
            double t = 50.0 + i * 0.01;
            ArDevice.sensorEvent(activity, acce, t, 0.0f, 0.0f, 9.81f);
            ArDevice.sensorEvent(activity, gyro, t, 0.1f, 0.2f, 0.3f);
            ArDevice.sensorEvent(activity, gravity, t, 0.0f, -9.81f, 0.0f);
        }
        print("3 events of each motion sensor, the first only sets the clock offset", "sent");
        print("stopIMU", call(manager, "stopIMU"));
    }

    private static void print(String what, Object result) {
        System.out.println(what + " -> " + result);
        for (String line : ArDevice.engineLog()) {
            System.out.println("    engine received: " + line);
        }
    }
}
