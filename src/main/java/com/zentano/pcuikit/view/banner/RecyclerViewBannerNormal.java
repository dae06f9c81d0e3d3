/*
 * Supplies the base banner's adapter. Each page is a center-cropped ImageView that fills the
 * banner and is loaded through the shared ImageLoader from the URL at its position. A tap reports
 * the page's adapter position to the listener set in initBannerImageView.
 */
package com.zentano.pcuikit.view.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentano.pcuikit.imageloader.ImageLoader;

/**
 * Banner whose pages are full-size images loaded from the URLs.
 */
public class RecyclerViewBannerNormal extends RecyclerViewBannerBase {

    public RecyclerViewBannerNormal(Context context) {
        super(context);
    }

    public RecyclerViewBannerNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(parent.getContext());
                // MATCH_PARENT both ways makes one item fill the banner, so each snap shows
                // exactly one image.
                imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Anonymous subclass, because RecyclerView.ViewHolder is abstract and no extra
                // fields are needed.
                return new RecyclerView.ViewHolder(imageView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
                // Reads mData at bind time, so the base's current list is always used.
                ImageLoader.getInstance().load(mData.get(position)).into(holder.itemView);
                // A fresh listener is set on every bind, because recycled views move between
                // positions.
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onBannerItemClickListener != null) {
                            // The position is read at click time rather than captured at bind. It
                            // stays correct after a rebind and can be NO_POSITION (-1) during a
                            // pending layout.
                            onBannerItemClickListener.onItemClick(holder.getAdapterPosition());
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Zero when initBannerImageView got null, since the base swaps null for an empty
                // list.
                return mData.size();
            }
        };
    }
}
