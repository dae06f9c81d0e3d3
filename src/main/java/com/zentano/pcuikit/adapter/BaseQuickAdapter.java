/*
 * Binds a list to RecyclerView rows through the subclass's convert, and creates holders of the
 * subclass's holder type by reflection. Each bind sets a click listener that reads the row's
 * current position, runs the onItemClick hook, then the OnItemClickListener with that row's item.
 * Binding the last row can fire a load-more request. mLoading blocks repeats until setNewData or
 * addData runs, and the hasMore variants switch the feature on or off.
 */
package com.zentano.pcuikit.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of T, one layout per row. The holder class VH is read from the
 * subclass's type arguments and built with its (View) constructor, or (adapter, View) for an inner
 * class. The adapter works on the list it is given, so the caller sees every change.
 * When load more is on, binding the last row asks the RequestLoadMoreListener for the next page,
 * once until the next setNewData or addData.
 */
public abstract class BaseQuickAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mDatas;
    protected Context mContext;
    private int mLayoutResId;
    private OnItemClickListener<T> mOnItemClickListener;
    private RequestLoadMoreListener mRequestLoadMoreListener;
    private boolean mLoadMoreEnable;
    private boolean mLoading;

    public BaseQuickAdapter(int layoutResId, @Nullable List<T> data) {
        mLayoutResId = layoutResId;
        mDatas = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(VH helper, T item, int position);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Kept for subclasses' convert; null until the first holder is created.
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
        return createViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    private VH createViewHolder(View view) {
        // For class MyAdapter extends BaseQuickAdapter<Item, MyHolder>, this finds MyHolder. When
        // no Class argument extends BaseViewHolder, for instance when VH is still a type variable,
        // a plain BaseViewHolder is made.
        Class<?> holderClass = findHolderClass(getClass());
        if (holderClass != null && holderClass != BaseViewHolder.class) {
            try {
                // A non-static inner holder takes its enclosing instance as a hidden first
                // constructor argument, so the adapter itself is passed. Any failure to construct
                // is rethrown as IllegalStateException.
                if (holderClass.isMemberClass() && !Modifier.isStatic(holderClass.getModifiers())) {
                    Constructor<?> constructor = holderClass.getDeclaredConstructor(holderClass.getEnclosingClass(), View.class);
                    constructor.setAccessible(true);
                    return (VH) constructor.newInstance(this, view);
                }
                Constructor<?> constructor = holderClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (VH) constructor.newInstance(view);
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + holderClass.getName(), e);
            }
        }
        return (VH) new BaseViewHolder(view);
    }

    private static Class<?> findHolderClass(Class<?> clazz) {
        // Walks up from the runtime class, so a holder named on an intermediate adapter class is
        // found too. The first matching argument wins.
        while (clazz != null && clazz != Object.class) {
            Type type = clazz.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                    if (argument instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) argument)) {
                        return (Class<?>) argument;
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than at bind, so a row that has moved
                // reports where it is now. NO_POSITION (-1) and out-of-range indexes are ignored.
                int clicked = holder.getAdapterPosition();
                if (clicked < 0 || clicked >= mDatas.size()) {
                    return;
                }
                onItemClick(v, clicked);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, clicked, mDatas.get(clicked));
                }
            }
        });
        convert(holder, mDatas.get(position), position);
        // Fires only while load more is on, no request is pending and a listener is set. mLoading
        // stays true until setNewData or addData, so binding the last row again does not repeat
        // the request.
        if (mLoadMoreEnable && !mLoading && mRequestLoadMoreListener != null && position == getItemCount() - 1) {
            mLoading = true;
            mRequestLoadMoreListener.onLoadMoreRequested();
        }
    }

    /**
     * Hook for subclasses that react to a row click before the listener.
     */
    protected void onItemClick(View view, int position) {
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public List<T> getDatas() {
        return mDatas;
    }

    public void setNewData(@Nullable List<T> data) {
        mDatas = data == null ? new ArrayList<T>() : data;
        mLoading = false;
        notifyDataSetChanged();
    }

    /**
     * hasMore turns load more on or off for the new list.
     */
    public void setNewData(@Nullable List<T> data, boolean hasMore) {
        mLoadMoreEnable = hasMore;
        setNewData(data);
    }

    public void addData(T data) {
        mDatas.add(data);
        mLoading = false;
        notifyItemInserted(mDatas.size() - 1);
    }

    public void addData(@Nullable List<T> data) {
        if (data != null && !data.isEmpty()) {
            int start = mDatas.size();
            mDatas.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }
        // Reset even for a null or empty page, so the next bind of the last row can ask again
        // while load more is on.
        mLoading = false;
    }

    public void addData(@Nullable List<T> data, boolean hasMore) {
        mLoadMoreEnable = hasMore;
        addData(data);
    }

    public void remove(int position) {
        if (position < 0 || position >= mDatas.size()) {
            return;
        }
        mDatas.remove(position);
        notifyItemRemoved(position);
        // The rows after the removed one shift up and are rebound so convert gets their new
        // positions: removing position 2 of 5 refreshes positions 2 and 3.
        notifyItemRangeChanged(position, mDatas.size() - position);
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener) {
        mRequestLoadMoreListener = listener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int position, T item);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }
}
