// Stand-in for Agora RTC's BeautyOptions (io.agora.rtc.video); the served full-sdk needs native
// libraries that can't load under Robolectric.
package io.agora.rtc.video;

public class BeautyOptions {
    public float lighteningLevel = 0.7f;
    public float smoothnessLevel = 0.5f;
    public float rednessLevel = 0.1f;
}
