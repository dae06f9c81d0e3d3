/*
 * A ViewGroup that places children left to right and wraps to a new row when the next child would
 * pass the width. Every row is as tall as the tallest child, including GONE ones, with foxWidth
 * between neighbours and foxHeight between rows. onMeasure and onLayout repeat the same wrapping
 * arithmetic separately, so a change to one must be mirrored in the other.
 */
package com.zentano.pcuikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zentano.pcuikit.util.ScreenUtils;

public class FlexBoxLayout extends ViewGroup {

    /**
     * Horizontal gap between neighbours in a row; public and read again on each measure and
     * layout.
     */
    public int foxWidth = ScreenUtils.dp2Px(12);
    /**
     * Vertical gap between rows.
     */
    public int foxHeight = ScreenUtils.dp2Px(12);

    public FlexBoxLayout(Context context) {
        this(context, null);
    }

    public FlexBoxLayout(Context context, AttributeSet attRs) {
        super(context, attRs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 测量自己
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        // 测量子view
        int childCount = getChildCount();
        // 0.拿其中一个子控件子控件的最大高度
        int childMaxHeight = 0;

        //测量后的占用的高度
        int childUsedHeight=0;

        // 对所有子控件进行一个预先的测量
        for (int i = 0; i < childCount; i++) {
            // A spec of 0 is UNSPECIFIED with size 0, so each child reports its own desired size
            // regardless of this view's width.
            getChildAt(i).measure(0, 0);
            if (getChildAt(i).getMeasuredHeight() > childMaxHeight) {
                childMaxHeight = getChildAt(i).getMeasuredHeight();
            }

        }

        // 当前行已经存在的宽度
        int currentUsedWidth = 0;

        // 当前行的序号
        int currentCount = 0;

        // Example: width 300, gap 12, three children 100 wide and 40 tall; running width is 100,
        // then 212, then 324, which passes 300, so the third child starts row 1 with width 100 and
        // height becomes (12+40)*1+40 = 92. With no visible children the height stays 0.
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() == GONE) {
                continue;
            }
            //拿出view的宽高
            childAt.measure(0, 0);
            //拿到已有子view的宽度
            int childWidth = childAt.getMeasuredWidth();
            //当前已有宽度（现在拥有的 + 加上新测量的）
            currentUsedWidth += childWidth + (currentUsedWidth == 0 ? 0 : foxWidth);
            //当前已有高度计算
            childUsedHeight = (foxHeight + childMaxHeight) * currentCount + childMaxHeight;
            //当前行超出宽度

            if (currentUsedWidth > selfWidth) {
                //换到下一行
                currentCount ++;
                //处理高度值
                childUsedHeight = (foxHeight + childMaxHeight) * currentCount + childMaxHeight;
                //宽度
                currentUsedWidth = childWidth;
            }
        }

        //设置自身测量的所占据的宽度和高度
        setMeasuredDimension(selfWidth, childUsedHeight);

    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int childCount = getChildCount();
        //测量自己的宽高
        int selfWidth = i2 - i;
        // 拿其中一个子控件子控件的最大高度
        int childMaxHeight = 0;
        // 对所有子控件进行一个预先的测量
        for (int j = 0; j < childCount; j++) {
            getChildAt(j).measure(0, 0);
            if (getChildAt(j).getMeasuredHeight() > childMaxHeight) {
                childMaxHeight = getChildAt(j).getMeasuredHeight();
            }

        }
        // 当前行已经存在的宽度
        int currentUsedWidth = 0;

        // 当前行的序号
        int currentCount = 0;

        //已占用高度
        int childUsedHeight = 0;

        // 逐个摆放子控件，放不下时折行
        for (int j = 0; j < childCount; j++) {
            View childAt = getChildAt(j);
            if (childAt.getVisibility() == GONE) {
                continue;
            }
            int childWidth = childAt.getMeasuredWidth();
            // Bottom edge of the current row, recomputed for each child before wrapping.
            childUsedHeight = (foxHeight + childMaxHeight)*currentCount+childMaxHeight;
            //累加当前总宽度
            currentUsedWidth += childWidth +  (currentUsedWidth == 0 ? 0 : foxWidth);
            //超出屏幕-当前行已放不下，折行
            if (currentUsedWidth > selfWidth) {
                //换到下一行
                currentCount++;
                //重新设置已有高度
                childUsedHeight = (foxHeight + childMaxHeight)*currentCount+childMaxHeight;
                //重写当前宽度
                currentUsedWidth = childWidth;
            }
            // Shorter children are centred in the row; e.g. row bottom 92, row height 40, child 30
            // gives top 52+5 = 57 and bottom 92-5 = 87.
            if (childAt.getMeasuredHeight() < childMaxHeight) {
                childAt.layout(currentUsedWidth - childWidth + getPaddingLeft(),
                        childUsedHeight - childMaxHeight +((childMaxHeight - childAt.getMeasuredHeight())/2),
                        currentUsedWidth + getPaddingLeft() ,
                        childUsedHeight - ((childMaxHeight - childAt.getMeasuredHeight())/2));
            }else{
                childAt.layout(currentUsedWidth - childWidth +getPaddingLeft(),
                        childUsedHeight - childMaxHeight,
                        currentUsedWidth  +getPaddingLeft(),
                        childUsedHeight);
            }

        }


    }

}
