/*
 * Binds video rows from a cursor into grid cells. Each cell shows a thumbnail, an mm:ss duration,
 * a tip for clips longer than 30 seconds, a checkbox in multi-select mode, and a mask overlay.
 * Selection lives in selectList. selectVideo toggles an item, refuses new picks at the limit, and
 * then chooses between a payload refresh of one cell and a full refresh. The mask shown in every
 * cell depends on whether the limit has been reached. setSize has to be called before holders are
 * created for the cell sizing to apply.
 */
package com.zentano.pcphotopicker.videoselector;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcphotopicker.photoselector.CursorRecyclerViewAdapter;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VideoAdapter extends CursorRecyclerViewAdapter<VideoAdapter.VideoHolder> {
    /**
     * Payload token. When it arrives, the bind only flips the checkbox and redraws the mask
     * instead of rebinding the whole row.
     */
    private static final String PLAY_LOAD_CHECKBOX = "playload_checkbox";
    private Context context;
    private OnItemSelectedListener listener;
    /**
     * -1 leaves holders at their layout size. Holders apply size directly to layout params, while
     * thumbnails are resized through dp2Px(size).
     */
    private int size = -1;
    private ArrayList<VideoEntity> selectList = new ArrayList<>();

    public VideoAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
    }

    public void setItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoHolder holder, int position, @NonNull List<Object> payloads) {
        // No payload means a full bind through the superclass.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            for (Object object : payloads) {
                if (object instanceof String && TextUtils.equals((String) object, PLAY_LOAD_CHECKBOX)) {
                    // Toggles the checkbox rather than reading selectList. This relies on
                    // selectVideo having just added or removed exactly this item.
                    holder.state.setChecked(!holder.state.isChecked());
                    processIconState(holder, holder.state.isChecked(), R.drawable.shape_mask_66f4f0ff,
                            selectList.size() >= AlbumOptions.getInstance().maxSelectable, R.drawable.shape_mask_88000000);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final VideoHolder holder, Cursor cursor) {
        final VideoEntity entity = VideoEntity.fromCursor(cursor);
        try {
            ImageLoader.getInstance().load(entity.getUri())
                    .resize(ScreenUtils.dp2Px(size), ScreenUtils.dp2Px(size))
                    .placeholder(R.drawable.placeholder_pic_normal_2).into(holder.image);
        } catch (Throwable e) {
            Logger.e("VideoAdapter onBindViewHolder exception = " + e.toString());
        }

        // UTC keeps the millisecond duration free of any zone offset; for example, 95000 ms
        // formats as 01:35.
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String duration = formatter.format(entity.getDuration());
        holder.duration.setText(duration);
        // The limit is inclusive: 30000 ms stays enabled and 30001 ms does not.
        boolean enable = entity.getDuration() <= 30 * 1000;
        if (!enable) {
            holder.tip.setText("视频太长");
            holder.tip.setVisibility(View.VISIBLE);
        } else {
            holder.tip.setVisibility(View.GONE);
        }
        boolean select = selectList.contains(entity);
        // Disabled items always get the dark mask, whatever their selection state.
        if (!enable) {
            holder.mask.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(R.drawable.shape_mask_88000000).into(holder.mask);
        } else {
            processIconState(holder, select, R.drawable.shape_mask_66f4f0ff, selectList.size() >=
                    AlbumOptions.getInstance().maxSelectable, R.drawable.shape_mask_88000000);
        }
        // A disabled view does not dispatch clicks, so the listener below fires only for clips
        // within the limit.
        holder.itemView.setEnabled(enable);

        // The checkbox appears only in multi-select mode and only on enabled items.
        if (AlbumOptions.getInstance().mulitySelect && enable) {
            holder.state.setVisibility(View.VISIBLE);
            holder.state.setChecked(select);
        } else {
            holder.state.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (VideoAdapter.this.listener != null) {
                    VideoAdapter.this.listener.onItemSelected(holder, entity);
                }
            }
        });
    }

    /**
     * At the selection limit, every enabled cell is masked: selected ones with ensureIcon and the
     * rest with canceLIcon, so cells that can no longer be picked look dimmed. Below the limit,
     * only selected cells are masked.
     */
    private void processIconState(VideoHolder holder, boolean select, int ensureIcon, boolean maxSelectable,
                                  int canceLIcon) {
        holder.image.setSelected(select);
        if (maxSelectable) {
            holder.mask.setVisibility(View.VISIBLE);
            if (select) {
                ImageLoader.getInstance().load(ensureIcon).into(holder.mask);
            } else {
                ImageLoader.getInstance().load(canceLIcon).into(holder.mask);
            }
        } else {
            if (select) {
                holder.mask.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().load(ensureIcon).into(holder.mask);
            } else {
                holder.mask.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public void clean() {
        context = null;
        listener = null;
        selectList.clear();
        selectList = null;
    }

    /**
     * 选择或取消选择视频
     *
     * @return -1:已达到最多可选数量, 否则返回当前已选数量
     */
    public int selectVideo(int position, VideoEntity item) {
        // With maxSelectable 3: a pick that reaches 3 redraws everything so the other cells dim. A
        // removal from 3 to 2 lands on max minus 1 with select false, so everything is redrawn to
        // lift the dimming. A pick from 1 to 2 only sends the payload for that one cell. A pick
        // refused at the limit returns -1 with no refresh.
        boolean select = false;
        if (selectList.contains(item)) {
            selectList.remove(item);
        } else {
            if (selectList.size() >= AlbumOptions.getInstance().maxSelectable) {
                return -1;
            }
            selectList.add(item);
            select = true;
        }
        if (this.selectList.size() >= AlbumOptions.getInstance().maxSelectable) {
            notifyDataSetChanged();
        } else if (this.selectList.size() == AlbumOptions.getInstance().maxSelectable - 1) {
            if(!select) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(position, PLAY_LOAD_CHECKBOX);
            }
        } else {
            notifyItemChanged(position, PLAY_LOAD_CHECKBOX);
        }
        return selectList.size();
    }

    /**
     * Replaces the whole selection and redraws every cell. If clean has already run, it only
     * redraws.
     */
    public void addSelectData(List<VideoEntity> selectData) {
        if(selectList != null) {
            selectList.clear();
            selectList.addAll(selectData);
        }
        notifyDataSetChanged();
    }

    /**
     * When size is positive, the image and mask become size by size and the duration label takes
     * the same width. The checkbox is not clickable, so taps reach the item view.
     */
    class VideoHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView mask;
        TextView duration;
        TextView tip;
        CheckBox state;

        public VideoHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.vImage);
            mask = itemView.findViewById(R.id.vMask);
            duration = itemView.findViewById(R.id.vDuration);
            tip = itemView.findViewById(R.id.vTip);
            state = itemView.findViewById(R.id.vState);
            state.setClickable(false);
            if (VideoAdapter.this.size > 0) {
                ViewGroup.LayoutParams imageLayoutParam = image.getLayoutParams();
                imageLayoutParam.width = VideoAdapter.this.size;
                imageLayoutParam.height = VideoAdapter.this.size;
                image.setLayoutParams(imageLayoutParam);
                mask.setLayoutParams(imageLayoutParam);

                ViewGroup.LayoutParams durationParam = duration.getLayoutParams();
                durationParam.width = VideoAdapter.this.size;
                duration.setLayoutParams(durationParam);
            }
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(VideoHolder vh, VideoEntity entity);
    }

    /**
     * Returns the live list, not a copy, and returns null after clean.
     */
    public ArrayList<VideoEntity> getSelectList() {
        return selectList;
    }

}
