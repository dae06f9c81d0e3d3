/*
 * Binds a flat list of withdrawal log items in which month-header rows and record rows are mixed,
 * picking each row's layout from the item's type. Paging is driven from binding: when a row near
 * the end is bound, one callback is taken from a queue and told to load more. The activity adds a
 * callback through setLogs, addLogs or addLoadMore only when another page should be fetched, so an
 * empty queue means no further requests. setLogs replaces both the data and the queue, while
 * addLogs appends on the main thread.
 */
package com.zentano.sutang.invite.withdrawlog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.sutang.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 提现记录adapter
 */
public class WithdrawLogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Month header items are mixed in here: their type is CoinsLogTypeUndefined and they carry
     * their month key in orderId.
     */
    private List<PcTypes.BountyLogItem> mStatementList;
    private Context mContext;
    /**
     * Pending load-more callbacks. Each is polled once, so one page request is made for each
     * callback still queued; setLogs drops any queued before it.
     */
    private Queue<IWithdrawLogsLoadMore> mLoadMoreQueue;

    private static final int ITEM_NORMAL_TYPE = 0;
    /**
     * View type for month header rows.
     */
    private static final int ITEM_UNDEFINED = 1;
    /**
     * Distance from the end of the list at which the next page is requested.
     */
    private static final int PRE_LOAD_ITEM_COUNT = 3;

    public WithdrawLogsAdapter(List<PcTypes.BountyLogItem> mStatementList, Context mContext) {
        this.mStatementList = mStatementList;
        this.mContext = mContext;
        mLoadMoreQueue = new LinkedList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGrop, int viewType) {
        // Any view type other than ITEM_NORMAL_TYPE gets the month header layout.
        if (viewType == ITEM_NORMAL_TYPE) {
            return new WithdrawLogsViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_share_withdraw_log, viewGrop, false));
        } else {
            return new MonthHolder(LayoutInflater.from(mContext).inflate(R.layout.item_month_total, viewGrop, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof WithdrawLogsViewHolder) {
            bindWithdrawLogsView((WithdrawLogsViewHolder) viewHolder, position);
        } else if (viewHolder instanceof MonthHolder) {
            bindMonthView((MonthHolder) viewHolder, position);
        }
        //分页加载
        if (getItemCount() < PRE_LOAD_ITEM_COUNT ||
                (position + PRE_LOAD_ITEM_COUNT + 1) == getItemCount()) {
            // Reached when the list holds fewer than three rows, or when the bound row is four
            // from the end; with 20 rows, binding position 16 meets 16 + 3 + 1 == 20. Polling
            // removes the callback, so binding that row again requests nothing until another
            // callback is queued.
            if (mLoadMoreQueue.isEmpty()) {
                return;
            }
            IWithdrawLogsLoadMore loadMore = mLoadMoreQueue.poll();
            if (loadMore != null) {
                loadMore.loadMore();
            }
        }
    }

    private void bindWithdrawLogsView(WithdrawLogsViewHolder holder, int position) {
        // Adapter positions map straight to list indices, since there is no extra header or footer
        // row.
        PcTypes.BountyLogItem logItem = mStatementList.get(position);
        if (logItem == null) {
            return;
        }
        holder.time.setText(logItem.getLogTime());
        holder.coinsCount.setText(CoinUtil.numberConvertToStr(logItem.getMoney()));
    }

    private void bindMonthView(MonthHolder holder, int position) {
        // Header rows here never show a total income.
        holder.totalIncome.setVisibility(View.GONE);
        PcTypes.BountyLogItem logItem = mStatementList.get(position);
        if (logItem != null) {
            holder.monthValue.setText(getMonthValue(logItem.getOrderId()));
        }
    }

    /**
     * Text longer than four characters is split after the fourth: "201907" becomes "2019", 年,
     * "07", 月. Text of four or fewer characters, and empty or null text, come back unchanged.
     */
    private String getMonthValue(String monthValue) {
        if (TextUtils.isEmpty(monthValue)) {
            return monthValue;
        }
        String ret = monthValue;
        if (monthValue.length() > 4) {
            ret = ret.substring(0, 4) + "年" + ret.substring(4) + "月";
        }
        return ret;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, which also satisfies the fewer-than-three check in
        // onBindViewHolder.
        return mStatementList == null ? 0 : mStatementList.size();
    }

    @Override
    public int getItemViewType(int position) {
        PcTypes.BountyLogItem logItem = mStatementList.get(position);
        // Only CoinsLogTypeUndefined maps to the header row; every other type is drawn as a record
        // row.
        switch (logItem.getType()) {
            case CoinsLogTypeUndefined:
                return ITEM_UNDEFINED;
            default:
                return ITEM_NORMAL_TYPE;
        }
    }

    public void setLogs(@NonNull List<PcTypes.BountyLogItem> logList, IWithdrawLogsLoadMore loadmore) {
        // Clearing first discards callbacks left from the previous list, so after a refresh a
        // stale page cannot be requested, and at most one callback is queued.
        mLoadMoreQueue.clear();
        if (loadmore != null) {
            mLoadMoreQueue.offer(loadmore);
        }
        if (mStatementList == null) {
            mStatementList = new ArrayList<>();
        }
        mStatementList.clear();
        mStatementList.addAll(logList);
        // The whole list is replaced, so every row is rebound instead of notifying a range.
        notifyDataSetChanged();
    }

    public void addLogs(final List<PcTypes.BountyLogItem> logList, final IWithdrawLogsLoadMore loadMore) {
        // An empty page returns before its callback is queued. The presenter's empty later page,
        // sent with hasMore false, therefore ends paging here.
        if (logList != null && logList.isEmpty()) {
            return;
        }
        // The start is taken from the old end: with 20 rows and 5 new items, the insert is
        // reported as notifyItemRangeInserted(20, 5).
        final int startPosition = getItemCount();
        // The list change, the queueing and the notification run together on the main thread,
        // where RecyclerView reads the data.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                if (mStatementList == null) {
                    mStatementList = new ArrayList<>();
                }
                mStatementList.addAll(logList);
                if (loadMore != null) {
                    mLoadMoreQueue.offer(loadMore);
                }
                notifyItemRangeInserted(startPosition, logList.size());
            }
        });
    }

    /**
     * Queues the load-more callback again without adding items, so a failed page can be asked for
     * again.
     */
    public void addLoadMore(IWithdrawLogsLoadMore loadMore) {
        if (loadMore != null) {
            mLoadMoreQueue.offer(loadMore);
        }
    }

    /**
     * Implemented by the activity; loadMore asks the presenter for the page that the activity is
     * tracking.
     */
    interface IWithdrawLogsLoadMore {
        void loadMore();
    }

    class WithdrawLogsViewHolder extends RecyclerView.ViewHolder {
        TextView rewardText;
        TextView time;
        TextView coinsCount;
        TextView coinsUnit;

        public WithdrawLogsViewHolder(@NonNull View itemView) {
            super(itemView);
            rewardText = itemView.findViewById(R.id.vRewardText);
            time = itemView.findViewById(R.id.vTime);
            coinsCount = itemView.findViewById(R.id.vCoinsCount);
            coinsUnit = itemView.findViewById(R.id.vCoinsUnit);
        }
    }

    class MonthHolder extends RecyclerView.ViewHolder {
        TextView monthValue;
        TextView totalIncome;

        public MonthHolder(@NonNull View itemView) {
            super(itemView);
            monthValue = itemView.findViewById(R.id.vMonthValue);
            totalIncome = itemView.findViewById(R.id.vTotalIncome);
        }
    }
}
