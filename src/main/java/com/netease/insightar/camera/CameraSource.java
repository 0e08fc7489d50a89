/*
 * Drives one android.hardware.Camera as an NV21 preview source whose frames go to the shared
 * callback. openCamera checks permission, then posts the open and configuration work to a
 * dedicated HandlerThread and returns at once. Results arrive as callback.onOpened or onError,
 * with state moving from STATE_OPENING to STATE_OPENED or STATE_ERROR. closeCamera and
 * lockExposure post to the same handler, so they run after any open posted earlier. Frames come
 * through onPreviewFrame in a single reused buffer, which is handed back to the camera after each
 * callback.
 */
package com.netease.insightar.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.utils.ArLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraSource extends CameraBase implements Camera.PreviewCallback{

    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * Sized for one NV21 frame in openCamera; the camera fills this same array for every frame.
     */
    private byte[] previewBuffer = null;
    /**
     * Gives the camera a preview target so startPreview can run; frames are read from the callback
     * buffer, not from this texture.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Created on the first openCamera and reused afterwards, so all posted camera work runs in
     * order on one thread.
     */
    private Handler cameraHandler = null;
    private HandlerThread handlerThread = null;
    
    CameraSource()
    {
        TAG = this.getClass().getSimpleName();

        if(surfaceTexture == null){
            surfaceTexture = new SurfaceTexture(10);
        }
        state = STATE_CLOSED;
    }
    
    private class SizeComparator implements Comparator<Camera.Size> {
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // Areas are computed as long so large sizes cannot overflow int, and signum keeps the
            // result at -1, 0 or 1.
            return Long.signum((long)lhs.width * lhs.height - (long)rhs.width * rhs.height);
        }
    }

    /**
     * Keeps sizes whose width and height are both multiples of 16, whose height lies between 480
     * and previewHeight, and whose width is exactly 16:9 or 4:3 of the height. It returns the
     * largest of these by area, or null if none qualify. For example, with previewHeight 1080,
     * 1280x720 passes (720 × 16/9 = 1280) and 640x480 passes (480 × 4/3 = 640). 1920x1080 fails
     * because 1080 % 16 is 8, so 1280x720 is returned.
     */
    private Camera.Size pickPreviewSize(List<Camera.Size> list, int previewHeight)
    {
        List<Camera.Size> previewSizeList = new ArrayList<Camera.Size>();
        for (Camera.Size size : list) {

            if( (size.height % 16 + size.width % 16) != 0 )
            {
                continue;
            }

            if( size.height <= previewHeight && size.height >= 480)
            {
                // The products are truncated to int and must match the width exactly.
                int width16x9 = (int)(size.height * (16.0f/9.0f));
                int width4x3 = (int)(size.height * (4.0f/3.0f));
                if( size.width == width16x9 || size.width == width4x3)
                {
                    previewSizeList.add(size);
                }
            }
        }      

        if (previewSizeList.isEmpty()) {
            return null;
        }

        return Collections.max(previewSizeList, new SizeComparator());
    }

    @Override
    public int openCamera(Context context, int width, int height, boolean enableSensor) {
        super.openCamera(context, width, height, enableSensor);
        state = STATE_OPENING;
        // A result of 1 counts as a permission failure: error 2 is reported synchronously and 3 is
        // returned without touching the camera thread.
        int ret = InsightARManager.checkPermission(context);
        if(ret == 1){
            ArLog.error(TAG,"PERMMISION ERR");
            state = STATE_ERROR;
            if(callback != null)
            {
                callback.onError(2);
            }            
            return 3;
        }
        if(cameraHandler == null)
        {
            handlerThread = new HandlerThread("CameraHandlerThread");
            handlerThread.start();
            cameraHandler = new Handler(handlerThread.getLooper());            
        }

        // Everything below runs later on the camera thread; the 0 returned by openCamera only
        // means the work was posted, so callers must wait for onOpened or onError.
        cameraHandler.post(new Runnable() {
            public void run() {
                try {
                    int idx = facing == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                    camera = Camera.open(idx);
                } catch (Exception e) {
                    ArLog.error(TAG, "ERR_CAMERA_OPEN_FAIL :\n" + e.getMessage());
                    state = STATE_ERROR;
                    if(callback != null)
                    {
                        callback.onError(1);
                    }
                    return;
                }
                
                if(camera == null){
                    ArLog.error(TAG, "ERR_CAMERA_OPEN_FAIL null");
                    state = STATE_ERROR;
                    if(callback != null)
                    {
                        callback.onError(4);
                    }
                    return;
                }
                
                // Read the hidden mHasPermission flag to detect a camera opened without permission
                try {
                    Field f = camera.getClass().getDeclaredField("mHasPermission");
                    f.setAccessible(true); 
                    boolean hasPermission = (boolean) f.get(camera);
                    if(!hasPermission){
                        ArLog.error(TAG, "ERR_CAMERA_OPEN_FAIL:no permission");
                        if(callback != null)
                        {
                            callback.onError(2);
                        }
                        state = STATE_ERROR;
                        return;
                    }
                }catch (Exception e) {
                }

                // On failure the camera just opened is released, since none of the later steps
                // will run to close it.
                try {
                    parameters = camera.getParameters();
                }
                catch(Exception e){
                    ArLog.error(TAG, "ERR_CAMERA_OPEN_FAIL getParameters");
                    state = STATE_ERROR;
                    if(callback != null)
                    {
                        callback.onError(4);
                    }
                    camera.release();
                    camera = null;
                    return;
                }

                parameters.setPreviewFormat(ImageFormat.NV21);
                previewFormat = ImageFormat.NV21;

                // The largest supported size stands for the full sensor view in the FOV correction
                // below.
                List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
                Camera.Size largestSize = sizeList.get(0);
                int largestArea = 1;
                for (Camera.Size sz : sizeList) {
                    int area = sz.width * sz.height;
                    if (area > largestArea) {
                        largestSize = sz;
                        largestArea = area;
                    }
                }

                // previewHeight still holds the value given to openCamera and caps the chosen
                // height; it is then overwritten with the chosen size.
                Camera.Size previewSize = pickPreviewSize(sizeList, previewHeight);

                if (previewSize == null) {
                    // set default value
                    previewWidth = 640;
                    previewHeight = 480;
                }
                else {
                    previewWidth = previewSize.width;
                    previewHeight = previewSize.height;
                }

                parameters.setPreviewSize(previewWidth, previewHeight);
                // camera is already assigned here, so continuous video focus is applied when
                // supported, and parameters carries that mode into the setParameters call that
                // follows.
                enableContinuousFocus();
                parameters.setRecordingHint(true);
                camera.setParameters(parameters);
                // Read back so the size used for the FOV and the buffer is the one the camera
                // accepted.
                parameters = camera.getParameters();

                previewWidth = parameters.getPreviewSize().width;
                previewHeight = parameters.getPreviewSize().height;
                
                // FovX
                fovX = parameters.getHorizontalViewAngle();
                
                // FovY
                float fovY = parameters.getVerticalViewAngle();
                double aspectRatioWxH = (double)previewWidth / previewHeight;
                double sourceAspectRatioWxH = (double)largestSize.width / largestSize.height;
                double tanX = Math.tan(Math.toRadians(fovX * 0.5));
                double tanY = Math.tan(Math.toRadians(fovY * 0.5));
                
                // Narrows the FOV on whichever axis the preview crops relative to the largest
                // size. For example, a 4000x3000 sensor (1.333) with a 1280x720 preview (1.778)
                // scales tan(fovY/2) by 1.333/1.778 = 0.75. A fovY of 50° gives tan 25° = 0.466 ×
                // 0.75 = 0.350, so fovY becomes about 38.5°. Equal ratios leave both angles
                // unchanged.
                if (aspectRatioWxH < sourceAspectRatioWxH) {
                    tanX = tanX * aspectRatioWxH / sourceAspectRatioWxH;
                    fovX = (float)Math.toDegrees(Math.atan(tanX)) * 2;
                }
                else if (aspectRatioWxH > sourceAspectRatioWxH){
                    tanY = tanY * sourceAspectRatioWxH / aspectRatioWxH;
                    fovY = (float) Math.toDegrees(Math.atan(tanY)) * 2;
                }
                
                Log.i(TAG, "--camera onOpened: width:"+previewWidth+",height:"+previewHeight+"\n fovX:"+fovX+",fovY"+fovY+",format:"+previewFormat);

                // onOpened fires before the buffer is queued and preview started, so frames begin
                // only after this callback.
                state = STATE_OPENED;
                if(callback != null)
                {
                    callback.onOpened();
                }

                // NV21 takes 12 bits per pixel, so 1280x720 needs 1280 × 720 × 3 / 2 = 1,382,400
                // bytes.
                previewBuffer = new byte[previewWidth * previewHeight * 3 / 2];
                camera.addCallbackBuffer(previewBuffer);
                try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException ioe) {
                    ArLog.debug(TAG, "--camera setPreviewTexture failed");
                }
                // With a callback buffer in use, frames are delivered only while a buffer is
                // queued, which is why onPreviewFrame re-adds it.
                camera.setPreviewCallbackWithBuffer(CameraSource.this);
                camera.startPreview();
            }
        });
        return 0;
    }

    @Override
    public float getExposureValue() {
        return 0.0f;
    }

    @Override
    public float getBrightness() {
        return 0.0f;
    }

    @Override
    public float getContrast() {
        return 0.0f;
    }

    /**
     * Does nothing without an open camera. continuousFocus is set even when continuous video focus
     * is unsupported, so later calls do not retry.
     */
    @Override
    public void enableContinuousFocus() {
        if(camera == null){
            return;
        }
        if(parameters == null){
            parameters = camera.getParameters();
        }
        if (!continuousFocus) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parameters);
            }

            continuousFocus = true;
        }
    }

    /**
     * Acts only while continuousFocus is true and then clears it; if none of the three modes is
     * supported, the parameters are written back unchanged.
     */
    @Override
    public void resetFocus() {
        if(camera == null){
            return;
        }
        if(parameters == null){
            parameters = camera.getParameters();
        }
        // Falls back to "manual", then fixed, then macro, each only where supported.
        if (continuousFocus) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains("manual")) {
                parameters.setFocusMode("manual");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            }

            camera.setParameters(parameters);

            continuousFocus = false;
        }
    }

    /**
     * Returns 1 at once; the release, STATE_CLOSED and onClosed happen later on the camera thread,
     * and nothing is posted if openCamera never created the handler.
     */
    @Override
    public int closeCamera() {
        super.closeCamera();

        // Posted even before the open task has run, so a camera opened by that task is released.
        if(cameraHandler != null)
        {
            cameraHandler.post(new Runnable()
            {
                public void run()
                {
                    if(camera == null){
                        return;
                    }
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.addCallbackBuffer(null);
                    try{
                        camera.setPreviewTexture(null);
                    }
                    catch(IOException ioe){}
                    camera.release();
                    camera = null;

                    Log.i(TAG, "--camera onClosed");

                    state = STATE_CLOSED;
                    if(callback != null)
                    {
                        callback.onClosed();
                    }                       
                }
            });                    
        }
        
        return 1;
    }

    @Override
    public void lockExposure() {
        if (cameraHandler == null) {
            ArLog.warn(TAG, "-ar- lockAE() Failed : Camera Handler is null");
            return;
        }
        cameraHandler.post(new Runnable()
        {
            public void run()
            {
                // Runs on the camera thread. Any failure, including parameters still null when no
                // open has succeeded, is caught and logged. The lock is set only when it is not
                // already on.
                boolean aeLock = false;
                try {
                    aeLock = parameters.getAutoExposureLock();
                } catch (Exception e) {
                    ArLog.warn(TAG, "-ar- lockAE() Failed : getAutoExposureLock() error ");
                }
                if (aeLock == false) {
                    try {
                        // camera lockExposure
                        parameters.setAutoExposureLock(true);
                        camera.setParameters(parameters);
                        // parameters update
                        parameters = camera.getParameters();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ArLog.warn(TAG, "-ar- lockAE() Failed");
                    }
                }
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Wall-clock time in seconds taken when the frame arrives; 1500 ms reads as 1.5.
        double timestamp = System.currentTimeMillis()/1000.0;
        if(callback != null)
        {
            callback.onPreviewFrame(data, timestamp);
        }
        // data is previewBuffer itself, so the callback must finish with it before this re-queue
        // lets the camera overwrite it; the field camera is used here, not the parameter.
        this.camera.addCallbackBuffer(previewBuffer);
        frameCount++;
    }
}
