// Stand-in for BurstLinker (com.bilibili.burstlinker), a native GIF encoder that no registry
// serves: hands the frames on to the app's own GIFEncoder, which writes the GIF file.
package com.bilibili.burstlinker;

import android.graphics.Bitmap;

import com.zentano.pcuikit.gif.GIFEncoder;

import java.io.File;
import java.util.List;

public class BurstLinker {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private String mPath;

    /**
     * Quantizer and thread count tune the native encoder and have no part here.
     */
    public void init(int width, int height, String path, int quantizer, int threadCount) throws GifEncodeException {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (width <= 0 || height <= 0 || parent == null || (!parent.exists() && !parent.mkdirs())) {
            throw new GifEncodeException("cannot encode " + width + "x" + height + " into " + path);
        }
        mPath = path;
    }

    public void debugLog(boolean debug) {
    }

    public void connect(List<Bitmap> bitmaps, int delayMs, int quantizer, int ditherer, int left, int top)
            throws GifEncodeException {
        if (mPath == null || bitmaps == null || bitmaps.isEmpty()) {
            throw new GifEncodeException("nothing to encode");
        }
        GIFEncoder encoder = new GIFEncoder();
        encoder.init(bitmaps.get(0));
        encoder.start(mPath);
        for (int i = 1; i < bitmaps.size(); i++) {
            encoder.addFrame(bitmaps.get(i));
        }
        encoder.finish();
        if (!new File(mPath).exists()) {
            throw new GifEncodeException("no gif written to " + mPath);
        }
    }

    public void release() {
        mPath = null;
    }
}
