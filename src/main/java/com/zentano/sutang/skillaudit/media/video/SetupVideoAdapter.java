/*
 * Grid adapter for the multi-video setup screen. Each cell shows either a real video, with its
 * image, duration and delete button, or the placeholder "add" cell. Placeholders are recognised by
 * the same FAKE_VIDEO_ID marker that the activity uses. The list is held by reference from the
 * activity, and taps on a cell or its delete button are passed back through VideoPickerListener.
 */
package com.zentano.sutang.skillaudit.media.video;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SetupVideoAdapter extends RecyclerView.Adapter<SetupVideoAdapter.ViewHolder> {

    /**
     * Same list object the activity edits; changes appear after the activity calls
     * notifyDataSetChanged.
     */
    private List<UserVideoEntity> videoList;
    private VideoPickerListener listener;

    @Override
    public int getItemCount() {
        // With no list set the count is 1.
        if (videoList != null) {
            return videoList.size();
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setup_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final UserVideoEntity entity = videoList.get(position);
        if (entity == null) {
            return;
        }
        // Each bind resets the cell for its current entry, since recycled holders keep the views
        // of earlier items.
        if (isFakeVideo(entity)) {
            resetVideo(holder);
        } else {
            initVideo(holder, entity);
        }

        // Listeners are set again on every bind so that they capture this position's entry rather
        // than one from an earlier bind.
        holder.vDelete.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onDeleteVideo(entity);
                }
            }
        });
        holder.itemView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onSelectVideo(entity);
                }
            }
        });
    }

    /**
     * Same test as the activity's: null or all three fields equal to FAKE_VIDEO_ID.
     */
    private boolean isFakeVideo(UserVideoEntity video) {
        if (video == null) {
            return true;
        }
        return video.width == SetupMulityVideoActivity.FAKE_VIDEO_ID
                && video.height == SetupMulityVideoActivity.FAKE_VIDEO_ID
                && video.duration == SetupMulityVideoActivity.FAKE_VIDEO_ID;
    }

    /**
     * The video path itself is given to the image loader as the cell image. An empty path returns
     * early without touching the views.
     */
    private void initVideo(@NonNull ViewHolder holder, UserVideoEntity entity) {
        if (entity == null) {
            return;
        }
        String coverUrl = entity.video;
        if (TextUtils.isEmpty(coverUrl)) {
            return;
        }
        ImageLoader.getInstance()
                .load(coverUrl)
                .placeholder(R.drawable.common_user_placeholder)
                .error(R.drawable.common_user_placeholder)
                .into(holder.vVideoImg);
        holder.vDelete.setVisibility(View.VISIBLE);
        setDurationUI(holder, entity.duration);
        holder.vDuration.setVisibility(View.VISIBLE);
    }

    /**
     * Milliseconds shown as mm:ss in UTC, so 75000 shows 01:15 regardless of the device time zone.
     */
    private void setDurationUI(@NonNull ViewHolder holder, long duration) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = formatter.format(duration);
        holder.vDuration.setText(dateString);
    }

    /**
     * Shows the add image with no duration or delete button, which marks the placeholder cell.
     */
    private void resetVideo(@NonNull ViewHolder holder) {
        holder.vDelete.setVisibility(View.GONE);
        ImageLoader.getInstance().load(R.drawable.common_add_video).into(holder.vVideoImg);

        holder.vDuration.setText("");
        holder.vDuration.setVisibility(View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView vVideoImg;
        public ImageView vDelete;
        public TextView vDuration;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            vVideoImg = (ImageView) itemView.findViewById(R.id.vVideoImg);
            vDelete = (ImageView) itemView.findViewById(R.id.vDelete);
            vDuration = (TextView) itemView.findViewById(R.id.vDuration);
        }
    }

    /**
     * Stores the reference without refreshing; the caller must notify the adapter afterwards.
     */
    public void setVideoList(List<UserVideoEntity> videoList) {
        this.videoList = videoList;
    }

    public void setListener(VideoPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for taps on a cell (placeholder or real video) and on a cell's delete button, each
     * given the entry bound to that cell.
     */
    public interface VideoPickerListener {

        void onSelectVideo(UserVideoEntity video);

        void onDeleteVideo(UserVideoEntity video);
    }
}
