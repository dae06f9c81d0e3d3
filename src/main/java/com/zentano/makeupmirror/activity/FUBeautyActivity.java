/*
 * Builds the mirror screen in code: a full-screen AgoraSurfaceView under a bottom panel with one
 * slider per key. The camera is created and wired to the view in onCreate, but it is started only
 * once the view's surface exists and camera permission is granted, either in surfaceCreated or in
 * the permission result. FuTextureCamera then calls back on capture start, capture stop, camera
 * switch and each frame, and each callback is forwarded to FURenderer. Losing the surface stops
 * the camera. onDestroy stops the camera, releases it and disposes the view.
 */
package com.zentano.makeupmirror.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.faceunity.FURenderer;
import com.faceunity.utils.IBeautyParamerKey;
import com.faceunity.utils.SharedPreferenceHelper;
import com.zentano.makeupmirror.NoCameraException;
import com.zentano.pclogger.Logger;
import com.zentano.pcrtc.fu.FuTextureCamera;

import io.agora.rtc.mediaio.AgoraSurfaceView;
import io.agora.rtc.mediaio.MediaIO;

/**
 * Makeup mirror: the front camera, each frame passed through FURenderer on the camera's GL thread
 * and the texture it returns drawn by the view, and sliders for the beauty levels that
 * SharedPreferenceHelper keeps for the video call.
 */
public class FUBeautyActivity extends AppCompatActivity implements SurfaceHolder.Callback, FuTextureCamera.OnCaptureListener {
    private static final String TAG = "FUBeautyActivity";
    /**
     * Request code matched in onRequestPermissionsResult; results for other codes are only passed
     * to the superclass.
     */
    private static final int REQUEST_CAMERA = 201;

    /**
     * Slider keys and titles; each level is a float 0..1 stored under its key.
     */
    static final String[] KEYS = {IBeautyParamerKey.KEY_BLUR_INTENSITY, IBeautyParamerKey.KEY_COLOR_LEVEL,
            IBeautyParamerKey.KEY_RED_LEVEL, IBeautyParamerKey.KEY_EYE_ENLARGING, IBeautyParamerKey.KEY_CHEEK_THINNING};
    /**
     * Titles line up with KEYS by index: onCreate walks KEYS.length and reads TITLES with the same
     * index, so both arrays must keep the same length and order.
     */
    private static final String[] TITLES = {"磨皮", "美白", "红润", "大眼", "瘦脸"};
    /**
     * Level used for a key with no stored value yet; 0.5 puts its slider at 50.
     */
    private static final float DEFAULT_LEVEL = 0.5f;

    private AgoraSurfaceView vSurfaceView;
    private FuTextureCamera mFuTextureCamera;
    private FURenderer mFURenderer;

    public static Intent newIntent(Context context) {
        return new Intent(context, FUBeautyActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before createSlider reads the stored levels through SharedPreferenceHelper.
        SharedPreferenceHelper.init(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        vSurfaceView = new AgoraSurfaceView(this);
        root.addView(vSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Black with alpha 0x99, so the preview stays visible behind the sliders.
        panel.setBackgroundColor(0x99000000);
        for (int i = 0; i < KEYS.length; i++) {
            panel.addView(createSlider(KEYS[i], TITLES[i]));
        }
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // Tracks at most one face.
        mFURenderer = new FURenderer.Builder(this).maxFaces(1).inputTextureType(1).build();
        // Asks the camera for 1280x720 capture.
        mFuTextureCamera = new FuTextureCamera(this, 1280, 720);
        mFuTextureCamera.setOnCaptureListener(this);
        // The view shares the camera's GL context and draws the texture the renderer returns.
        vSurfaceView.init(mFuTextureCamera.getEglContext());
        vSurfaceView.setBufferType(MediaIO.BufferType.TEXTURE);
        vSurfaceView.setPixelFormat(MediaIO.PixelFormat.TEXTURE_2D);
        // The view is initialised and started before it is handed to the camera below.
        vSurfaceView.onInitialize();
        vSurfaceView.onStart();
        // The camera takes the view as the target for its frames; capture itself starts only in
        // startPreview.
        mFuTextureCamera.onInitialize(vSurfaceView);
        // Registered last, so surfaceCreated, which may start the camera, only follows the setup
        // above.
        vSurfaceView.getHolder().addCallback(this);
    }

    private LinearLayout createSlider(final String key, String title) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setText(title);
        label.setTextColor(Color.WHITE);
        row.addView(label);
        SeekBar seekBar = new SeekBar(this);
        seekBar.setTag(key);
        seekBar.setMax(100);
        // The stored 0..1 level is scaled to the 0..100 bar; for example, 0.37 gives 37 and the
        // 0.5 default gives 50.
        seekBar.setProgress(Math.round(SharedPreferenceHelper.getFloat(key, DEFAULT_LEVEL) * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change is saved at once, so progress 37 is stored as 0.37. The setProgress
                // above runs before this listener is attached, so that initial value does not
                // trigger a save.
                SharedPreferenceHelper.saveFloat(key, progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Zero width with weight 1 lets the bar fill whatever width the label leaves.
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without camera permission the preview waits for onRequestPermissionsResult, which starts
        // it when permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        startPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty result, as when the request is interrupted, counts as denied and closes the
            // screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPreview();
            } else {
                Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void startPreview() {
        try {
            // A false return is turned into an exception, so it shares the log, toast and finish
            // below with any exception onStart throws.
            if (!mFuTextureCamera.onStart()) {
                throw new NoCameraException("no camera");
            }
        } catch (Exception e) {
            Logger.e(TAG + " startPreview exception = " + e.toString());
            Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public int onTextureBufferAvailable(int texture, byte[] data, int width, int height) {
        // Hands the frame's bytes and texture at width x height to the renderer and returns the
        // texture id it gives back, which is what gets drawn.
        return mFURenderer.onDrawFrame(data, texture, width, height);
    }

    @Override
    public void onCapturerStarted() {
        // Renderer state is created when capture starts and destroyed in onCapturerStopped, so it
        // follows the camera rather than the activity.
        mFURenderer.onSurfaceCreated();
    }

    @Override
    public void onCapturerStopped() {
        mFURenderer.onSurfaceDestroyed();
    }

    @Override
    public void onCameraSwitched(int cameraFacing, int degree) {
        // Passes the new facing and rotation degree on to the renderer.
        mFURenderer.onCameraChange(cameraFacing, degree);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops capture when the surface goes away; a new surface calls surfaceCreated, which
        // starts it again.
        releaseCamera();
    }

    private void releaseCamera() {
        mFuTextureCamera.onStop();
    }

    @Override
    protected void onDestroy() {
        // The camera is stopped and released before the view it draws into is stopped and
        // disposed.
        releaseCamera();
        mFuTextureCamera.release();
        vSurfaceView.onStop();
        vSurfaceView.onDispose();
        super.onDestroy();
    }
}
