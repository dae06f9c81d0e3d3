// Stand-in for Agora RTC's IVideoSource (io.agora.rtc.mediaio); the served full-sdk needs native
// libraries that can't load under Robolectric. A custom camera: the engine hands it a consumer and
// starts it while in a channel with video, and stops it when leaving.
package io.agora.rtc.mediaio;

public interface IVideoSource {

    boolean onInitialize(IVideoFrameConsumer consumer);

    boolean onStart();

    void onStop();

    void onDispose();

    /** A MediaIO.BufferType's intValue. */
    int getBufferType();
}
