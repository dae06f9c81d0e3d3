/*
 * Keeps at most one android.hardware.Camera open for a preview. openCamera picks a camera by
 * facing, initCamera sets the preview size and display rotation, setPreviewDisplay attaches a
 * SurfaceHolder and starts the preview, and release frees the camera. The public steps do nothing
 * while no camera is open, so a failed open leaves the preview blank.
 */
package com.zentano.pcphotopicker.helper;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zentano.pclogger.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Live camera preview behind the picker's take-photo tile, on android.hardware.Camera.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * Null until openCamera succeeds and again after release.
     */
    private Camera mCamera;
    /**
     * Index of the camera found with the asked facing. It stays -1 when none matched; then
     * Camera.open() takes the default camera and the orientation lookup uses index 0.
     */
    private int mCameraId = -1;

    /**
     * Opens the back camera, or the front one when asked; a failure leaves no camera.
     */
    public void openCamera(boolean front) {
        // A second call while a camera is held keeps that camera, even if it faces the other way.
        if (mCamera != null) {
            return;
        }
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                mCameraId = i;
                break;
            }
        }
        try {
            mCamera = mCameraId >= 0 ? Camera.open(mCameraId) : Camera.open();
        } catch (RuntimeException e) {
            Logger.e(TAG + " openCamera exception = " + e.toString());
            mCamera = null;
        }
    }

    /**
     * Picks the preview size closest to the view's ratio and turns the picture to the screen.
     */
    public void initCamera(Context context, int width, int height) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && width > 0 && height > 0) {
            // Preview sizes are listed landscape, so the view ratio is long side over short side:
            // a 1080x1920 view gives 1.78, and 1280x720 (1.78) beats 640x480 (1.33). Because the
            // test is strict less-than, the first of equally close sizes wins.
            float ratio = (float) Math.max(width, height) / Math.min(width, height);
            for (Camera.Size size : sizes) {
                float r = (float) size.width / size.height;
                if (best == null || Math.abs(r - ratio) < Math.abs((float) best.width / best.height - ratio)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(getDisplayOrientation(context));
    }

    private int getDisplayOrientation(Context context) {
        int degrees = 0;
        if (context instanceof Activity) {
            switch (((Activity) context).getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId >= 0 ? mCameraId : 0, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the sum turns the other way: sensor 270 with the
            // screen at 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: sensor 90 with the screen at 0 gives 90. Adding 360 keeps the result
        // non-negative when the screen angle exceeds the sensor's.
        return (info.orientation - degrees + 360) % 360;
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewDisplay(holder);
        mCamera.startPreview();
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void release() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
