// Stand-in for SVGAPlayer's SVGAParser (com.opensource.svgaplayer), which no registry serves: the
// SVGA format and renderer are not rebuilt, so parsing a URL completes, on the main thread, with an
// entity named by that URL.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class SVGAParser {

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    public SVGAParser(Context context) {
    }

    public void decodeFromURL(final URL url, final ParseCompletion callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(new SVGAVideoEntity(url.toString()));
            }
        });
    }
}
