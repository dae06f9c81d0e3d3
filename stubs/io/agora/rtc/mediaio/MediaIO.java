// Stand-in for Agora RTC's MediaIO (io.agora.rtc.mediaio); the served full-sdk needs native
// libraries that can't load under Robolectric. The kinds of frame buffers.
package io.agora.rtc.mediaio;

public class MediaIO {

    public enum BufferType {
        BYTE_ARRAY, TEXTURE;

        public int intValue() {
            return ordinal();
        }
    }

    public enum PixelFormat {
        I420, NV21, RGBA, TEXTURE_2D, TEXTURE_OES;

        public int intValue() {
            return ordinal();
        }
    }
}
