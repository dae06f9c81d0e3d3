/*
 * Lists albums in a RecyclerView, with position 0 kept for a default album of id 0 that is built
 * from a media cursor. The type given to the constructor picks the image or the video label and
 * entity parser. setFirst inserts or refreshes that first row. setAlbums, addAlbums and addAlbum
 * change the list without notifying, so callers must refresh the view themselves. Each row shows a
 * name, a count and a 45dp thumbnail, and forwards clicks to OnAlbumSelectedListener. clean drops
 * the list and the listener.
 */
package com.zentano.pcphotopicker.photoselector;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcphotopicker.loader.AlbumLoaderCallbacks;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Domain: 相册列表适配器
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {
    private static final String TAG = "AlbumAdapter";
    private OnAlbumSelectedListener mOnAlbumSelectedListener;
    private List<Album> mAlbums;
    private AlbumLoaderCallbacks.AlbumType type = AlbumLoaderCallbacks.AlbumType.TYPE_IMAGE;

    public AlbumAdapter(AlbumLoaderCallbacks.AlbumType type, List<Album> mAlbums) {
        this.type = type;
        this.mAlbums = mAlbums;
    }

    /**
     * Needs a non-null context and cursor; the cursor supplies the default album's cover from its
     * first row and the album's count from its total row count.
     */
    public void setFirst(Context context, Cursor cursor) {
        if (mAlbums == null) {
            mAlbums = new ArrayList<>();
        }
        // A default album is inserted when the list is empty or its head is a real album. For
        // example, [id 5, id 9] becomes [id 0, id 5, id 9]. A head with an id of 0 or less is
        // reused, and a null head gets nothing inserted.
        if (mAlbums.size() == 0 || (mAlbums.get(0) != null && mAlbums.get(0).getId() > 0)) {
            mAlbums.add(0, new Album(0, context.getString(type == AlbumLoaderCallbacks.AlbumType.TYPE_IMAGE ? R.string.default_album : R.string.default_video_album)));
            notifyItemInserted(0);
        }
        Album album = mAlbums.get(0);
        // An empty cursor fails moveToFirst, so the cover and count stay as they were and row 0 is
        // not refreshed.
        if (album != null && album.getId() <= 0 && cursor.moveToFirst()) {
            // For images, each call overwrites the cover and count. For videos, they are filled
            // only while unset and the id is exactly 0, so the first non-empty video cursor wins.
            if (type == AlbumLoaderCallbacks.AlbumType.TYPE_IMAGE) {
                Uri url = ImageEntity.fromCursor(cursor).getUri();
                album.setAlbumUri(url);
                album.setCount(cursor.getCount());
            } else {
                Uri url = VideoEntity.fromCursor(cursor).getUri();
                if (album.getAlbumUri() == null && album.getId() == 0) {
                    album.setAlbumUri(url);
                }
                if (album.getCount() <= 0 && album.getId() == 0) {
                    album.setCount(cursor.getCount());
                }
            }
            notifyItemChanged(0);
        }
    }

    public OnAlbumSelectedListener getOnAlbumSelectedListener() {
        return mOnAlbumSelectedListener;
    }

    public void setOnAlbumSelectedListener(OnAlbumSelectedListener onAlbumSelectedListener) {
        this.mOnAlbumSelectedListener = onAlbumSelectedListener;
    }

    /**
     * Replaces the list reference without notifying the view.
     */
    public void setAlbums(List<Album> albums) {
        this.mAlbums = albums;
    }

    public void addAlbums(List<Album> albums) {
        if (mAlbums == null) {
            mAlbums = new ArrayList<>();
        }
        mAlbums.addAll(albums);
    }

    public void addAlbum(Album album) {
        if (mAlbums == null) {
            mAlbums = new ArrayList<>();
        }
        mAlbums.add(album);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Album album = mAlbums.get(position);
        holder.nameView.setText(album.getName());
        holder.countView.setText(String.valueOf(album.getCount()));

        Context context = holder.itemView.getContext();
        try {
            // Thumbnails are cropped to 45dp squares. A loader failure is only logged, and the row
            // still shows its name and count.
            ImageLoader.getInstance().load(album.getAlbumUri()).resize(ScreenUtils.dp2Px(45), ScreenUtils.dp2Px(45))
                    .placeholder(R.drawable.placeholder_pic_normal_2).centerCrop().into(holder.thumbView);
        } catch (Exception e) {
            Logger.e("GlideApp exception in onBindViewHolder, " + e.toString());
        }
        holder.itemView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The listener is read at click time, so setting it later, or clean nulling it,
                // takes effect without a rebind.
                if (mOnAlbumSelectedListener != null) {
                    mOnAlbumSelectedListener.onAlbumSelected(album);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAlbums == null ? 0 : mAlbums.size();
    }

    /**
     * The constructor stores the caller's list without copying it, so clear also empties the
     * caller's list.
     */
    public void clean() {
        if (mAlbums != null) {
            mAlbums.clear();
            mAlbums = null;
        }
        mOnAlbumSelectedListener = null;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView countView;
        ImageView thumbView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            countView = itemView.findViewById(R.id.tvCount);
            thumbView = itemView.findViewById(R.id.thumb);
        }
    }

    public interface OnAlbumSelectedListener {
        void onAlbumSelected(Album album);
    }
}
