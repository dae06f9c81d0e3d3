/*
 * Binds a grid of images from a cursor and tracks which ones the user has picked. Each bind builds
 * an ImageEntity from the cursor row and checks it against selectList. selectImage toggles an
 * entity, then chooses between a payload refresh of one cell, which flips only its checkbox and
 * mask, and a full refresh when the count reaches or leaves the AlbumOptions maxSelectable limit,
 * so every other cell gains or loses the dark full-selection mask. setSize must come before view
 * holders are created, because holders read size when they are built.
 */
package com.zentano.pcphotopicker.photoselector;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Domain: 选择照片适配器
 */
public class ImageAdapter extends CursorRecyclerViewAdapter<ImageAdapter.ViewHolder> {
    private static final String TAG = "ImageAdapter";
    private static final String PLAY_LOAD_CHECKBOX = "playload_checkbox";
    /**
     * -1 means unset; holders resize their views only when it is above 0.
     */
    private int size = -1;
    /**
     * An image with both width and height above this limit is shown but cannot be selected; an
     * image over the limit in only one dimension stays selectable.
     */
    private static final int MAX_SIZE = 20000;
    private OnImageItemSelectedListener onImageItemSelectedListener;
    private ArrayList<ImageEntity> selectList = new ArrayList<>();
    private ArrayList<String> initList = new ArrayList<>();
    private Context context;

    public ImageAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_image, parent, false));
    }

    public void setOnImageItemSelectedListener(OnImageItemSelectedListener onImageItemSelectedListener) {
        this.onImageItemSelectedListener = onImageItemSelectedListener;
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageAdapter.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Empty payloads mean a full rebind, which is left to the base class.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            for (Object object : payloads) {
                if (object instanceof String) {
                    if (TextUtils.equals((String) object, PLAY_LOAD_CHECKBOX)) {
                        // The checkbox is flipped rather than set from selectList, so it stays
                        // correct only while it matched the state before the toggle. Each matching
                        // payload in the list flips it once.
                        holder.stateBox.setChecked(!holder.stateBox.isChecked());
                        processIconState(holder, holder.stateBox.isChecked(), R.drawable.shape_mask_66f4f0ff,
                                selectList.size() >= AlbumOptions.getInstance().maxSelectable, R.drawable.shape_mask_88000000);
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
        final ImageEntity entity = ImageEntity.fromCursor(cursor);
        try {
            ImageLoader.getInstance().load(entity.getUri()).resize(size, size)
                    .placeholder(R.drawable.placeholder_pic_normal_2).centerCrop().into(holder.imageView);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to load thumbnail for " + entity.getUri() + ", " + e.toString());
        }
        // contains uses equals, and the entity is rebuilt on every bind, so a selection is found
        // again only if ImageEntity equality matches the two objects.
        boolean isSelected = selectList.contains(entity);
        // In single-select mode the checkbox is hidden and every cell stays clickable.
        if (!AlbumOptions.getInstance().mulitySelect) {
            holder.stateBox.setVisibility(View.GONE);
            holder.itemView.setEnabled(true);
        } else {
            if (entity.getWidth() > MAX_SIZE && entity.getHeight() > MAX_SIZE) {
                // Oversized cells pass overflow as false, so their mask appears only if they were
                // already selected. Disabling the item view stops its click listener from firing.
                processIconState(holder, isSelected, R.drawable.shape_mask_66f4f0ff, false, R.drawable.shape_mask_88000000);
                holder.stateBox.setVisibility(View.GONE);
                holder.itemView.setEnabled(false);
            } else {
                holder.stateBox.setVisibility(View.VISIBLE);
                holder.itemView.setEnabled(true);
                holder.stateBox.setChecked(isSelected);
                // Once the selection is full, unselected cells get the dark mask and selected
                // cells get the tinted one.
                processIconState(holder, isSelected, R.drawable.shape_mask_66f4f0ff,
                        selectList.size() >= AlbumOptions.getInstance().maxSelectable, R.drawable.shape_mask_88000000);
            }
        }
        holder.itemView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != v) {
                    if (null != onImageItemSelectedListener) {
                        onImageItemSelectedListener.onImageItemSelected(v, entity);
                    }
                }
            }
        });
    }

    private void checkSelected(ViewHolder holder) {
        if (initList != null && initList.size() != 0) {
            return;
        }
    }

    /**
     * Mask choice: selected cells always use selectRes. Unselected cells use overflowRes only when
     * overflow is true, and otherwise the mask is hidden.
     */
    private void processIconState(ViewHolder holder, boolean isSelected, int selectRes, boolean overflow, int overflowRes) {
        holder.imageView.setSelected(isSelected);
        if (overflow) {
            holder.maskView.setVisibility(View.VISIBLE);
            if (isSelected) {
                ImageLoader.getInstance().load(selectRes).into(holder.maskView);
            } else {
                ImageLoader.getInstance().load(overflowRes).into(holder.maskView);
            }
        } else if (isSelected) {
            holder.maskView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(selectRes).into(holder.maskView);
        } else {
            holder.maskView.setVisibility(View.GONE);
        }
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Replaces the whole selection. After clean, selectList is null, so the list is skipped but
     * the view is still refreshed.
     */
    public void addSelectData(List<ImageEntity> selectData) {
        if (selectList != null) {
            selectList.clear();
            selectList.addAll(selectData);
        }
        notifyDataSetChanged();
    }

    @Override
    public void clean() {
        super.clean();
        selectList.clear();
        selectList = null;
        onImageItemSelectedListener = null;
    }

    /**
     * Returns -1 when an add would go past the limit, otherwise the new count. With a limit of 9:
     * picking the 9th image gives 9 ≥ 9, so a full refresh darkens the rest. Removing one from 9
     * gives 8 == 9 − 1, which is not a selection, so a full refresh clears the dark masks. Picking
     * the 8th gives 8, a selection, so only that cell is refreshed. With a limit of 1, both adding
     * and removing cause a full refresh.
     */
    public int selectImage(int cursorPos, ImageEntity entity) {
        boolean currentIsSelected;
        if (selectList.contains(entity)) {
            selectList.remove(entity);
            currentIsSelected = false;
        } else {
            if (selectList.size() >= AlbumOptions.getInstance().maxSelectable) {
                return -1;
            } else {
                selectList.add(entity);
                currentIsSelected = true;
            }
        }
        if (selectList.size() >= AlbumOptions.getInstance().maxSelectable) {
            notifyDataSetChanged();
        } else if (selectList.size() == AlbumOptions.getInstance().maxSelectable - 1) {
            if (currentIsSelected) {
                notifyItemChanged(cursorPos, PLAY_LOAD_CHECKBOX);
            } else {
                notifyDataSetChanged();
            }
        } else {
            notifyItemChanged(cursorPos, PLAY_LOAD_CHECKBOX);
        }
        return selectList.size();
    }

    public ArrayList<ImageEntity> getSelectList() {
        // Returns the live list, so changes made by the caller also change this adapter's
        // selection.
        return selectList;
    }

    public ArrayList<Uri> getSelectUriList() {
        if (selectList == null || selectList.size() == 0) {
            // Returns null rather than an empty list when nothing is selected; null entries are
            // skipped.
            return null;
        }
        ArrayList<Uri> uriList = new ArrayList<>();
        for (int i = 0; i < selectList.size(); i++) {
            ImageEntity entity = selectList.get(i);
            if (entity != null) {
                uriList.add(entity.getUri());
            }
        }
        return uriList;
    }

    public interface OnImageItemSelectedListener {
        void onImageItemSelected(View v, ImageEntity entity);
    }

    /**
     * An inner class so the constructor can read size. Holders built before setSize keep their
     * original dimensions.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView maskView;
        CheckBox stateBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.vImage);
            maskView = itemView.findViewById(R.id.vMask);
            stateBox = itemView.findViewById(R.id.vState);
            // Taps reach the item view's listener, so the selection changes only through
            // selectImage and never through the checkbox itself.
            stateBox.setClickable(false);
            if (size > 0) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = size;
                layoutParams.height = size;
                imageView.setLayoutParams(layoutParams);
                // The mask is given the same size as the thumbnail so it covers it exactly.
                maskView.setLayoutParams(layoutParams);
            }
            // Only ever turns the checkbox on here; each bind then sets its final visibility.
            if (AlbumOptions.getInstance().maxSelectable > 1) {
                stateBox.setVisibility(View.VISIBLE);
            }
        }
    }
}
