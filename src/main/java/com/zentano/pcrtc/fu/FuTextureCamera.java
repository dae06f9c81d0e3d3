/*
 * Runs camera and GL work on one HandlerThread. The constructor builds an EGL context and an OES
 * texture there, and the public calls post their work to that thread through runSync and wait for
 * it. onStart and onResume open the camera with its preview bound to that texture. In
 * onPreviewFrame each NV21 frame latches the texture, goes to the OnCaptureListener, and the
 * texture the listener returns is passed to the IVideoFrameConsumer. mStarted records whether the
 * engine wants capture, so after onPause closes the camera, onResume reopens it only while
 * started; release tears down camera and EGL, then ends the thread.
 */
package com.zentano.pcrtc.fu;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zentano.pclogger.Logger;

import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.mediaio.MediaIO;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Camera source of the call screen: captures with android.hardware.Camera into an OES texture on
 * its own GL thread, hands each frame (texture and NV21 bytes) to the capture listener for beauty
 * and passes the texture it returns to the RTC engine.
 */
public class FuTextureCamera implements IVideoSource, Camera.PreviewCallback {
    private static final String TAG = "FuTextureCamera";
    /**
     * Callback buffers in rotation. Each frame's buffer is handed back in onPreviewFrame; if all
     * three were held, the camera would deliver no more frames.
     */
    private static final int BUFFER_COUNT = 3;

    public interface OnCaptureListener {
        /**
         * @return the texture to send on
         */
        int onTextureBufferAvailable(int texture, byte[] data, int width, int height);

        void onCapturerStarted();

        void onCapturerStopped();

        /**
         * degree is the sensor orientation of the camera just opened. This is called after every
         * successful open, including reopens on resume and switch.
         */
        void onCameraSwitched(int cameraFacing, int degree);
    }

    /**
     * Size asked for; the nearest supported size goes into mPreviewWidth and mPreviewHeight.
     */
    private final int mWidth;
    private final int mHeight;
    private final HandlerThread mThread;
    private final Handler mHandler;
    private OnCaptureListener mListener;
    private IVideoFrameConsumer mConsumer;

    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private int mOesTexture;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Texture transform read from the SurfaceTexture each frame and sent along with that frame.
     */
    private final float[] mMatrix = new float[16];

    private Camera mCamera;
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Sensor mounting angle of the open camera, passed to the consumer as the frame rotation.
     */
    private int mCameraOrientation;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /***引擎是否要求采集***/
    private boolean mStarted = false;

    public FuTextureCamera(Context context, int width, int height) {
        mWidth = width;
        mHeight = height;
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The texture must exist before any open, since the SurfaceTexture wraps mOesTexture.
        runSync(new Runnable() {
            @Override
            public void run() {
                initEgl();
            }
        });
    }

    public void setOnCaptureListener(OnCaptureListener listener) {
        mListener = listener;
    }

    /**
     * The GL context the camera texture lives in, for a renderer that shares it.
     */
    public EGLContext getEglContext() {
        return mEglContext;
    }

    @Override
    public boolean onInitialize(IVideoFrameConsumer consumer) {
        mConsumer = consumer;
        return true;
    }

    @Override
    public boolean onStart() {
        final boolean[] result = new boolean[1];
        runSync(new Runnable() {
            @Override
            public void run() {
                // Set even when the open fails, so a later onResume tries again.
                mStarted = true;
                result[0] = openCamera();
                if (result[0] && mListener != null) {
                    mListener.onCapturerStarted();
                }
            }
        });
        return result[0];
    }

    @Override
    public void onStop() {
        runSync(new Runnable() {
            @Override
            public void run() {
                mStarted = false;
                // The listener hears of a stop only when a camera was actually open.
                if (closeCamera() && mListener != null) {
                    mListener.onCapturerStopped();
                }
            }
        });
    }

    @Override
    public void onDispose() {
        mConsumer = null;
    }

    @Override
    public int getBufferType() {
        return MediaIO.BufferType.TEXTURE.intValue();
    }

    public void switchCameraFacing() {
        runSync(new Runnable() {
            @Override
            public void run() {
                mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                // With no camera open, only the facing flips, and the next open uses it.
                if (mCamera != null) {
                    closeCamera();
                    openCamera();
                }
            }
        });
    }

    /**
     * The camera is given back while the page is paused and taken again on resume.
     */
    public void onPause() {
        runSync(new Runnable() {
            @Override
            public void run() {
                // mStarted is left as it is, so onResume knows whether to reopen.
                closeCamera();
            }
        });
    }

    public void onResume() {
        runSync(new Runnable() {
            @Override
            public void run() {
                if (mStarted && mCamera == null) {
                    openCamera();
                }
            }
        });
    }

    public void release() {
        runSync(new Runnable() {
            @Override
            public void run() {
                mStarted = false;
                closeCamera();
                releaseEgl();
            }
        });
        // runSync has already waited for the teardown, so quitting cannot drop it. Later runSync
        // calls return without running their task.
        mThread.quitSafely();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mSurfaceTexture == null) {
            return;
        }
        // Preview callbacks arrive on the thread that opened the camera, which is this thread with
        // the EGL context current, so the texture can be latched here.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mMatrix);
        int texture = mListener == null ? mOesTexture
                : mListener.onTextureBufferAvailable(mOesTexture, data, mPreviewWidth, mPreviewHeight);
        // Read once into a local, since onDispose may clear the field from another thread.
        IVideoFrameConsumer consumer = mConsumer;
        if (consumer != null) {
            // A returned id equal to the OES texture means the camera image passed through
            // unchanged; any other id is taken as a 2D texture.
            MediaIO.PixelFormat format = texture == mOesTexture ? MediaIO.PixelFormat.TEXTURE_OES : MediaIO.PixelFormat.TEXTURE_2D;
            consumer.consumeTextureFrame(texture, format.intValue(), mPreviewWidth, mPreviewHeight,
                    mCameraOrientation, System.currentTimeMillis(), mMatrix);
        }
        camera.addCallbackBuffer(data);
    }

    private boolean openCamera() {
        if (mCamera != null) {
            return true;
        }
        // Falls back to camera 0 when no camera has the wanted facing.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mCameraFacing) {
                cameraId = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(cameraId);
            if (Camera.getNumberOfCameras() > cameraId) {
                Camera.getCameraInfo(cameraId, info);
                mCameraOrientation = info.orientation;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            choosePreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(parameters);
            mSurfaceTexture = new SurfaceTexture(mOesTexture);
            mCamera.setPreviewTexture(mSurfaceTexture);
            // NV21 uses 12 bits a pixel: 1280x720 needs 1280 * 720 * 12 / 8 = 1,382,400 bytes a
            // buffer.
            int bufferSize = mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < BUFFER_COUNT; i++) {
                mCamera.addCallbackBuffer(new byte[bufferSize]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Logger.w(TAG + "::openCamera failed e = " + e.toString());
            // Frees whatever was opened before the failure, so mCamera is null again and a later
            // call can retry.
            closeCamera();
            return false;
        }
        Logger.i(TAG + " openCamera facing = " + mCameraFacing + " size = " + mPreviewWidth + "x" + mPreviewHeight);
        if (mListener != null) {
            mListener.onCameraSwitched(mCameraFacing, mCameraOrientation);
        }
        return true;
    }

    /**
     * @return whether a camera was open
     */
    private boolean closeCamera() {
        // The SurfaceTexture is dropped even when no camera is open; openCamera makes a new one.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mCamera == null) {
            return false;
        }
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        return true;
    }

    /**
     * The supported size nearest to the wanted one, or the wanted one if the camera lists none.
     */
    private void choosePreviewSize(List<Camera.Size> sizes) {
        mPreviewWidth = mWidth;
        mPreviewHeight = mHeight;
        if (sizes == null) {
            return;
        }
        int best = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Distance is the sum of the width and height gaps. For a wanted 640x480, a 640x480
            // size scores 0 and 1280x720 scores 880. On a tie, the size listed first stays.
            int diff = Math.abs(size.width - mWidth) + Math.abs(size.height - mHeight);
            if (diff < best) {
                best = diff;
                mPreviewWidth = size.width;
                mPreviewHeight = size.height;
            }
        }
    }

    private void initEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // A 1x1 pbuffer only gives the context a surface to be current on; nothing is drawn to it.
        mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mOesTexture = textures[0];
        // Camera frames need an external OES texture; its filtering and clamping are set once
        // here.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private void releaseEgl() {
        // Keeps a second teardown from touching a display that is already terminated.
        if (mEglDisplay == null) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[]{mOesTexture}, 0);
        EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
        EGL14.eglTerminate(mEglDisplay);
        mEglDisplay = null;
    }

    /**
     * Runs the task on the camera thread and waits for it, so the camera's state is settled when
     * a call returns.
     */
    private void runSync(final Runnable task) {
        // Already on the camera thread: the task runs inline, because waiting on a latch only this
        // thread could count down would never end.
        if (Looper.myLooper() == mThread.getLooper()) {
            task.run();
            return;
        }
        // Once release has quit the thread, tasks are dropped without running.
        if (!mThread.isAlive()) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted = mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Counted down in finally, so the caller is freed even if the task throws.
                    latch.countDown();
                }
            }
        });
        // post fails once the looper is quitting; the caller then returns without the task having
        // run.
        if (!posted) {
            return;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt the caller returns early, with the task possibly still pending, and the
            // interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
    }
}
