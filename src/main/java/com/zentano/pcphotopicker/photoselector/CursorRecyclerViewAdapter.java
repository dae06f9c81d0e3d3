package com.zentano.pcphotopicker.photoselector;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a MediaStore cursor: one item a row. The cursor belongs to the loader
 * that delivered it, so it is swapped here but never closed.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    private Cursor mCursor;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        setHasStableIds(true);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    private boolean isDataValid() {
        return mCursor != null && !mCursor.isClosed();
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (isDataValid() && mCursor.moveToPosition(position)) {
            int index = mCursor.getColumnIndex("_id");
            return index >= 0 ? mCursor.getLong(index) : position;
        }
        return RecyclerView.NO_ID;
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (isDataValid() && mCursor.moveToPosition(position)) {
            onBindViewHolder(holder, mCursor);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        onBindViewHolder(holder, position);
    }

    /**
     * Shows the new cursor's rows; the old cursor is left to its loader.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        mCursor = cursor;
        notifyDataSetChanged();
    }

    public void clean() {
        mCursor = null;
        mContext = null;
    }
}
