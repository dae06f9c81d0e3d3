/*
 * Shows recommended customers in a RecyclerView, one row per UserEntity with avatar, shortened
 * name and a label chosen by the customer type given at construction. Callers fill the rows
 * through setDatas for a first page and addDatas for later pages. Those two, addData and
 * notifyUserChange each change mList under a lock on UserEntity.class and then send the matching
 * notify call. While binding, the adapter calls ILoadMore when the last row is reached moving
 * downward and setHasMore was last given true, and it passes row taps to ItemClickListener.
 * addDatas caps the rows at MAX_ITEM_SIZE by dropping older rows from the top.
 */
package com.zentano.sutang.home.fragment.recommendcustomer;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.view.ShapedImageView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.util.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecommendCustomerAdapter extends RecyclerView.Adapter<RecommendCustomerAdapter.CustomerHolder> {
    private static final String TAG = RecommendCustomerAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Rows in display order; when addDatas trims, it replaces this with a subList view of itself,
     * and all later edits go through that view.
     */
    private List<UserEntity> mList = new ArrayList<>();
    /**
     * Picks the label: a level image for CustomerTypeRich, a fixed new-comer icon for
     * CustomerTypeNew, and nothing for any other value or for null.
     */
    private PcUserrec.CustomerType mCustomerType;
    private ItemClickListener mClickListener;
    private ILoadMore mLoadMore;
    /**
     * Set from outside through setHasMore; while false, binding the last row never asks for more.
     */
    private boolean mHasMore = false;

    /**
     * When appended rows push the size past MAX_ITEM_SIZE, rows are dropped from the top so that
     * REMOVE_ITEM_SIZE fewer than the cap remain.
     */
    private static final int MAX_ITEM_SIZE = 200;
    private static final int REMOVE_ITEM_SIZE = 50;
    /**
     * Adapter positions of the two most recent binds; comparing them tells whether binding is
     * moving down the list.
     */
    private int mCurrentPosition;
    private int mOldPosition;

    public RecommendCustomerAdapter(Context context, PcUserrec.CustomerType customerType) {
        this.mContext = context;
        this.mCustomerType = customerType;
    }

    @NonNull
    @Override
    public CustomerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recommend_customer, parent, false);
        return new CustomerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomerHolder holder, int position) {
        // Shift the last bound position before recording this one, so the load-more check below
        // can see the direction of travel.
        mOldPosition = mCurrentPosition;
        mCurrentPosition = holder.getAdapterPosition();

        final UserEntity user = mList.get(position);
        if (user != null) {
            ImageLoader.getInstance().load(user.avatar).cropCircle().placeholder(R.drawable.common_avatar_placeholder).into
                    (holder.avatarImage);
            // Names over 8 characters are cut to their first 8 plus an ellipsis, so a 10-character
            // name shows as 8 characters followed by "...".
            if (user.getDisplayName().length() > 8) {
                holder.nameText.setText(user.getDisplayName().substring(0, 8) + "...");
            } else {
                holder.nameText.setText(user.getDisplayName());
            }
            // Rich customers get a level image fetched from a URL built from user.level.
            if (mCustomerType == PcUserrec.CustomerType.CustomerTypeRich) {
                ImageLoader.getInstance().load(buildLevelImgUrl(user.level)).into(holder.labelImage);
            } else if (mCustomerType == PcUserrec.CustomerType.CustomerTypeNew) {
                holder.labelImage.setImageResource(R.drawable.icon_new_comer);
            }
        }

        // The listener is replaced on every bind, so a tap reports the holder's adapter position
        // at tap time together with the user bound here.
        holder.itemView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mClickListener == null || user == null) {
                    return;
                }
                mClickListener.onClick(holder.getAdapterPosition(), user);
            }
        });

        Logger.d(TAG + "::onBindViewHolder mHasMore = " + mHasMore + " pos = " + position);
        if (mLoadMore == null || !mHasMore) {
            return;
        }
        // Loads more only when this bind is further down than the previous one and is the last
        // row, so binding the last row while moving up does not fire a request.
        if (mOldPosition < mCurrentPosition && mCurrentPosition == getItemCount() - 1) {
            mLoadMore.loadMore();
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * Appends one user unless mList already contains it, and notifies a single insertion at the
     * old end.
     */
    public void addData(UserEntity user) {
        if (user == null) return;
        synchronized (UserEntity.class) {
            int positionStart = getItemCount();
            if (mList.contains(user)) return;
            mList.add(user);
            notifyItemInserted(positionStart);
        }
    }

    /**
     * Appends a page but skips entries whose userId is already in mList. The skipped entries are
     * removed from the caller's own list through its iterator, so userList must be mutable and
     * afterwards holds only the rows added.
     */
    public void addDatas(List<UserEntity> userList) {
        if (userList == null || userList.size() <= 0) return;
        synchronized (UserEntity.class) {
            int positionStart = getItemCount();
            for (Iterator<UserEntity> iterator = userList.iterator(); iterator.hasNext(); ) {
                UserEntity value = iterator.next();
                for (UserEntity userEntity : mList) {
                    if (value.userId == userEntity.userId) {
                        iterator.remove();
                        break;
                    }
                }
            }
            mList.addAll(userList);
            int totalSize = mList.size();
            if (totalSize > MAX_ITEM_SIZE) {
                // Example: 190 rows plus 40 new ones give 230, so subSize = 230 - 200 + 50 = 80
                // and the last 150 rows are kept.
                int subSize = totalSize - MAX_ITEM_SIZE + REMOVE_ITEM_SIZE;
                mList = mList.subList(subSize, totalSize);
                // The view first learns of the rows appended, then of those dropped from the top.
                notifyItemRangeInserted(positionStart, userList.size());
                notifyItemRangeRemoved(0, subSize);
            } else {
                // Every incoming entry was a duplicate and nothing new is shown, so the next page
                // is requested directly through mLoadMore.
                if (userList.isEmpty()) {
                    if (mLoadMore != null) {
                        mLoadMore.loadMore();
                    }
                } else {
                    notifyItemRangeInserted(positionStart, userList.size());
                }
            }
        }
    }

    /**
     * Replaces the whole list with a fresh page; a null or empty list is ignored and the old rows
     * stay in place.
     */
    public void setDatas(List<UserEntity> userList) {
        if (userList == null || userList.size() <= 0) return;
        synchronized (UserEntity.class) {
            mList.clear();
            mList.addAll(userList);
            notifyDataSetChanged();
        }
    }

    /**
     * Joins the HTTPS prefix, host, level folder, image prefix, the level number and the suffix,
     * then a scale-height parameter whose value comes from ScreenUtils.dp2Px(14).
     */
    private String buildLevelImgUrl(@IntRange(from = 1) int level) {
        StringBuilder levelBuilder = new StringBuilder();
        levelBuilder.append(Constants.HTTPS_PERFIX);
        levelBuilder.append("assets");
        levelBuilder.append(".");
        levelBuilder.append("storage.example");
        levelBuilder.append("/");
        levelBuilder.append(Constants.ALIYUN_LEVEL_FOLDER);
        levelBuilder.append("/");
        levelBuilder.append(Constants.ALIYUN_LEVEL_IMG_PREFIX);
        levelBuilder.append(level);
        levelBuilder.append(Constants.ALIYUN_LEVE_IMG_SUFFIX);
        levelBuilder.append(Constants.IMAGE_SCALE_HEIGHT);
        levelBuilder.append(ScreenUtils.dp2Px(14));
        Logger.d(TAG + "::level = " + level + " url = " + levelBuilder.toString());
        return levelBuilder.toString();
    }

    /**
     * Swaps in an updated user at the index found by indexOf and redraws only that row. A null
     * user, a userId of zero or less, an empty list or a user not found leaves everything
     * unchanged.
     */
    public void notifyUserChange(UserEntity user) {
        if (user == null || user.userId <= 0 || mList == null || mList.isEmpty()) {
            return;
        }
        synchronized (UserEntity.class) {
            int index = mList.indexOf(user);
            if (index >= 0) {
                mList.set(index, user);
                notifyItemChanged(index);
            }
        }
    }

    public void setClickListener(ItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setLoadMore(ILoadMore loadMore) {
        mLoadMore = loadMore;
    }

    public void setHasMore(boolean hasMore) {
        this.mHasMore = hasMore;
    }

    /**
     * Inner class, so the constructor can read the adapter's mCustomerType to size the label:
     * wrap-content width for rich customers, otherwise a fixed ScreenUtils.dp2Px(23) width.
     */
    class CustomerHolder extends RecyclerView.ViewHolder {
        ShapedImageView avatarImage;
        TextView nameText;
        ImageView labelImage;

        public CustomerHolder(@NonNull View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.vAvatar);
            nameText = itemView.findViewById(R.id.vUserName);
            labelImage = itemView.findViewById(R.id.vLabel);
            ViewGroup.LayoutParams layoutParams = labelImage.getLayoutParams();
            if (mCustomerType != null && mCustomerType == PcUserrec.CustomerType.CustomerTypeRich) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams.width = ScreenUtils.dp2Px(23);
            }
        }
    }

    /**
     * Receives row taps with the position at tap time and the bound user, which is never null when
     * this is called.
     */
    interface ItemClickListener {
        void onClick(int position, @NonNull UserEntity user);
    }

    /**
     * Asked to fetch the next page; it is called from binding and from addDatas when a page adds
     * nothing.
     */
    interface ILoadMore {
        void loadMore();
    }
}
