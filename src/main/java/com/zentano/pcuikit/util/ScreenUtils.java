package com.zentano.pcuikit.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.zentano.pcuikit.PcUIKit;

public class ScreenUtils {

    private static final String TAG = "ScreenUtil";

    /**
     * Captured once at class load. Every method except getScreenSize dereferences it without a
     * null check.
     */
    private static Context mContext = PcUIKit.getContext();

    /**
     * dp2px
     *
     * @param dpValue dp value
     * @return px value
     */
    public static int dp2Px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 10dp at density 2.75 is 27.5 + 0.5 =
        // 28px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * dp2px
     *
     * @param dpValue dp value
     * @return px value
     */
    public static float dp2PxReturnFloat(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Returns the exact product without rounding.
        return dpValue * scale;
    }

    /**
     * px2dp
     *
     * @param pxValue px value
     * @return dp value
     */
    public static int px2Dp(float pxValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * px2sp
     *
     * @param pxValue px value
     * @return sp value
     */
    public static int px2Sp(float pxValue) {
        final float sacleSp = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / sacleSp + 0.5f);
    }

    /**
     * sp2px
     *
     * @param spValue sp value
     * @return px value
     */
    public static int sp2Px(float spValue) {
        // Uses scaledDensity, so the user font scale is applied here, like px2Sp.
        final float scale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (scale * spValue + 0.5f);
    }

    /**
     * 获取屏幕的宽高
     */
    public static Point getScreenSize() {
        Point point = new Point();
        if (null == mContext) {
            return point;
        }
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Returns (0,0) when there is no context.
        display.getSize(point);
        return point;
    }

}
