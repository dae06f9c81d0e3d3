/*
 * Tab title for the MagicIndicator navigator that blends text size and alpha between a normal and
 * a selected state as the pager scrolls. onEnter and onLeave receive the scroll fraction and
 * interpolate linearly, with sizes in sp. The getContent methods report the centred text bounds
 * the navigator reads to place its indicator.
 */
package com.zentano.sutang.home.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class SizeFlipPagerTitleView extends AppCompatTextView implements IMeasurablePagerTitleView,
        IPagerTitleView {
    private static final String TAG = "SizeFlipPagerTitleView";
    /**
     * Sizes are in sp; the setters take effect at the next onEnter or onLeave call.
     */
    private int mNormalSize = 16;
    private int mSelectedSize = 22;
    private float mNormalAlpha = 0.5f;
    private float mSelectedAlpha = 1.0f;

    public SizeFlipPagerTitleView(Context context) {
        super(context);
        init();
    }

    public SizeFlipPagerTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SizeFlipPagerTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Bottom gravity keeps titles of different sizes aligned on the bottom edge while they
        // grow and shrink.
        setGravity(Gravity.BOTTOM);
        setSingleLine();
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // Moves from selected toward normal: at leavePercent 0.5 with the defaults, size is 22 - 6
        // * 0.5 = 19sp and alpha is 1 - 0.5 * 0.5 = 0.75.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, getSize(true, leavePercent));
        setAlpha(getAlpha(true, leavePercent));
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        // Mirrors onLeave: at enterPercent 0.25, size is 16 + 6 * 0.25 = 17.5sp and alpha is 0.5 +
        // 0.5 * 0.25 = 0.625.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, getSize(false, enterPercent));
        setAlpha(getAlpha(false, enterPercent));
    }

    /**
     * isSelected picks the direction: true goes from selected down to normal, false from normal up
     * to selected; fractions 0 and 1 give the endpoints.
     */
    private float getAlpha(boolean isSelected, float leavePercent) {
        float alpha;
        if (isSelected) {
            alpha = mSelectedAlpha - (mSelectedAlpha - mNormalAlpha) * leavePercent;
        } else {
            alpha = mNormalAlpha + (mSelectedAlpha - mNormalAlpha) * leavePercent;
        }
        return alpha;
    }

    private float getSize(boolean isSelected, float leavePercent) {
        float size;
        if (isSelected) {
            size = mSelectedSize - (mSelectedSize - mNormalSize) * leavePercent;
        } else {
            size = mNormalSize + (mSelectedSize - mNormalSize) * leavePercent;
        }
        return size;
    }

    @Override
    public void onSelected(int index, int totalCount) {

    }

    @Override
    public void onDeselected(int index, int totalCount) {

    }

    public int getNormalSize() {
        return mNormalSize;
    }

    public void setNormalSize(int normalSize) {
        this.mNormalSize = normalSize;
    }

    public int getSelectedSize() {
        return mSelectedSize;
    }

    public void setSelectedSize(int selectedSize) {
        this.mSelectedSize = selectedSize;
    }

    public float getNormalAlpha() {
        return mNormalAlpha;
    }

    public void setNormalAlpha(float normalAlpha) {
        this.mNormalAlpha = normalAlpha;
    }

    public float getSelectedAlpha() {
        return mSelectedAlpha;
    }

    public void setSelectedAlpha(float selectedAlpha) {
        this.mSelectedAlpha = selectedAlpha;
    }


    @Override
    public int getContentLeft() {
        Rect bound = new Rect();
        String nameString;
        // For multi-line text, the line with the most characters is measured, not necessarily the
        // widest in pixels.
        if (getText().toString().contains("\n")) {
            String[] nameWrap = getText().toString().split("\\n");
            // 多行文本取最长的一行
            nameString = "";
            for (String name : nameWrap) {
                if (name.length() > nameString.length()) {
                    nameString = name;
                }
            }
        } else {
            nameString = getText().toString();
        }
        getPaint().getTextBounds(nameString, 0, nameString.length(), bound);
        int contentWidth = bound.width();
        // Centres the text width on the view: with getLeft 100, width 80 and text 40px, left is
        // 120 and getContentRight gives 160.
        int left = this.getLeft() + this.getWidth() / 2 - contentWidth / 2;
        return left;
    }

    @Override
    public int getContentTop() {
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        // Uses the full font height centred vertically, relative to the view's own top since
        // getTop is not added; with height 60 and font height 30, top is 15 and getContentBottom
        // gives 45.
        float contentHeight = metrics.bottom - metrics.top;
        return (int) (getHeight() / 2 - contentHeight / 2f);
    }

    @Override
    public int getContentRight() {
        Rect bound = new Rect();
        String nameString;
        if (getText().toString().contains("\n")) {
            String[] nameWrap = getText().toString().split("\\n");
            // 多行文本取最长的一行
            nameString = "";
            for (String name : nameWrap) {
                if (name.length() > nameString.length()) {
                    nameString = name;
                }
            }
        } else {
            nameString = getText().toString();
        }
        getPaint().getTextBounds(nameString, 0, nameString.length(), bound);
        int contentWidth = bound.width();
        int right = this.getLeft() + this.getWidth() / 2 + contentWidth / 2;
        return right;
    }

    @Override
    public int getContentBottom() {
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        float contentHeight = metrics.bottom - metrics.top;
        return (int) (this.getHeight() / 2 + contentHeight / 2f);
    }
}
