/*
 * Gives every RecyclerView item a gap of space pixels above, left and right, with no bottom gap.
 */
package com.zentano.sutang.home;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * RecyclerView spaceView
 */

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = "com.zentano.sutang.home.SpaceItemDecoration";
    private int space;
    private int columnCount;

    /**
     * @param space 间距
     */
    public SpaceItemDecoration(int space, int columnCount) {
        this.space  = space;
        this.columnCount = columnCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // The base call zeroes outRect, so the bottom inset stays 0.
        super.getItemOffsets(outRect, view, parent, state);
        // The gap between stacked items is one top inset, space wide.
        outRect.top = space;
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams() ;
        // Neighbours each add their own side inset: with space 8, columns sit 16 apart and 8 from
        // the edges.
        outRect.left = space;
        outRect.right = space;
    }
}
