/*
 * Samples a video file with MediaMetadataRetriever from startSecond up to but not including
 * endSecond, at FPS frames a second, and scales and rotates each frame. Call the setters before
 * generateBitmaps. Without them it takes the first second at each frame's own size, unrotated.
 */
package com.zentano.pcuikit.gif;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import com.zentano.pclogger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes frames of a video between two seconds, FPS frames a second, scaled to fit MAX_SIZE and
 * turned by the video's rotation.
 */
public class BitmapRetriever {
    private static final int FPS = 5;
    private static final int MAX_SIZE = 480;

    private int startSecond;
    private int endSecond = 1;
    private int width;
    private int height;
    private int angle;

    public void setDuration(int startSecond, int endSecond) {
        this.startSecond = startSecond;
        this.endSecond = endSecond;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    /**
     * Frames that can't be read are left out, so the list may be shorter or empty.
     */
    public List<Bitmap> generateBitmaps(String path) {
        List<Bitmap> bitmaps = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            long stepUs = 1000000L / FPS;
            // One frame per 200,000 us: seconds 0 to 1 give frames at 0, 0.2, 0.4, 0.6 and 0.8 s.
            for (long timeUs = startSecond * 1000000L; timeUs < endSecond * 1000000L; timeUs += stepUs) {
                Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    bitmaps.add(transform(frame));
                }
            }
        } catch (Exception e) {
            Logger.e("BitmapRetriever generateBitmaps exception = " + e.toString());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return bitmaps;
    }

    private Bitmap transform(Bitmap frame) {
        int w = width > 0 ? width : frame.getWidth();
        int h = height > 0 ? height : frame.getHeight();
        // Caps the longer side at MAX_SIZE without enlarging: a 1920x1080 target gives scale 0.25
        // and a 480x270 result, while 320x240 keeps scale 1.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(w, h));
        Matrix matrix = new Matrix();
        // Maps the frame to the target size times that factor, whatever the frame's own size, then
        // rotates it.
        matrix.postScale(scale * w / frame.getWidth(), scale * h / frame.getHeight());
        if (angle != 0) {
            matrix.postRotate(angle);
        }
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    }
}
