/*
 * Shows bounty log items as rows with avatar, nickname, registration time and formatted money, and
 * drives paging for the list. Each page delivery, setlogs for the first page or addDatas for later
 * pages, may queue a load-more callback. onBindViewHolder takes at most one callback from the
 * queue when a row near the end is bound. A page that reports more data therefore leads to at most
 * one request for the next page. setlogs replaces the list contents, while addDatas appends on the
 * main thread and reports only the inserted range.
 */
package com.zentano.sutang.invite.invitedperson;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.view.ShapedImageView;
import com.zentano.sutang.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class InvitedPersonAdapter extends RecyclerView.Adapter<InvitedPersonAdapter.InvitedPersonViewHolder> {

    private static final String TAG = "InvitedPersonAdapter";
    private Context mContext;
    private List<PcTypes.BountyLogItem> mLogItems;
    /**
     * Number of rows left below the bound row at which the next page is requested early.
     */
    private static final int PRE_LOAD_ITEM_COUNT = 3;
    /**
     * Holds one callback for each delivered page that had more data. A callback is removed as soon
     * as it fires, so the same page cannot be requested twice.
     */
    private Queue<IInvitedPersonLoadMore> mLoadMoreQueue;

    public InvitedPersonAdapter(Context context, List<PcTypes.BountyLogItem> logItems) {
        this.mContext = context;
        this.mLogItems = logItems;
        mLoadMoreQueue = new LinkedList<>();
    }

    @NonNull
    @Override
    public InvitedPersonViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_invted_person, viewGroup, false);
        return new InvitedPersonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final InvitedPersonViewHolder holder, int position) {

        bindInvitedPersonHolder(holder, position);
        // Fires when the list has 3 items or fewer, or when binding the item 4th from the end.
        // For example, with 20 items it fires at position 16, since 16 + 3 + 1 = 20.
        if (getItemCount() <= PRE_LOAD_ITEM_COUNT || position + PRE_LOAD_ITEM_COUNT + 1 == getItemCount()) {
            // An empty queue means no further page is expected or its request has already gone
            // out, so binding rows again does nothing.
            if (mLoadMoreQueue.isEmpty()) {
                return;
            }
            // poll removes the callback, so scrolling back and forth past the trigger row does not
            // send a second request.
            IInvitedPersonLoadMore loadMore = mLoadMoreQueue.poll();
            if (loadMore != null) {
                loadMore.loadMore();
            }
        }
    }

    private void bindInvitedPersonHolder(InvitedPersonViewHolder holder, int position) {
        PcTypes.BountyLogItem item = getItemByPos(position);
        // getItemByPos uses List.get, so this branch is taken only when the list holds a null
        // entry, not when the position is out of range.
        if (item == null) {
            Logger.w(TAG + "::bindInvitedPersonHolder item is null,please check!");
            return;
        }

        PcTypes.User user = item.getUser();
        if (user != null) {
            ImageLoader.getInstance().load(item.getUser().getAvatar()).resize(ScreenUtils.dp2Px(36), ScreenUtils.dp2Px(36))
                    .placeholder(R.drawable.common_avatar_placeholder).into(holder.vAvatar);
            holder.vUserName.setText(user.getNickname());
            holder.vTime.setText("注册时间: " + user.getRegisteredAt());
        }

        // The money is formatted whether or not the item has a user.
        holder.vRewardCount.setText(CoinUtil.numberConvertToStr(item.getMoney()));
    }

    private PcTypes.BountyLogItem getItemByPos(int position) {
        return mLogItems.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, which keeps the RecyclerView from reading a size before any
        // data arrives.
        return mLogItems == null ? 0 : mLogItems.size();
    }

    class InvitedPersonViewHolder extends RecyclerView.ViewHolder {

        private ShapedImageView vAvatar;
        private TextView vUserName;
        private TextView vTime;
        private TextView vRewardCount;

        public InvitedPersonViewHolder(@NonNull View itemView) {
            super(itemView);
            vAvatar = itemView.findViewById(R.id.vAvatar);
            vUserName = itemView.findViewById(R.id.vUserName);
            vTime = itemView.findViewById(R.id.vTime);
            vRewardCount = itemView.findViewById(R.id.vRewardCount);
        }
    }

    /**
     * The callback is queued before notifyDataSetChanged, so the bind that follows can use it. For
     * example, a first page of 2 items has 2 <= 3 rows, so binding position 0 fires loadMore right
     * away. logs must not be null because addAll reads it.
     */
    public void setlogs(@NonNull List<PcTypes.BountyLogItem> logs, IInvitedPersonLoadMore loadMore) {
        if (loadMore != null) {
            mLoadMoreQueue.offer(loadMore);
        }
        if (mLogItems == null) {
            mLogItems = new ArrayList<>();
        }
        // Contents are replaced inside the same list object, so callers keep any reference they
        // hold to it.
        mLogItems.clear();
        mLogItems.addAll(logs);
        notifyDataSetChanged();
    }

    public void addDatas(final List<PcTypes.BountyLogItem> list, final IInvitedPersonLoadMore loadMore) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The start position is read before the post and then used as the insert position. For
        // example, with 20 rows and 10 new items, rows 20 to 29 are reported as inserted.
        final int oldCount = getItemCount();

        // The list change and the notify run together on the main thread, so the RecyclerView
        // never sees a size that no notify call has reported.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                if (mLogItems == null) {
                    mLogItems = new ArrayList<>();
                }
                mLogItems.addAll(list);
                if (loadMore != null) {
                    mLoadMoreQueue.offer(loadMore);
                }
                notifyItemRangeInserted(oldCount, list.size());
            }
        });
    }

    /**
     * Callback for the next page. It is queued by setlogs and addDatas and run once by
     * onBindViewHolder.
     */
    interface IInvitedPersonLoadMore {
        void loadMore();
    }
}
