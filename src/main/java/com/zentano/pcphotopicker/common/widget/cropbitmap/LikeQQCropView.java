/*
 * Shows a decoded picture through a Matrix that maps bitmap pixels to view coordinates, with a
 * centred square frame and a dimmed mask around it. resetMatrix places the frame and a cover-fit
 * matrix once both the picture and the view size are known. Drag and pinch gestures edit the
 * matrix, and keepInFrame pulls it back so the picture still covers the frame. clip redraws
 * through the same matrix, shifted to the frame's corner, into a frame-sized bitmap.
 */
package com.zentano.pcphotopicker.common.widget.cropbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zentano.pcuikit.util.BitmapUtils;

/**
 * Crop view: a square frame in the middle, the picture under it moved by dragging and zoomed by
 * pinching, never leaving a gap inside the frame. clip returns what the frame covers.
 */
public class LikeQQCropView extends View {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps bitmap pixels to view coordinates; every gesture edits it, and both onDraw and clip
     * draw through it.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * The crop square in view coordinates, placed by resetMatrix.
     */
    private final RectF mFrame = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    private Bitmap mBitmap;
    /**
     * Requested frame side in pixels; it stays 0 until setBitmapForWidth, and until then the frame
     * spans the view width.
     */
    private int mFrameSize;
    private float mLastX;
    private float mLastY;

    public LikeQQCropView(Context context) {
        this(context, null);
    }

    public LikeQQCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling around the pinch focus keeps the point under the fingers in place;
                // keepInFrame then undoes any zoom-out past the cover size, so there is a lower
                // zoom limit but no upper one.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepInFrame();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Loads the picture at path, sampled down near the frame size; frameWidth is the frame's side
     * in pixels. Throws when the file can't be decoded.
     */
    public void setBitmapForWidth(String path, int frameWidth) {
        mFrameSize = frameWidth;
        // Requests twice the frame side so zooming in keeps some detail; a null result falls back
        // to decoding the whole file.
        Bitmap bitmap = BitmapUtils.getCompressedBitmap(path, frameWidth * 2, frameWidth * 2);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("cannot decode " + path);
        }
        int degree = BitmapUtils.readPictureDegree(path);
        if (degree != 0) {
            Matrix rotate = new Matrix();
            rotate.postRotate(degree);
            // Bakes the rotation that BitmapUtils reports for the file into a new bitmap, so the
            // matrix code never has to handle rotation; filter true smooths the result.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
        }
        mBitmap = bitmap;
        // Before layout the width is 0 and the frame can't be placed; onSizeChanged runs
        // resetMatrix once the size is known.
        if (getWidth() > 0) {
            resetMatrix();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    private void resetMatrix() {
        // The frame never grows past the view width. Example: a 600 px wide view with frameWidth
        // 800 gives a side of 600.
        int size = mFrameSize > 0 ? Math.min(mFrameSize, getWidth()) : getWidth();
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mFrame.set(left, top, left + size, top + size);
        mMatrix.reset();
        if (mBitmap == null) {
            return;
        }
        // Taking the larger ratio makes the picture cover the frame on both axes. Example: side
        // 600 and a 1200x800 bitmap give max(0.5, 0.75) = 0.75, a 900x600 picture shifted so its
        // centre sits on the frame's centre.
        float scale = Math.max(size / (float) mBitmap.getWidth(), size / (float) mBitmap.getHeight());
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * scale / 2f,
                mFrame.centerY() - mBitmap.getHeight() * scale / 2f);
    }

    /**
     * Scales up and shifts back so that the picture always covers the frame.
     */
    private void keepInFrame() {
        if (mBitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(rect);
        // Scaling comes first so that, once the mapped picture is at least frame-sized, the shifts
        // below can fill every edge.
        if (rect.width() < mFrame.width() || rect.height() < mFrame.height()) {
            // Example: frame 600 and a picture at 500x700 after a pinch give max(1.2, 0.857) =
            // 1.2, so the picture becomes 600x840.
            float scale = Math.max(mFrame.width() / rect.width(), mFrame.height() / rect.height());
            mMatrix.postScale(scale, scale, mFrame.centerX(), mFrame.centerY());
            rect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mMatrix.mapRect(rect);
        }
        float dx = 0;
        float dy = 0;
        // The picture is now at least as wide and tall as the frame, so a gap opens on one side at
        // most and only one check per axis fires. Example: picture left at 10 with frame left at 0
        // gives dx = -10.
        if (rect.left > mFrame.left) dx = mFrame.left - rect.left;
        if (rect.right < mFrame.right) dx = mFrame.right - rect.right;
        if (rect.top > mFrame.top) dy = mFrame.top - rect.top;
        if (rect.bottom < mFrame.bottom) dy = mFrame.bottom - rect.bottom;
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector gets every event so it can follow pinches; the switch below handles
        // only dragging.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning only with one finger and no pinch running keeps a pinch from also moving
                // the picture.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInFrame();
                    invalidate();
                }
                // The last point updates on every move, skipped ones included, so the picture
                // doesn't jump when a pinch ends and dragging resumes.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        // Returning true claims the whole gesture, so MOVE events keep arriving after DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, mMatrix, null);
        }
        // Four rectangles cover the view except the frame, so the picture shows undimmed only
        // inside it.
        canvas.drawRect(0, 0, getWidth(), mFrame.top, mMaskPaint);
        canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mMaskPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mMaskPaint);
        canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mMaskPaint);
        canvas.drawRect(mFrame, mFramePaint);
    }

    /**
     * The part of the picture inside the frame, frame-sized; round keeps only the inscribed circle.
     */
    public Bitmap clip(boolean round) {
        // The frame width is cut to whole pixels, with at least 1 so that createBitmap gets a
        // valid size even before layout.
        int size = Math.max(1, (int) mFrame.width());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (mBitmap == null) {
            // Without a picture the result is a fully transparent square.
            return result;
        }
        Canvas canvas = new Canvas(result);
        if (round) {
            Path path = new Path();
            path.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW);
            // Clipping to the inscribed circle leaves the corners transparent, which ARGB_8888 can
            // store.
            canvas.clipPath(path);
        }
        Matrix matrix = new Matrix(mMatrix);
        // Shifting by the frame's corner moves the frame's top-left to (0,0) of the result, so the
        // output holds exactly what the frame showed, at view scale.
        matrix.postTranslate(-mFrame.left, -mFrame.top);
        // FILTER_BITMAP_FLAG smooths the picture where the matrix scales it.
        canvas.drawBitmap(mBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
