/*
 * Spaces RecyclerView grid items by filling in item offsets, not by drawing anything.
 * getItemOffsets gives the first mHeaderCount positions no offsets. For every other item it finds
 * the column, from the position under GridLayoutManager or from the span index under
 * StaggeredGridLayoutManager. It then splits the horizontal gap between neighbouring columns and
 * puts leftWidth and rightWidth on the outer edges. Each item gets mHeight below it, and the first
 * row also gets it above. The setters change state that the next layout pass reads.
 */
package com.zentano.pcphotopicker.common.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class DividerGridItemDecoration extends RecyclerView.ItemDecoration{
    /**
     * Leading adapter positions treated as headers; they get no offsets and are subtracted from
     * the position before the column math.
     */
    private int mHeaderCount;//head数量

    /**
     * Total horizontal gap between two adjacent columns; mHeight is the vertical gap below each
     * item and above the first row.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Outer insets for the left of the first column, the right of the last column, and both sides
     * of full-span staggered items; both default to 0.
     */
    private int leftWidth;
    private int rightWidth;

    public DividerGridItemDecoration(int Width, int Height) {
        mWidth = Width;
        mHeight = Height;
    }

    public void setHeaderCount(int count) {
        mHeaderCount = count;
    }

    public void setLeftWidth(int leftWidth) {
        this.leftWidth = leftWidth;
    }

    public void setRightWidth(int rightWidth) {
        this.rightWidth = rightWidth;
    }

    private int getSpanCount(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }

    /**
     * In a vertical grid, every spanCount-th item is in the last column; with 3 spans that is
     * positions 2 and 5. In a horizontal staggered grid, childCount is rounded down to a multiple
     * of spanCount, so with 10 children and 3 spans only position 9 counts.
     */
    private boolean isLastColum(RecyclerView parent, int pos, int spanCount,
                                int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if ((pos + 1) % spanCount == 0) {// 如果是最后一列
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager)
                    .getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if ((pos + 1) % spanCount == 0) {// 如果是最后一列
                    return true;
                }
            } else {
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount)// 如果是最后一列
                    return true;
            }
        }
        return false;
    }

    /**
     * Same tests as isLastColum with the axes swapped. A vertical grid rounds childCount down, so
     * with 10 children and 3 spans position 9 is in the last row, while a horizontal staggered
     * grid uses every spanCount-th item.
     */
    private boolean isLastRaw(RecyclerView parent, int pos, int spanCount,
                              int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            childCount = childCount - childCount % spanCount;
            if (pos >= childCount)// 如果是最后一行
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager)
                    .getOrientation();
            // StaggeredGridLayoutManager 且纵向滚动
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                childCount = childCount - childCount % spanCount;
                // 如果是最后一行
                if (pos >= childCount)
                    return true;
            } else {
                // StaggeredGridLayoutManager 且横向滚动
                if ((pos + 1) % spanCount == 0) {
                    // 如果是最后一行
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int pos = 0;
        int spanCount = 0;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            pos = ((RecyclerView.LayoutParams) view.getLayoutParams())
                    .getViewLayoutPosition();// item position
            if (pos < mHeaderCount) {// 头部不处理边间距
                outRect.set(0, 0, 0, 0);
                return;
            }
            // After this shift the first non-header item is column 0 of the first row. Taking the
            // column from the position alone matches the grid only when each of these items takes
            // a single span.
            pos = pos - mHeaderCount;// 可能会有头部，所以要减去
            spanCount = getSpanCount(parent);// 跨度
            int adapterCount = parent.getAdapter().getItemCount();
            // Only the first row gets a top gap and every item gets mHeight at the bottom, so rows
            // sit mHeight apart without doubling.
            int top = pos < spanCount ? mHeight : 0;

            int colNum = pos % spanCount;//当前的列号
            // With 3 columns and mWidth 30, column 0 gets right 20, column 1 gets left 10 and
            // right 10, and column 2 gets left 20, giving 30 between each pair.
            // In general column c gets left c * mWidth / spanCount and right
            // mWidth - (c + 1) * mWidth / spanCount, so every pair is mWidth apart.
            if (spanCount >= 3) {
                if (colNum == spanCount - 1) {//最后一个
                    // The outer edge uses rightWidth where the formula would give 0; column 0
                    // below likewise uses leftWidth.
                    outRect.set(colNum * mWidth / spanCount, top, rightWidth, mHeight);
                } else if (colNum == 0) {
                    outRect.set(leftWidth, top, mWidth - mWidth / spanCount, mHeight);
                } else {
                    outRect.set(colNum * mWidth / spanCount, top, mWidth - (colNum + 1) * mWidth / spanCount, mHeight);
                }
            } else {
                // With two spans each side of the gap takes mWidth / 2; for example, mWidth 30
                // gives column 0 a right offset of 15 and column 1 a left offset of 15. The
                // last-column test runs first, so in a one-span grid each item gets left mWidth /
                // 2 and right rightWidth.
                if (colNum == spanCount - 1) {//最后一个
                    outRect.set(mWidth / 2, top, rightWidth, mHeight);
                } else if (colNum == 0) {
                    outRect.set(leftWidth, top, mWidth / 2, mHeight);
                } else {
                    outRect.set(mWidth / 2, top, mWidth / 2, mHeight);
                }
            }
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            pos = ((RecyclerView.LayoutParams) view.getLayoutParams())
                    .getViewLayoutPosition();
            if (pos < mHeaderCount) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            pos -= mHeaderCount;
            spanCount = getSpanCount(parent);
            int top = pos < spanCount ? mHeight : 0;

            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view
                    .getLayoutParams();
            // Full-span items cross every column, so they take only the outer insets, not a share
            // of a column gap.
            if (lp.isFullSpan()) {
                outRect.set(leftWidth, top, rightWidth, mHeight);
                return;
            }
            // The column comes from the span the layout assigned, since staggered items do not
            // fill columns in position order.
            int spanIndex = lp.getSpanIndex();
            if (spanCount >= 3) {
                if (spanIndex == spanCount - 1) {//最后一个
                    outRect.set(spanIndex * mWidth / spanCount, top, rightWidth, mHeight);
                } else if (spanIndex == 0) {
                    outRect.set(leftWidth, top, mWidth - mWidth / spanCount, mHeight);
                } else {
                    outRect.set(spanIndex * mWidth / spanCount, top, mWidth - (spanIndex + 1) * mWidth / spanCount, mHeight);
                }
            } else {
                if (spanIndex == spanCount - 1) {//最后一个
                    outRect.set(mWidth / 2, top, rightWidth, mHeight);
                } else if (spanIndex == 0) {
                    outRect.set(leftWidth, top, mWidth / 2, mHeight);
                } else {
                    outRect.set(mWidth / 2, top, mWidth / 2, mHeight);
                }
            }
        }
    }

}
