/*
 * Plain holder of one picker's type, context and listeners in public fields that a Builder writes
 * directly.
 */
package com.zentano.pcuikit.widget.pickerview;

import android.content.Context;

import com.zentano.pcuikit.widget.pickerview.listener.OnNoDataListener;
import com.zentano.pcuikit.widget.pickerview.listener.OnSelectedListener;
import com.zentano.pcuikit.widget.pickerview.listener.OnSubmitListener;

/**
 * Settings and listeners of one picker, filled by its Builder.
 */
public class PickerOptions {
    /**
     * Type value for an options picker; the only type constant defined here.
     */
    public static final int TYPE_PICKER_OPTIONS = 1;

    public int type;
    public Context mContext;
    public OnSelectedListener mOnelectListener;
    public OnSubmitListener mOnSubmitListener;
    public OnNoDataListener mOnNoDataListener;

    public PickerOptions(int type) {
        this.type = type;
    }
}
