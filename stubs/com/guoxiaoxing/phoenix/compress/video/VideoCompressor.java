// Stand-in for the phoenix video compressor (com.guoxiaoxing.phoenix.compress.video), which no
// registry serves: the transcoder needs the device's codecs, so the output is a copy of the input.
// The copy runs on a worker thread and the listener hears on the main thread.
package com.guoxiaoxing.phoenix.compress.video;

import android.os.Handler;
import android.os.Looper;

import com.guoxiaoxing.phoenix.compress.video.format.MediaFormatStrategy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressor {

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static VideoCompressor with() {
        return new VideoCompressor();
    }

    /**
     * The strategy goes unused here, whereas the library transcodes to the formats it returns; the
     * listener also hears one progress of 1.0 and is never told of a cancel.
     */
    public void asyncTranscodeVideo(final String inPath, final String outPath, MediaFormatStrategy strategy,
                                    final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    copy(inPath, outPath);
                } catch (IOException e) {
                    error = e;
                }
                final Exception e = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            listener.onTranscodeFailed(e);
                        } else {
                            listener.onTranscodeProgress(1.0);
                            listener.onTranscodeCompleted();
                        }
                    }
                });
            }
        }, "video-compressor").start();
    }

    private static void copy(String inPath, String outPath) throws IOException {
        InputStream in = new FileInputStream(inPath);
        try {
            OutputStream out = new FileOutputStream(outPath);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
