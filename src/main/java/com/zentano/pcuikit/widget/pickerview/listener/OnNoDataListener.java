package com.zentano.pcuikit.widget.pickerview.listener;

/**
 * Told instead of showing when the picker has no first-level items.
 */
public interface OnNoDataListener {
    void onNoData();
}
