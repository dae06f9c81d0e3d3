/*
 * Binds each UserPhotoEntity to a grid cell that shows either a photo with a delete button or, for
 * the trailing empty entry, an add-photo image. Delete taps are forwarded with the entity and its
 * bound position to the listener set through setOnDeleteClickListener.
 */
package com.zentano.sutang.skillaudit.media.photo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.adapter.BaseViewHolder;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.sutang.R;

import java.util.List;

public class SetupPhotoAdapter extends BaseQuickAdapter<UserPhotoEntity, SetupPhotoAdapter.ViewHolder> {

    public interface OnDeleteClickListener {
        void onDeleteClick(UserPhotoEntity entity, int position);
    }

    class ViewHolder extends BaseViewHolder {
        ImageView photoView;
        ImageView deleteView;

        public ViewHolder(@NonNull View view) {
            super(view);

            photoView = (ImageView) view.findViewById(R.id.vPhoto);
            deleteView = (ImageView) view.findViewById(R.id.vDelete);
        }
    }

    private int mMaxSelectable = 6;
    /**
     * Number of empty entries at the end of the data; only index size minus this count can render
     * as the add slot.
     */
    private int mEmptyCount = 1;

    private OnDeleteClickListener mOnDeleteClickListener;

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    public SetupPhotoAdapter(@Nullable List<UserPhotoEntity> data) {
        super(R.layout.item_setup_photo, data);
    }

    @Override
    protected void convert(ViewHolder holder, final UserPhotoEntity item, final int position) {
        if (null == item) {
            return;
        }

        String photoUrl = "";
        // The add slot needs no local path, no URL and the last index. With 3 photos plus one
        // empty entry the size is 4 and only position 3 qualifies. An empty entry anywhere else
        // falls into the photo branch.
        if (TextUtils.isEmpty(item.localPath) && TextUtils.isEmpty(item.photoUrl) && (position == (mDatas.size() -
                mEmptyCount))) {
            holder.deleteView.setVisibility(View.GONE);
            ImageLoader.getInstance().load(R.drawable.common_add_photo).centerCrop().into(holder.photoView);
        } else {
            holder.deleteView.setVisibility(View.VISIBLE);
            // A remote URL wins over the local path, so an uploaded photo is shown from its URL.
            if (!TextUtils.isEmpty(item.photoUrl)) {
                photoUrl = item.photoUrl;
            } else {
                photoUrl = item.localPath;
            }
            ImageLoader.getInstance().load(photoUrl).placeholder(R.drawable.placeholder_pic_normal_2).centerCrop()
                    .into(holder.photoView);
        }

        // The listener is set on every cell, including the add slot, where the button is hidden.
        holder.deleteView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != mOnDeleteClickListener) {
                    mOnDeleteClickListener.onDeleteClick(item, position);
                }
            }
        });
    }
}
