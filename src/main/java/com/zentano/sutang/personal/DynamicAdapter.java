/*
 * Shows a user's video covers followed by their photos as a single list of images. Positions 0 up
 * to the video count minus one map to userVideos, and the rest map to detailPhotoList, offset by
 * that count. Width and height mode are read only in the holder constructor, so they must be set
 * before holders are created. A tap reports the bound position to ItemClickListener.
 */
package com.zentano.sutang.personal;

import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;

public class DynamicAdapter extends RecyclerView.Adapter<DynamicAdapter.DynamicHolder> {
    private UserEntity user;
    private ItemClickListener listener;
    /**
     * Cover height modes: wrap the content, match imageWidth so the cover is square, or imageWidth
     * times rate.
     */
    public static final int FIX_TYPE_WRAP_CONTENT = 0;
    public static final int FIX_TYPE_WIDTH = 1;
    public static final int FIX_TYPE_RATE_WIDTH = 2;

    private int fixHeight = FIX_TYPE_RATE_WIDTH;
    /**
     * Height over width: a 90 px wide cover is 90 * 16 / 9 = 160 px tall.
     */
    private float rate = 16f / 9f;
    private int imageWidth;

    @NonNull
    @Override
    public DynamicHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_dynamic, parent, false);
        return new DynamicHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DynamicHolder holder, final int position) {
        if (user == null) {
            return;
        }
        // Example: with 2 videos and 3 photos, positions 0 and 1 are videos and 2 to 4 are photos,
        // so position 3 reads photo index 3 - 2 = 1.
        int videoSize = 0;
        if (user.userVideos != null) {
            videoSize = user.userVideos.size();
        }

        if (user.userVideos != null && user.userVideos.size() > position) {
            ImageLoader.getInstance().load(user.userVideos.get(position).cover)
                    .placeholder(R.drawable.common_user_placeholder)
                    .into(holder.vDynamicCover);

            // The tag icon is hidden for video items and shown for photo items. It must be set on
            // both paths because holders are reused.
            holder.vDynamicTag.setVisibility(View.GONE);
        } else if (user.detailPhotoList != null && user.detailPhotoList.size() + videoSize > position) {
            ImageLoader.getInstance().load(user.detailPhotoList.get(position - videoSize).photoUrl)
                    .placeholder(R.drawable.common_user_placeholder)
                    .into(holder.vDynamicCover);

            holder.vDynamicTag.setVisibility(View.VISIBLE);
        }

        // Only the last item shows the spacer view. Every other item hides it again after reuse.
        if (position == getItemCount() - 1) {
            holder.vSpace.setVisibility(View.VISIBLE);
        } else {
            holder.vSpace.setVisibility(View.GONE);
        }

        // The listener field is read at click time, so setListener still works after binding. The
        // position is the one captured when the row was bound.
        holder.itemView.setOnClickListener(new CustomClickListener(1000L) {
            @Override
            public void onSingleClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    class DynamicHolder extends RecyclerView.ViewHolder {
        public ImageView vDynamicCover, vDynamicTag;
        public View vSpace;

        public DynamicHolder(@NonNull View itemView) {
            super(itemView);
            vDynamicCover = itemView.findViewById(R.id.vDynamicCover);
            vDynamicTag = itemView.findViewById(R.id.vDynamicTag);
            vSpace = itemView.findViewById(R.id.vSpace);

            // The cast needs the cover's parent in item_user_dynamic to be a ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vDynamicCover.getLayoutParams();
            // imageWidth is 0 until setImageWidth is called.
            layoutParams.width = imageWidth;
            if (fixHeight == FIX_TYPE_WRAP_CONTENT) {
                layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            } else if (fixHeight == FIX_TYPE_WIDTH) {
                layoutParams.height = imageWidth;
            } else {
                layoutParams.height = (int) (imageWidth * rate);
            }
            vDynamicCover.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        // Total is the video count plus the photo count, and a null list counts as zero.
        int itemCount = 0;
        if (user != null) {
            if (user.userVideos != null) {
                itemCount += user.userVideos.size();
            }
            if (user.detailPhotoList != null) {
                itemCount += user.detailPhotoList.size();
            }
        }
        return itemCount;
    }

    public void setUser(UserEntity user) {
        // No notify call here, so rows change only after the caller refreshes the adapter.
        this.user = user;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setFixHeight(int fixHeight) {
        this.fixHeight = fixHeight;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
