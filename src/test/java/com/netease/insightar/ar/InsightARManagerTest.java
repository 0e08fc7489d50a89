package com.netease.insightar.ar;

import static com.netease.insightar.ar.ArDevice.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * InsightARManager, CameraSource and ImuSensor as the engine drives them, seen from
 * the stand-in engine's side.
 */
@RunWith(RobolectricTestRunner.class)
public class InsightARManagerTest {

    /**
     * Captures the sample type digit, the comma-separated values and the timestamp in seconds from
     * one onIMUDataNative line.
     */
    private static final Pattern IMU = Pattern.compile("onIMUDataNative\\((\\d), \\[(.*)\\], ([0-9.]+)\\)");

    private Activity activity;
    private InsightARManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new InsightARManager(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Reading the log here clears anything logged while the activity was set up.
        ArDevice.engineLog();
    }

    @Test
    public void checkPermissionTellsWhetherCameraIsGranted() {
        // 0 while CAMERA is granted, 1 once it is denied.
        assertEquals(0, InsightARManager.checkPermission(activity));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(1, InsightARManager.checkPermission(activity));
    }

    @Test
    public void arIsAvailableOnlyWithTheThreeMotionSensorsAndAnArmAbi() {
        // The primary ABI is x86_64 but the secondary is ARM, so the ABI check passes on CPU_ABI2
        // alone; without the gyroscope, the answer is still false.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "armeabi-v7a");
        ArDevice.addSensor(activity, Sensor.TYPE_LINEAR_ACCELERATION);
        ArDevice.addSensor(activity, Sensor.TYPE_GRAVITY);
        assertFalse(InsightARManager.isArAvailable(activity));

        Sensor gyro = ArDevice.addSensor(activity, Sensor.TYPE_GYROSCOPE);
        assertTrue(InsightARManager.isArAvailable(activity));

        // Once neither ABI is ARM, having all three sensors is no longer enough.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "x86");
        assertFalse(InsightARManager.isArAvailable(activity));
    }

    @Test
    public void engineStartsAndStopsTheCameraAndReceivesItsFrames() {
        ArDevice.camera(90.0f, 60.0f, 1920, 1080, 1280, 720, 640, 480);
        // 0 means the start was accepted; the camera opens only when its looper is idled below.
        assertEquals(0, call(manager, "startCamera", activity, false, 1, 30));
        ArDevice.idleCamera();
        ArDevice.frame(new byte[1280 * 720 * 3 / 2]);
        assertEquals(1, call(manager, "stopCamera"));
        ArDevice.idleCamera();

        List<String> log = ArDevice.engineLog();
        assertEquals(3, log.size());
        // The focal length 640.000 is 1280 * 0.5 / tan(45°) for the 90 degree view over 1280x720,
        // and 30 is the frame rate passed to startCamera.
        assertEquals("onCameraOpenedNative(640.000, 1280, 720, 17, 30)", log.get(0));
        // 1382400 is 1280 * 720 * 3 / 2, the whole frame handed over.
        assertTrue(log.get(1), log.get(1).startsWith("onFrameDataNative(1382400 bytes, "));
        assertEquals("onCameraDisconnectedNative()", log.get(2));
        // The stop releases CameraSource's camera and clears its field.
        assertNull(ArDevice.openCamera());
    }

    @Test
    public void aStopBeforeTheOpenHasRunStillReleasesTheCamera() {
        ArDevice.camera(90.0f, 60.0f, 1280, 720);
        assertEquals(0, call(manager, "startCamera", activity, false, 1, 30));
        // The stop is called while the open is still queued. After one idle, both have run in the
        // order they were posted, and the camera is released.
        assertEquals(1, call(manager, "stopCamera"));
        ArDevice.idleCamera();
        assertNull(ArDevice.openCamera());
        assertEquals(Arrays.asList("onCameraOpenedNative(640.000, 1280, 720, 17, 30)", "onCameraDisconnectedNative()"),
                ArDevice.engineLog());
    }

    @Test
    public void deniedCameraReachesTheEngineAsError2() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A denied start returns 3 at once, and the engine hears the error only after the main
        // looper runs.
        assertEquals(3, call(manager, "startCamera", activity, false, 1, 30));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onCameraErrorNative(2)"), ArDevice.engineLog());
        // After a start that never opened, stopCamera returns 0 instead of the 1 of a normal stop.
        assertEquals(0, call(manager, "stopCamera"));
    }

    @Test
    public void previewSizeIsTheLargest16MultipleOf16By9Or4By3InTheHeightWindow() {
        // 1920x1080: 1080 is no multiple of 16; 1296x720: 9:5; 1280x960: taller than 720.
        assertEquals("1280, 720", openedSize(false, 1920, 1080, 1296, 720, 1280, 960, 1280, 720, 640, 480));
        // Full HD asks for up to 1080 lines: 1280x960 (4:3) fits.
        assertEquals("1280, 960", openedSize(true, 1920, 1080, 1280, 960, 1280, 720));
        // 320x240 is below 480 lines and nothing else fits: 640x480 is taken.
        assertEquals("640, 480", openedSize(false, 320, 240, 1920, 1080));
    }

    @Test
    public void fieldOfViewIsNarrowedToA4By3CropOfA16By9Sensor() {
        // 90 degrees over 1920 columns, a 960x720 crop: tan(fovX / 2) = 0.75, so 480 / 0.75.
        ArDevice.camera(90.0f, 60.0f, 1920, 1080, 960, 720);
        call(manager, "startCamera", activity, false, 1, 30);
        ArDevice.idleCamera();
        call(manager, "stopCamera");
        ArDevice.idleCamera();
        // Had fovX stayed at 90 degrees, getFocalLength would give 960 * 0.5 / tan(45°) = 480, not
        // 640.
        assertEquals("onCameraOpenedNative(640.000, 960, 720, 17, 30)", ArDevice.engineLog().get(0));
    }

    @Test
    public void engineLocksExposureAndSwitchesAutoFocus() {
        ArDevice.camera(90.0f, 60.0f, 1280, 720);
        call(manager, "startCamera", activity, false, 1, 30);
        ArDevice.idleCamera();
        Camera camera = ArDevice.openCamera();
        // Continuous-video focus is set when the camera opens.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());

        call(manager, "lockAE");
        // Only after this idle has the camera's thread applied the lock.
        ArDevice.idleCamera();
        assertTrue(camera.getParameters().getAutoExposureLock());
        call(manager, "setCameraAutoFocus", false);
        // Focus changes need no idle: the mode is read back right after the call.
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, camera.getParameters().getFocusMode());
        call(manager, "setCameraAutoFocus", true);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());

        call(manager, "stopCamera");
        ArDevice.idleCamera();
    }

    @Test
    public void autoFocusOffLeavesTheModeWhenNoFallbackIsSupported() {
        ArDevice.camera(90.0f, 60.0f, 1280, 720);
        Camera device = Camera.open(0);
        Camera.Parameters params = device.getParameters();
        // Replaces the three focus modes that ArDevice.camera set with two, so there is no fixed
        // mode to switch to.
        Shadow.<ShadowCamera.ShadowParameters>extract(params).setSupportedFocusModes(
                Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        device.setParameters(params);
        device.release();
        call(manager, "startCamera", activity, false, 1, 30);
        ArDevice.idleCamera();
        call(manager, "setCameraAutoFocus", false);
        // With no fixed mode supported, turning auto-focus off keeps continuous video.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, ArDevice.openCamera().getParameters().getFocusMode());
        call(manager, "stopCamera");
        ArDevice.idleCamera();
    }

    @Test
    public void cameraReadingsCountDeliveredFramesAndAreZeroWhileStopped() {
        // Before any start the readings are zero.
        assertEquals(0, call(manager, "getCameraFps"));
        assertEquals(0.0f, call(manager, "getISO"));
        ArDevice.camera(90.0f, 60.0f, 1280, 720);
        call(manager, "startCamera", activity, false, 1, 30);
        ArDevice.idleCamera();
        for (int i = 0; i < 6; i++) {
            ArDevice.frame(new byte[1280 * 720 * 3 / 2]);
        }
        ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS);
        // 6 frames over 2000 ms: 6 * 1000 / 2000 = 3.
        assertEquals(3, call(manager, "getCameraFps"));
        // These three readings stay zero even with the camera open.
        assertEquals(0.0f, call(manager, "getISO"));
        assertEquals(0.0f, call(manager, "getExposureDuration"));
        assertEquals(0.0f, call(manager, "getCameraAperture"));
        call(manager, "stopCamera");
        ArDevice.idleCamera();
        // Back to 0 once the camera is stopped.
        assertEquals(0, call(manager, "getCameraFps"));
    }

    @Test
    public void imuSamplesReachTheEngineInGAndWallClockSeconds() {
        Sensor acce = ArDevice.addSensor(activity, Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyro = ArDevice.addSensor(activity, Sensor.TYPE_GYROSCOPE);
        Sensor gravity = ArDevice.addSensor(activity, Sensor.TYPE_GRAVITY);
        // Wall-clock seconds taken before and after the run bound every sample's timestamp.
        double wallBefore = System.currentTimeMillis() / 1000.0;
        assertEquals(0, call(manager, "startIMU", activity));
        // Two rounds at sensor time 50.0 and one at 50.5. Gyroscope and gravity run 10 and 20
        // seconds ahead, yet their samples land in the same wall-clock window, so each sensor gets
        // its own offset.
        for (double t : new double[] {50.0, 50.0, 50.5}) {
            ArDevice.sensorEvent(activity, acce, t, 0.0f, 0.0f, 9.81f);
            ArDevice.sensorEvent(activity, gyro, t + 10, 0.1f, 0.2f, 0.3f);
            ArDevice.sensorEvent(activity, gravity, t + 20, 0.0f, -19.62f, 0.0f);
        }
        // stopIMU returns 1 after a successful startIMU.
        assertEquals(1, call(manager, "stopIMU"));
        double wallAfter = System.currentTimeMillis() / 1000.0;

        List<String> log = ArDevice.engineLog();
        assertEquals("onSensorStartedNative()", log.get(0));
        // The first event of each sensor only sets the clock offset.
        assertEquals(7, log.size());
        // Accelerations arrive in g with the sign flipped: 9.81 becomes -1, -19.62 becomes 2, and
        // 0 prints as -0. Gyroscope values pass through unchanged.
        String[] values = {"-0.000000, -0.000000, -1.000000", "0.100000, 0.200000, 0.300000",
                "-0.000000, 2.000000, -0.000000"};
        for (int i = 1; i < 7; i++) {
            Matcher m = IMU.matcher(log.get(i));
            assertTrue(log.get(i), m.matches());
            // Samples come in the send order, acceleration 0, gyroscope 1, gravity 2, repeated.
            int type = (i - 1) % 3;
            assertEquals(type, Integer.parseInt(m.group(1)));
            assertEquals(values[type], m.group(2));
            double ts = Double.parseDouble(m.group(3));
            // The first three samples share the sensor time of the offset-setting events, so they
            // map to the wall time of those events; the last three come 0.5 s later.
            double offset = i > 3 ? 0.5 : 0.0;
            assertTrue(log.get(i), ts >= wallBefore + offset - 0.01 && ts <= wallAfter + offset + 0.01);
        }
    }

    @Test
    public void aMissingMotionSensorFailsTheImuStart() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor acce = ArDevice.addSensor(activity, Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyro = ArDevice.addSensor(activity, Sensor.TYPE_GYROSCOPE);
        // With gravity missing, startIMU returns 4 and the engine gets error 9.
        assertEquals(4, call(manager, "startIMU", activity));
        ArDevice.addSensor(activity, Sensor.TYPE_GRAVITY);
        shadowOf(sensors).removeSensor(gyro);
        // Gravity is back and the gyroscope is removed: error 8.
        assertEquals(4, call(manager, "startIMU", activity));
        shadowOf(sensors).removeSensor(acce);
        // Linear acceleration is removed too, so two sensors are missing: error 7.
        assertEquals(4, call(manager, "startIMU", activity));
        assertEquals(Arrays.asList("onSensorErrorNative(9)", "onSensorErrorNative(8)", "onSensorErrorNative(7)"),
                ArDevice.engineLog());
    }

    /** Opens the camera with these supported sizes and returns the size that the engine got. */
    private String openedSize(boolean isFullHd, int... sizes) {
        // Sizes come in {width, height} pairs; the fixed 90 and 60 degree angles leave only the
        // size to vary.
        ArDevice.camera(90.0f, 60.0f, sizes);
        call(manager, "startCamera", activity, isFullHd, 1, 30);
        ArDevice.idleCamera();
        call(manager, "stopCamera");
        ArDevice.idleCamera();
        // Takes the width and height from the first engine line, the onCameraOpenedNative call.
        Matcher m = Pattern.compile("onCameraOpenedNative\\([0-9.]+, (\\d+, \\d+),").matcher(ArDevice.engineLog().get(0));
        assertTrue(m.find());
        return m.group(1);
    }
}
