// Stand-in for SVGAPlayer's SVGAImageView (com.opensource.svgaplayer), which no registry serves:
// plays its entity's frames in time, loop after loop, and tells the callback of each step, repeat
// and the end. A loop count of 0 or less plays once.
package com.opensource.svgaplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SVGACallback mCallback;
    private int mLoops;
    private int mLoop;
    private int mFrame;
    private boolean mAnimating;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            SVGADrawable drawable = getSVGADrawable();
            if (!mAnimating || drawable == null) {
                return;
            }
            int frames = drawable.getVideoItem().getFrames();
            mFrame++;
            if (mFrame >= frames) {
                mLoop++;
                // A loop count of 0 or less ends here after one pass, whereas SVGAPlayer treats
                // such a count as looping without end.
                if (mLoop >= Math.max(1, mLoops)) {
                    mAnimating = false;
                    if (mCallback != null) {
                        mCallback.onFinished();
                    }
                    return;
                }
                mFrame = 0;
                if (mCallback != null) {
                    mCallback.onRepeat();
                }
            }
            showFrame(drawable);
            mHandler.postDelayed(this, 1000 / drawable.getVideoItem().getFPS());
        }
    };

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(SVGACallback callback) {
        mCallback = callback;
    }

    public void setLoops(int loops) {
        mLoops = loops;
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        setImageDrawable(videoItem == null ? null : new SVGADrawable(videoItem));
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    public void startAnimation() {
        stepToFrame(0, true);
    }

    /**
     * Shows the frame; with andPlay the animation plays on from it.
     */
    public void stepToFrame(int frame, boolean andPlay) {
        mHandler.removeCallbacks(mNextFrame);
        mAnimating = false;
        SVGADrawable drawable = getSVGADrawable();
        if (drawable == null) {
            return;
        }
        mFrame = Math.max(0, Math.min(frame, drawable.getVideoItem().getFrames() - 1));
        mLoop = 0;
        showFrame(drawable);
        if (andPlay) {
            mAnimating = true;
            mHandler.postDelayed(mNextFrame, 1000 / drawable.getVideoItem().getFPS());
        }
    }

    public void stopAnimation(boolean clear) {
        mHandler.removeCallbacks(mNextFrame);
        mAnimating = false;
        if (clear) {
            setImageDrawable(null);
        }
    }

    private void showFrame(SVGADrawable drawable) {
        drawable.setCurrentFrame(mFrame);
        if (mCallback != null) {
            int frames = drawable.getVideoItem().getFrames();
            mCallback.onStep(mFrame, (mFrame + 1) / (double) frames);
        }
    }

    private SVGADrawable getSVGADrawable() {
        Drawable drawable = getDrawable();
        return drawable instanceof SVGADrawable ? (SVGADrawable) drawable : null;
    }
}
