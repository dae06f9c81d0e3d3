// Stand-in for Agora RTC's IVideoFrameConsumer (io.agora.rtc.mediaio); the served full-sdk needs
// native libraries that can't load under Robolectric. What a video source hands its frames to.
package io.agora.rtc.mediaio;

public interface IVideoFrameConsumer {

    void consumeTextureFrame(int textureId, int format, int width, int height, int rotation,
                             long timestamp, float[] matrix);

    void consumeByteArrayFrame(byte[] data, int format, int width, int height, int rotation, long timestamp);
}
