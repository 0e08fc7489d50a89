/*
 * Streams linear-acceleration, gyroscope and gravity readings to an InsightARManager.Callback from
 * a dedicated handler thread. start looks up the three sensors, reports a missing one through
 * onSensorError, resets the per-sensor timing arrays and registers one listener for all three at
 * the fastest rate. stop unregisters the listener, waits for any event in progress, then drops the
 * callback and every buffer. For each sensor the first event records the wall clock and the second
 * the sensor clock, and from the second event on each reading is passed on with its timestamp
 * shifted into wall-clock seconds.
 */
package com.netease.insightar.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.utils.ArLog;

public class ImuSensor {

    private static final String TAG = ImuSensor.class.getSimpleName();
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still share
     * one object.
     */
    private static ImuSensor instance = null;
    private SensorManager mSensorManager = null;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor gravity;
    // sample slots: 0 accelerometer, 1 gyroscope, 3 gravity; slot 2 is not used
    private int[] sampleCounts;
    /**
     * Per-slot sensor timestamp, in seconds, of the second event; start resets it to 0.
     */
    private double[] sensorClockStart;
    /**
     * Per-slot wall-clock time, in seconds, taken at the first event.
     */
    private double[] wallClockStart;
    /**
     * Reused buffers: the callback receives the same array on every event and the next reading
     * overwrites it, so a receiver that keeps data must copy it.
     */
    private double[] accelerationData;
    private double[] gyroscopeData;
    private double[] iosGtimeData;
    private double[] gravityData;

    // 0: stopped, 1: active
    private int state = 0;

    /**
     * Cleared by stop, so it has to be set again before each start.
     */
    private InsightARManager.Callback callback;
    private Handler handler;
    private HandlerThread handlerThread;

    public synchronized static ImuSensor getInstance() {
        if (ImuSensor.instance == null) {
            ImuSensor.instance = new ImuSensor();
        }
        return ImuSensor.instance;
    }

    private ImuSensor() {
        this.state = 0;
    }

    private SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public synchronized void onSensorChanged(SensorEvent event) {


            // Events that arrive before start marks the sensor active, or after stop, are dropped.
            if (state == 0) {
                return;
            }

            // Sensor timestamps are in nanoseconds; 2500000000 becomes 2.5 seconds.
            double time = event.timestamp / 1000000000.0;

            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                // Dividing m/s² by -9.81 gives g with the sign flipped, so 9.81 becomes -1.0.
                accelerationData[0] = event.values[0] / -9.81;
                accelerationData[1] = event.values[1] / -9.81;
                accelerationData[2] = event.values[2] / -9.81;



                // No reading is forwarded until the count passes 1, so the first event of each
                // sensor is dropped. The second event is forwarded with exactly its wallClockStart
                // value, because its own time equals sensorClockStart.
                if (sampleCounts[0] == 0) {
                    //first
                    wallClockStart[0] = System.currentTimeMillis() / 1000.0;
                    sampleCounts[0]++;
                } else if (sampleCounts[0] == 1) {
                    //second
                    sensorClockStart[0] = event.timestamp / 1000000000.0;
                    sampleCounts[0]++;

                }

                if (callback != null && sampleCounts[0] > 1) {
                    // Maps the sensor clock onto wall-clock seconds. With wallClockStart 1000.0,
                    // sensorClockStart 50.0 and an event at 50.5, the result is 1000.5.
                    double wallTime = time + wallClockStart[0] - sensorClockStart[0];
                    // Sample type 0 marks acceleration, type 1 gyroscope and type 2 gravity,
                    // though gravity keeps its counters in slot 3.
                    callback.onIMUData(0, accelerationData, wallTime);
                }

            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Gyroscope rates are passed on unscaled.
                gyroscopeData[0] = event.values[0];
                gyroscopeData[1] = event.values[1];
                gyroscopeData[2] = event.values[2];


                if (sampleCounts[1] == 0) {

                    //first
                    wallClockStart[1] = System.currentTimeMillis() / 1000.0;
                    sampleCounts[1]++;
                } else if (sampleCounts[1] == 1) {

                    //second
                    sensorClockStart[1] = event.timestamp / 1000000000.0;
                    sampleCounts[1]++;
                }

                if (callback != null && sampleCounts[1] > 1) {
                    double wallTime = time + wallClockStart[1] - sensorClockStart[1];
                    callback.onIMUData(1, gyroscopeData, wallTime);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {

                // Same conversion as acceleration, so a device lying face up, whose gravity z
                // reading is about 9.81, reports about -1.0.
                gravityData[0] = event.values[0] / -9.81;
                gravityData[1] = event.values[1] / -9.81;
                gravityData[2] = event.values[2] / -9.81;


                if (sampleCounts[3] == 0) {
                    //first
                    wallClockStart[3] = System.currentTimeMillis() / 1000.0;
                    sampleCounts[3]++;
                } else if (sampleCounts[3] == 1) {

                    //second
                    sensorClockStart[3] = event.timestamp / 1000000000.0;
                    sampleCounts[3]++;

                }

                if (callback != null && sampleCounts[3] > 1) {
                    double wallTime = time + wallClockStart[3] - sensorClockStart[3];
                    callback.onIMUData(2, gravityData, wallTime);
                }
            }

        }
    };


    /**
     * Any earlier thread is quit first, so at most one handler thread is kept.
     */
    private void startThread() {
        if (handlerThread != null) {
            stopThread();
        }
        handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void stopThread() {
        handlerThread.quit();
        handler = null;
        handlerThread = null;
    }

    /**
     * Returns 0 when started or already active, and 4 on any failure. The codes sent to
     * onSensorError are 6 for no SensorManager, 7 for no linear-acceleration sensor, 8 for no
     * gyroscope and 9 for no gravity sensor. Sensors are checked in that order, so only the first
     * missing one is reported.
     */
    public int start(Context context) {
        if (state == 1) {
            return 0;
        }

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            ArLog.error(TAG, "Cannot access SensorManager");
            this.state = 0;
            if (callback != null) {
                callback.onSensorError(6);
            }
            return 4;
        }

        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        if (accelerometer == null) {
            ArLog.error(TAG, "No acce Sensor");
            if (callback != null) {
                callback.onSensorError(7);
            }
            return 4;
        } else if (gyroscope == null) {
            ArLog.error(TAG, "No gyro Sensor");
            if (callback != null) {
                callback.onSensorError(8);
            }
            return 4;
        } else if (gravity == null) {
            ArLog.error(TAG, "No grav Sensor");
            if (callback != null) {
                callback.onSensorError(9);
            }
            return 4;
        }
        // Fresh arrays on each start make every sensor redo its two-event clock pairing, so
        // offsets from an earlier session never carry over.
        sampleCounts = new int[4];
        sensorClockStart = new double[4];
        wallClockStart = new double[4];
        sampleCounts[0] = 0;
        sampleCounts[1] = 0;
        sampleCounts[2] = 0;
        sampleCounts[3] = 0;

        sensorClockStart[0] = 0;
        sensorClockStart[1] = 0;
        sensorClockStart[2] = 0;
        sensorClockStart[3] = 0;
        wallClockStart[0] = 0;
        wallClockStart[1] = 0;
        wallClockStart[2] = 0;
        wallClockStart[3] = 0;

        accelerationData = new double[3];
        gyroscopeData = new double[3];
        iosGtimeData = new double[4];
        gravityData = new double[3];

        // The thread must exist before registration, since its handler is where the listener's
        // events are delivered.
        startThread();
        if (accelerometer != null) {
            mSensorManager.registerListener(mSensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST, handler);
        }

        if (gyroscope != null) {
            mSensorManager.registerListener(mSensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST, handler);
        }

        if (gravity != null) {
            mSensorManager.registerListener(mSensorListener, gravity, SensorManager.SENSOR_DELAY_FASTEST, handler);
        }


        // onSensorStarted fires before state becomes 1, and the listener's state check drops any
        // event delivered in between.
        if (callback != null) {
            callback.onSensorStarted();
        }

        state = 1;
        return 0;
    }

    public void setCallback(InsightARManager.Callback cb) {
        this.callback = cb;
    }

    /**
     * Does nothing when already stopped. Afterwards every buffer, sensor and the callback are
     * null, and start rebuilds them.
     */
    public void stop() {
        if (state == 0) {
            return;
        }
        stopThread();
        if (accelerometer != null) {
            mSensorManager.unregisterListener(mSensorListener, accelerometer);
        }
        if (gyroscope != null) {
            mSensorManager.unregisterListener(mSensorListener, gyroscope);
        }

        if (gravity != null) {
            mSensorManager.unregisterListener(mSensorListener, gravity);
        }
        // Waits for an event being handled, so no event reads the values cleared below.
        synchronized (mSensorListener) {
            state = 0;
        }
        // A later start therefore needs a fresh setCallback, which InsightARManager.startIMU does
        // each time.
        callback = null;
        sampleCounts = null;
        sensorClockStart = null;
        wallClockStart = null;
        accelerationData = null;
        gyroscopeData = null;
        iosGtimeData = null;
        gravityData = null;
        mSensorManager = null;
        accelerometer = null;
        gyroscope = null;
        gravity = null;
    }

}
