// Stand-in for Agora RTC's AgoraSurfaceView (io.agora.rtc.mediaio); the served full-sdk needs
// native libraries that can't load under Robolectric. A SurfaceView renderer; drawing GL textures
// needs the device's GPU, so it keeps the size of the last frame and draws nothing.
package io.agora.rtc.mediaio;

import android.content.Context;
import android.opengl.EGLContext;
import android.view.SurfaceView;

public class AgoraSurfaceView extends SurfaceView implements IVideoSink {
    private MediaIO.BufferType mBufferType = MediaIO.BufferType.TEXTURE;
    private MediaIO.PixelFormat mPixelFormat = MediaIO.PixelFormat.TEXTURE_2D;
    private int mFrameWidth;
    private int mFrameHeight;

    public AgoraSurfaceView(Context context) {
        super(context);
    }

    /** Shares the capturer's EGL context, so its textures could be drawn directly. */
    public void init(EGLContext sharedContext) {
    }

    public void setBufferType(MediaIO.BufferType bufferType) {
        mBufferType = bufferType;
    }

    public void setPixelFormat(MediaIO.PixelFormat pixelFormat) {
        mPixelFormat = pixelFormat;
    }

    @Override
    public boolean onInitialize() {
        return true;
    }

    @Override
    public boolean onStart() {
        return true;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDispose() {
    }

    @Override
    public void consumeTextureFrame(int textureId, int format, int width, int height, int rotation,
                                    long timestamp, float[] matrix) {
        mFrameWidth = width;
        mFrameHeight = height;
    }

    @Override
    public void consumeByteArrayFrame(byte[] data, int format, int width, int height, int rotation,
                                      long timestamp) {
        mFrameWidth = width;
        mFrameHeight = height;
    }
}
