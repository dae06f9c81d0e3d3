/*
 * Checks FuTextureCamera against Robolectric's camera shadow, which is given a back camera at id 0
 * and a front camera at id 1 with orientation 270. The listener logs each callback into events and
 * returns BEAUTY_TEXTURE from the frame callback. The consumer records the texture id and format
 * it receives. Starting opens the front camera, one preview frame must reach the consumer as the
 * listener's texture, switching must open the back camera, and the full event log is compared at
 * the end.
 */
package com.zentano.pcrtc;

import android.hardware.Camera;

import com.zentano.pcrtc.fu.FuTextureCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.MediaIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The call screen's camera: frames go through the beauty renderer to the RTC engine; switching the facing. */
@RunWith(RobolectricTestRunner.class)
public class FuTextureCameraTest {
    /**
     * Returned by the listener for each frame; the consumer has to receive this id, which shows
     * frames pass through the listener.
     */
    private static final int BEAUTY_TEXTURE = 77;
    private final List<String> events = new ArrayList<>();
    /**
     * Index 0 holds the texture id and index 1 the pixel format of the last frame sent to the
     * consumer.
     */
    private final int[] sent = new int[2];
    private FuTextureCamera camera;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The back camera keeps the default orientation of 0, so the log expects "facing 1 270"
        // and later "facing 0 0".
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        camera = new FuTextureCamera(RuntimeEnvironment.getApplication(), 1280, 720);
        camera.setOnCaptureListener(new FuTextureCamera.OnCaptureListener() {
            @Override
            public int onTextureBufferAvailable(int texture, byte[] data, int width, int height) {
                events.add("frame " + width + "x" + height + " " + data.length);
                return BEAUTY_TEXTURE;
            }

            @Override
            public void onCapturerStarted() {
                events.add("started");
            }

            @Override
            public void onCapturerStopped() {
                events.add("stopped");
            }

            @Override
            public void onCameraSwitched(int cameraFacing, int degree) {
                events.add("facing " + cameraFacing + " " + degree);
            }
        });
    }

    @After
    public void tearDown() {
        // Camera infos are static shadow state, so they are cleared to keep them out of the next
        // test.
        camera.release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void framesPassTheBeautyRendererAndTheFacingSwitches() {
        assertTrue(camera.onInitialize(new IVideoFrameConsumer() {
            @Override
            public void consumeTextureFrame(int textureId, int format, int width, int height, int rotation,
                                            long timestamp, float[] matrix) {
                sent[0] = textureId;
                sent[1] = format;
            }

            @Override
            public void consumeByteArrayFrame(byte[] data, int format, int width, int height, int rotation, long timestamp) {
            }
        }));
        assertTrue(camera.onStart());
        // Starting opens id 1, the front camera, before any switch.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // The buffer is 1280*720*3/2 = 1382400 bytes, the NV21 size of the requested resolution.
        // The log shows this length next to the 640x480 the camera passes on.
        camera.onPreviewFrame(new byte[1280 * 720 * 3 / 2], Camera.open(1));
        assertEquals(BEAUTY_TEXTURE, sent[0]);
        // The consumer receives the frame as a 2D texture, identified by that enum's ordinal.
        assertEquals(MediaIO.PixelFormat.TEXTURE_2D.ordinal(), sent[1]);

        camera.switchCameraFacing();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        camera.onStop();
        // The facing is reported before "started", then comes the single frame, then the switch to
        // facing 0, and "stopped" last.
        assertEquals("[facing 1 270, started, frame 640x480 1382400, facing 0 0, stopped]", events.toString());
    }
}
