package com.zentano.pcuikit.widget.pickerview.listener;

/**
 * The wheel positions while the user scrolls.
 */
public interface OnSelectedListener {
    void onSelected(int options1, int options2, int options3);
}
