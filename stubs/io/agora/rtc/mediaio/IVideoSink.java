// Stand-in for Agora RTC's IVideoSink (io.agora.rtc.mediaio); the served full-sdk needs native
// libraries that can't load under Robolectric. A custom renderer of the frames the engine passes.
package io.agora.rtc.mediaio;

public interface IVideoSink extends IVideoFrameConsumer {

    boolean onInitialize();

    boolean onStart();

    void onStop();

    void onDispose();
}
