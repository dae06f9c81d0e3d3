/*
 * Feeds full-screen previews of ImageEntity items to a RecyclerView, showing each entry from its
 * file path or, when the path is empty, from its Uri. Every bound holder is remembered so that
 * clean can cancel their image loads. clean also empties the list the adapter was given and drops
 * all references, after which the adapter reports zero items.
 */
package com.zentano.pcphotopicker.photopreview;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.bigimage.view.BigImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewAdapter extends RecyclerView.Adapter<PhotoPreviewAdapter.PreviewHolder> {
    private List<ImageEntity> list;
    private List<PreviewHolder> holderList;
    private Context context;

    /**
     * The list is kept by reference, so clean empties the caller's list too.
     */
    public PhotoPreviewAdapter(List<ImageEntity> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public PreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        View view = View.inflate(context, R.layout.item_photo_preview, null);
        PreviewHolder holder = new PreviewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewHolder holder, int position) {
        // Positions outside the list, or a null list after clean, bind nothing.
        if (list == null || list.size() <= position) {
            return;
        }
        ImageEntity imageEntity = list.get(position);
        if (TextUtils.isEmpty(imageEntity.getPath())) {
            holder.imageView.showImage(imageEntity.getUri());

        } else {
            holder.imageView.showImage(Uri.fromFile(new File(imageEntity.getPath())));
        }
        // Holders are recycled and bound many times, so the contains check keeps each one listed
        // once.
        if (holderList == null) {
            holderList = new ArrayList<>();
        }
        if (!holderList.contains(holder)) {
            holderList.add(holder);
        }
    }

    @Override
    public int getItemCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public void clean() {
        if (list != null) {
            list.clear();
        }
        if (holderList != null && holderList.size() > 0) {
            for (PreviewHolder holder : holderList) {
                if (holder != null) {
                    holder.imageView.cancel();
                }
            }
            holderList.clear();
        }
        holderList = null;
        list = null;
        context = null;
    }

    class PreviewHolder extends RecyclerView.ViewHolder {
        BigImageView imageView;

        public PreviewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.vImageView);
            // The cast needs the image view's parent in the item layout to be a FrameLayout; width
            // and height are set to the screen size so each page fills the display.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.width = ScreenUtils.getScreenSize().x;
            params.height = ScreenUtils.getScreenSize().y;
            imageView.setLayoutParams(params);
        }
    }
}
