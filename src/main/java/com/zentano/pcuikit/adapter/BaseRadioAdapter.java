/*
 * Holds one selected index, set by the base adapter's onItemClick hook, which runs before any
 * OnItemClickListener.
 */
package com.zentano.pcuikit.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.List;

/**
 * Single choice list: a click marks that row selected (itemView.isSelected) and tells the
 * RadioListener its position. The first row starts selected.
 */
public abstract class BaseRadioAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {
    private int mSelectedPosition = 0;
    private RadioListener mListener;

    public BaseRadioAdapter(int layoutResId, @Nullable List<T> data) {
        super(layoutResId, data);
    }

    public void setListener(RadioListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set after the base bind, so it overrides any selected state convert set.
        holder.itemView.setSelected(position == mSelectedPosition);
    }

    @Override
    protected void onItemClick(View view, int position) {
        mSelectedPosition = position;
        // Rebinds every row, so the previously selected row is cleared too.
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.selected(position);
        }
    }

    public interface RadioListener {
        void selected(int adapterPosition);
    }
}
