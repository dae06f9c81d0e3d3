/*
 * Shows a paged history of coin or diamond balance changes in a RecyclerView, and picks one of
 * three row layouts for each entry. Data arrives through setCoinsLogs, which replaces the lists,
 * or through addCoinsLogs, which adds a page without duplicates on the main thread. Whenever the
 * coin list is non-null, it takes priority over the diamond list for counting, typing and binding.
 * Each page may hand in a load-more callback. These callbacks wait in a FIFO queue, and
 * onBindViewHolder polls one each time binding gets near the end of the list, which removes it as
 * it runs.
 */
package com.zentano.pcpay.coinslog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.R;
import com.zentano.pcproto.PcTypes.CoinsLogExtra;
import com.zentano.pcproto.PcTypes.CoinsLogItem;
import com.zentano.pcproto.PcTypes.CoinsLogType;
import com.zentano.pcproto.PcTypes.DiamondsLogExtra;
import com.zentano.pcproto.PcTypes.DiamondsLogItem;
import com.zentano.pcproto.PcTypes.Gift;
import com.zentano.pcproto.PcTypes.ServiceTrade;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.view.ShapedImageView;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CoinsLogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "CoinsLogsAdapter";

    /**
     * Row view types returned by getItemViewType. onCreateViewHolder gives ITEM_REFUND_TYPE and
     * ITEM_UNDEFINED the same month-total row through its default branch.
     */
    private static final int ITEM_RECHARGE_OR_WITHDRAW_TYPE = 0;
    private static final int ITEM_VIDEO_TYPE = 1;
    private static final int ITEM_REFUND_TYPE = 2;
    private static final int ITEM_UNDEFINED = 3;

    /**
     * Sets how close to the end binding must get before a queued load-more runs. With 20 rows,
     * binding position 16 triggers it, because 16 + 3 + 1 == 20.
     */
    private static final int PRE_LOAD_ITEM_COUNT = 3;

    /**
     * Holds the coin entries. While non-null, this list drives every count, type lookup and bind,
     * so the diamond list below is read only while this one is null.
     */
    private List<CoinsLogItem> mCoinsLogItemList;
    private List<DiamondsLogItem> diamondsLogItemList;
    private Context mContext;
    /**
     * Holds pending next-page requests in arrival order. setCoinsLogs and addCoinsLogs fill it,
     * and onBindViewHolder drains it one callback at a time.
     */
    private Queue<ICoinsLogLoadMore> mLoadMoreQueue;

    /**
     * A callback queued along with a page of data. onBindViewHolder polls it once to request the
     * following page.
     */
    interface ICoinsLogLoadMore {
        void loadMore();
    }

    public CoinsLogsAdapter(Context context) {
        this.mContext = context;
        this.mLoadMoreQueue = new LinkedList<>();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Logger.i(TAG + "::onCreateViewHolder type = " + viewType);
        RecyclerView.ViewHolder holder;
        // Inflates the row for a type from getItemViewType. Every type except the two named ones,
        // refunds included, gets the month-total layout.
        switch (viewType) {
            case ITEM_RECHARGE_OR_WITHDRAW_TYPE:
                View coinsRechargeView = LayoutInflater.from(mContext).inflate(R.layout.item_coins_log, parent, false);
                holder = new CoinsLogsHolder(coinsRechargeView);
                break;
            case ITEM_VIDEO_TYPE:
                View videoLogView = LayoutInflater.from(mContext).inflate(R.layout.item_video_log, parent, false);
                holder = new VideoLogsHolder(videoLogView);
                break;
            default:
                View totalView = LayoutInflater.from(mContext).inflate(R.layout.item_month_total, parent, false);
                holder = new TotalHolder(totalView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CoinsLogsHolder) {
            bindCoinsLogHolder((CoinsLogsHolder) holder, position);
        } else if (holder instanceof VideoLogsHolder) {
            bindVideoLogsHolder((VideoLogsHolder) holder, position);
        } else if (holder instanceof TotalHolder) {
            bindTotalHolder((TotalHolder) holder, position);
        }
        // Trigger the next queued page load when the list nears its end.
        if (getItemCount() < PRE_LOAD_ITEM_COUNT || position + PRE_LOAD_ITEM_COUNT + 1 == getItemCount()) {
            // With fewer than three rows, every bind qualifies. Otherwise, only the bind at
            // position count minus four does. An empty queue means no request is pending, so the
            // bind ends here.
            if (this.mLoadMoreQueue.isEmpty()) {
                return;
            }
            // poll removes the callback, so scrolling back past the same position cannot run it
            // again. addCoinsLogs queues the next callback only after the new rows are added.
            ICoinsLogLoadMore logLoadMore = this.mLoadMoreQueue.poll();
            if (logLoadMore != null) {
                logLoadMore.loadMore();
            }
        }
    }

    /**
     * Chooses the source list the same way getItemCount does, so the position indexes the same
     * list that was counted.
     */
    private void bindCoinsLogHolder(@NonNull CoinsLogsHolder holder, int position) {
        if (mCoinsLogItemList != null) {
            bindCoinsLog(holder, position);
        } else if (diamondsLogItemList != null) {
            bindDiamonLog(holder, position);
        }
    }

    private void bindCoinsLog(@NonNull CoinsLogsHolder holder, int position) {
        CoinsLogItem coinsLogItem = mCoinsLogItemList.get(position);
        Logger.i(TAG + "::bindCoinsLogHolder pos = " + position + " type = " + coinsLogItem.getType()
                + " income = " + coinsLogItem.getIncomeChange() + " recharge = " + coinsLogItem.getRechargeChange());
        processTime(holder.time, coinsLogItem.getLogTime());
        CoinsLogType type = coinsLogItem.getType();
        // Hidden first because holders are reused. Only the withdraw and refund branch below shows
        // it again.
        holder.incomeCount.setVisibility(View.GONE);
        if (type == CoinsLogType.CoinsLogTypeAliRecharge || type == CoinsLogType.CoinsLogTypeWXRecharge) {
            if (type == CoinsLogType.CoinsLogTypeAliRecharge) {
                holder.rechargeText.setText(mContext.getString(R.string.recharge_ali));
            } else {
                holder.rechargeText.setText(mContext.getString(R.string.recharge_wx));
            }
            long count = coinsLogItem.getRechargeChange();
            // A recharge shows the recharge change with the coin unit, and a positive amount gets
            // the gain color.
            updateValueUi(holder.coinsCount, count, holder.coinsUnit, R.string.coin, false);
        } else if (type == CoinsLogType.CoinsLogTypeWithdrawToAliFail || type == CoinsLogType.CoinsLogTypeWithdrawToAli
                || type == CoinsLogType.CoinsLogTypeWXRechargeRefund || type == CoinsLogType.CoinsLogTypeAliRechargeRefund) {
            // Only CoinsLogTypeWXRechargeRefund takes the withdraw_wx label. The other three types
            // in this branch take withdraw_ali.
            if (type == CoinsLogType.CoinsLogTypeWXRechargeRefund) {
                holder.rechargeText.setText(mContext.getString(R.string.withdraw_wx));
            } else {
                holder.rechargeText.setText(mContext.getString(R.string.withdraw_ali));
            }
            long money = coinsLogItem.getMoney();
            // The bracketed note prints the income change as an absolute value, so an income
            // change of -500 appears as 500.
            String moneyCount = CoinUtil.numberConvertToStr(Math.abs(coinsLogItem.getIncomeChange()));
            holder.incomeCount.setText("(" + mContext.getString(R.string.withdraw_coins_count, moneyCount) + ")");
            holder.incomeCount.setVisibility(View.VISIBLE);
            // Passing withdraw=true makes the money value always take the subdued color and the
            // decrease string, whatever its sign.
            updateValueUi(holder.coinsCount, money, holder.coinsUnit, R.string.yuan, true);
        }
    }

    /**
     * Mirrors bindCoinsLog for diamond entries. It matches the ForDiamond and ByDiamond types and
     * uses the diamon unit and the withdraw_diamon_count note.
     */
    private void bindDiamonLog(@NonNull CoinsLogsHolder holder, int position) {
        DiamondsLogItem diamondsLogItem = diamondsLogItemList.get(position);
        Logger.i(TAG + "::bindDiamonLog pos = " + position + " type = " + diamondsLogItem.getType()
                + " income = " + diamondsLogItem.getIncomeChange() + " recharge = " + diamondsLogItem.getRechargeChange());
        processTime(holder.time, diamondsLogItem.getLogTime());
        CoinsLogType type = diamondsLogItem.getType();
        holder.incomeCount.setVisibility(View.GONE);
        if (type == CoinsLogType.CoinsLogTypeAliRechargeForDiamond || type == CoinsLogType.CoinsLogTypeWXRechargeForDiamond) {
            if (type == CoinsLogType.CoinsLogTypeAliRechargeForDiamond) {
                holder.rechargeText.setText(mContext.getString(R.string.recharge_ali));
            } else {
                holder.rechargeText.setText(mContext.getString(R.string.recharge_wx));
            }
            long count = diamondsLogItem.getRechargeChange();
            updateValueUi(holder.coinsCount, count, holder.coinsUnit, R.string.diamon, false);
        } else if (type == CoinsLogType.CoinsLogTypeWithdrawToAliByDiamondFail || type == CoinsLogType.CoinsLogTypeWithdrawToAliByDiamond
                || type == CoinsLogType.CoinsLogTypeWXRechargeRefundByDiamond || type == CoinsLogType.CoinsLogTypeAliRechargeRefundByDiamond) {
            if (type == CoinsLogType.CoinsLogTypeWXRechargeRefundByDiamond) {
                holder.rechargeText.setText(mContext.getString(R.string.withdraw_wx));
            } else {
                holder.rechargeText.setText(mContext.getString(R.string.withdraw_ali));
            }
            long money = diamondsLogItem.getMoney();
            String moneyCount = CoinUtil.numberConvertToStr(Math.abs(diamondsLogItem.getIncomeChange()));
            holder.incomeCount.setText("(" + mContext.getString(R.string.withdraw_diamon_count, moneyCount) + ")");
            holder.incomeCount.setVisibility(View.VISIBLE);
            updateValueUi(holder.coinsCount, money, holder.coinsUnit, R.string.yuan, true);
        }
    }

    /**
     * A month-total row reads its month from the order id and its total from the income change.
     */
    private void bindTotalHolder(TotalHolder holder, int position) {
        if (mCoinsLogItemList != null) {
            CoinsLogItem coinsLogItem = mCoinsLogItemList.get(position);
            holder.monthValue.setText(getMonthValue(coinsLogItem.getOrderId()));
            long totalIncome = coinsLogItem.getIncomeChange();
            // Only a non-negative total is written, as an absolute value with the 糖 unit. The
            // diamond branch uses 钻 instead.
            if (totalIncome >= 0) {
                holder.totalIncome.setText("收益: " + CoinUtil.numberConvertToStr(Math.abs(totalIncome)) + " 糖");
            }
        } else {
            DiamondsLogItem diamondsLogItem = diamondsLogItemList.get(position);
            holder.monthValue.setText(getMonthValue(diamondsLogItem.getOrderId()));
            long totalIncome = diamondsLogItem.getIncomeChange();
            if (totalIncome >= 0) {
                holder.totalIncome.setText("收益: " + CoinUtil.numberConvertToStr(Math.abs(totalIncome)) + " 钻");
            }
        }
        // Visibility is set on every bind, so only sellers see the total line and a reused holder
        // always gets the current user's state.
        boolean isSeller = PcUserManager.getInstance().getCurrentUser().isSeller();
        if (isSeller) {
            holder.totalIncome.setVisibility(View.VISIBLE);
        } else {
            holder.totalIncome.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the id after four characters, so "ABCDEF" becomes "ABCD年EF月". A null or empty id, or
     * one of four characters or fewer, comes back unchanged.
     */
    private String getMonthValue(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return orderId;
        }
        if (orderId.length() > 4) {
            return orderId.substring(0, 4) + "年" + orderId.substring(4) + "月";
        }
        return orderId;
    }

    private void processTime(@NonNull TextView time, String logTime) {
        time.setText(logTime);
    }

    /**
     * Uses the same list priority as getItemCount, so coin entries are bound whenever the coin
     * list exists.
     */
    private void bindVideoLogsHolder(@NonNull VideoLogsHolder holder, int position) {
        if (mCoinsLogItemList != null) {
            bindVideoCoinsLogs(holder, position);
        } else if (diamondsLogItemList != null) {
            bindVideoDiamosLogs(holder, position);
        }
    }

    private void bindVideoCoinsLogs(@NonNull VideoLogsHolder holder, int position) {
        CoinsLogItem coinsLogItem = mCoinsLogItemList.get(position);
        CoinsLogExtra extra = coinsLogItem.getExtra();
        processTime(holder.time, coinsLogItem.getLogTime());
        Logger.i(TAG + "::bindVideoLogsHolder pos = " + position + " type = " + coinsLogItem.getType()
                + "income = " + coinsLogItem.getIncomeChange() + " recharge = " + coinsLogItem.getRechargeChange());
        // Without extra, the row stops after the time has been set.
        if (extra == null) {
            return;
        }
        UserEntity user = UserEntity.createFromUser(extra.getUser());
        if (user != null) {
            // Requests the avatar at the view's current width and height, and shows a placeholder
            // until the image loads.
            ImageLoader.getInstance().load(user.avatar)
                    .resize(holder.vAvatar.getWidth(), holder.vAvatar.getHeight())
                    .placeholder(R.drawable.common_avatar_placeholder)
                    .into(holder.vAvatar);
            holder.vUserName.setText(user.getDisplayName());
        }
        ServiceTrade trade = extra.getTrade();
        if (trade == null) {
            return;
        }
        // The unit line joins the trade price as an integer string with the unit text from
        // CoinUtil.unitTransfromStr.
        holder.unit.setText(mContext.getString(R.string.seller_unit_text_2, CoinUtil.numberConvertToIntStr(trade.getPrice()) , CoinUtil.unitTransfromStr(trade.getUnit())));
        // The duration goes through durationToStr, so 3725 shows as x1时2分5秒.
        holder.count.setText("x" + durationToStr(trade.getDuration()));
        // A Pay entry shows its recharge change and an Income entry its income change. Other types
        // skip the amount.
        if (coinsLogItem.getType() == CoinsLogType.CoinsLogTypePay) {
            long recharge = coinsLogItem.getRechargeChange();
            updateValueUi(holder.coinsCount, recharge, holder.coinsUnit, R.string.coin, false);
        } else if (coinsLogItem.getType() == CoinsLogType.CoinsLogTypeIncome) {
            long income = coinsLogItem.getIncomeChange();
            updateValueUi(holder.coinsCount, income, holder.coinsUnit, R.string.coin, false);
        }
    }

    /**
     * Sets the color of both the value and the unit, then the unit text, then the signed amount. A
     * positive value without withdraw uses sutang_color_2. Anything else, including zero, uses
     * sutang_color_1_80.
     */
    private void updateValueUi(TextView textView, long coinsCount, TextView unitView, int unitRes, boolean withdraw) {
        if (coinsCount > 0 && !withdraw) {
            unitView.setTextColor(mContext.getResources().getColor(R.color.sutang_color_2));
            textView.setTextColor(mContext.getResources().getColor(R.color.sutang_color_2));
        } else {
            unitView.setTextColor(mContext.getResources().getColor(R.color.sutang_color_1_80));
            textView.setTextColor(mContext.getResources().getColor(R.color.sutang_color_1_80));
        }
        unitView.setText(unitRes);
        updateCoinsChangeUi(textView, coinsCount, withdraw);
    }

    /**
     * The caption depends on whether the current user is a seller. It is set before any early
     * return, so every bind refreshes it.
     */
    private void bindVideoDiamosLogs(@NonNull VideoLogsHolder holder, int position) {
        if (PcUserManager.getInstance().getCurrentUser().isSeller()) {
            holder.callText.setText("送你");
        } else {
            holder.callText.setText("送出");
        }
        DiamondsLogItem diamondsLogItem = diamondsLogItemList.get(position);
        DiamondsLogExtra extra = diamondsLogItem.getExtra();
        processTime(holder.time, diamondsLogItem.getLogTime());
        Logger.i(TAG + "::bindVideoLogsHolder pos = " + position + " type = " + diamondsLogItem.getType()
                + "income = " + diamondsLogItem.getIncomeChange() + " recharge = " + diamondsLogItem.getRechargeChange());
        if (extra == null) {
            return;
        }
        UserEntity user = UserEntity.createFromUser(extra.getUser());
        if (user != null) {
            ImageLoader.getInstance().load(user.avatar)
                    .resize(holder.vAvatar.getWidth(), holder.vAvatar.getHeight())
                    .placeholder(R.drawable.common_avatar_placeholder)
                    .into(holder.vAvatar);
            holder.vUserName.setText(user.getDisplayName());
        }
        Gift trade = extra.getGift();
        if (trade == null) {
            return;
        }
        holder.unit.setText(trade.getName());
        // The gift icon is loaded into image, and image becomes visible only once a gift exists.
        ImageLoader.getInstance().load(trade.getIcon()).into(holder.image);
        holder.image.setVisibility(View.VISIBLE);
        if (diamondsLogItem.getType() == CoinsLogType.CoinsLogTypePayByDiamond) {
            long recharge = diamondsLogItem.getRechargeChange();
            updateValueUi(holder.coinsCount, recharge, holder.coinsUnit, R.string.diamon, false);
        } else if (diamondsLogItem.getType() == CoinsLogType.CoinsLogTypeIncomeByDiamond) {
            long income = diamondsLogItem.getIncomeChange();
            updateValueUi(holder.coinsCount, income, holder.coinsUnit, R.string.diamon, false);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and leaves out zero parts. For 3725, the
     * remainder is 5 and the minutes are 62, giving 1时2分5秒. For 3600, it gives only 1时. A zero or
     * negative duration gives 0秒.
     */
    private String durationToStr(long duration) {
        if (duration <= 0) {
            return "0秒";
        }
        int second = (int) (duration % 60);
        long min = duration / 60;
        long min_remain = min % 60;
        long hour = min / 60;
        StringBuilder builder = new StringBuilder();
        if (hour > 0) {
            builder.append(hour).append("时");
        }
        if (min_remain > 0) {
            builder.append(min_remain).append("分");
        }
        if (second > 0) {
            builder.append(second).append("秒");
        }
        return builder.toString();
    }

    /**
     * Chooses the increase or decrease format and always passes the absolute value, so the sign
     * comes only from the chosen string. Zero without withdraw reads as an increase, and -200
     * reads as a decrease of 200.
     */
    private void updateCoinsChangeUi(@NonNull TextView textView, long coinsChange, boolean withdraw) {
        if (coinsChange >= 0 && !withdraw) {
            textView.setText(mContext.getString(R.string.increase_coins_count, CoinUtil.numberConvertToStr(Math.abs(coinsChange))));
        } else {
            textView.setText(mContext.getString(R.string.decrease_coins_count, CoinUtil.numberConvertToStr(Math.abs(coinsChange))));
        }
    }

    /**
     * Maps the raw numeric type of the entry in the active list to a row layout. When neither list
     * is set, type stays -1 and falls to ITEM_UNDEFINED.
     */
    @Override
    public synchronized int getItemViewType(int position) {
        int type = -1;
        if (mCoinsLogItemList != null) {
            CoinsLogItem coinsLogItem = mCoinsLogItemList.get(position);
            type = coinsLogItem.getTypeValue();
        } else if (diamondsLogItemList != null) {
            DiamondsLogItem diamondsLogItem = diamondsLogItemList.get(position);
            type = diamondsLogItem.getTypeValue();
        }
        switch (type) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 17:
            case 18:
            case 19:
            case 20:
                return ITEM_RECHARGE_OR_WITHDRAW_TYPE;
            case 3:
            case 4:
            case 14:
            case 15:
                return ITEM_VIDEO_TYPE;
            case 5:
            case 16:
                return ITEM_REFUND_TYPE;
            default:
                return ITEM_UNDEFINED;
        }
    }

    @Override
    public int getItemCount() {
        // The coin list takes priority, matching every bind and type lookup. With no lists, the
        // adapter is empty.
        if (mCoinsLogItemList != null) {
            return mCoinsLogItemList.size();
        } else if (diamondsLogItemList != null) {
            return diamondsLogItemList.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces the contents of each list that is passed, creating the list on first use, then
     * redraws everything. The callback is queued before the data, so binds that follow the notify
     * can poll it.
     */
    public void setCoinsLogs(@NonNull List<CoinsLogItem> logItems, @NonNull List<DiamondsLogItem> diamonLogItems, ICoinsLogLoadMore logLoadMore) {
        if (logLoadMore != null) {
            mLoadMoreQueue.offer(logLoadMore);
        }
        if (logItems != null) {
            if (mCoinsLogItemList == null) {
                mCoinsLogItemList = new ArrayList<>();
            }
            mCoinsLogItemList.clear();
            mCoinsLogItemList.addAll(logItems);
        }
        if (diamonLogItems != null) {
            if (diamondsLogItemList == null) {
                diamondsLogItemList = new ArrayList<>();
            }
            diamondsLogItemList.clear();
            diamondsLogItemList.addAll(diamonLogItems);
        }
        notifyDataSetChanged();
    }

    public void addCoinsLogs(final List<CoinsLogItem> logItems, final List<DiamondsLogItem> diamonLogItems, final ICoinsLogLoadMore logLoadMore) {
        // An empty page returns before logLoadMore is queued, so no further page is requested
        // after it. Only the list that is merged below counts: the coin list when it is given.
        if (logItems != null ? logItems.isEmpty()
                : diamonLogItems != null && diamonLogItems.isEmpty()) {
            return;
        }
        // The insert position is taken now, from the item count before the post.
        final int insertPos = getItemCount();
        // The merge and notify run on the main thread through MainThreadRunner.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                if (logItems != null) {
                    if (mCoinsLogItemList == null) {
                        mCoinsLogItemList = new ArrayList<>();
                    }
                    // Drops incoming entries whose order id already appears in the list, checking
                    // each with a linear scan. removeAll edits the caller's list, so the count
                    // passed to notifyItemRangeInserted matches what was appended.
                    List<CoinsLogItem> dl = new ArrayList<>();
                    for (CoinsLogItem addLogItem : logItems) {
                        for (CoinsLogItem oldLogItem : mCoinsLogItemList) {
                            if (TextUtils.equals(addLogItem.getOrderId(), oldLogItem.getOrderId())) {
                                dl.add(addLogItem);
                                break;
                            }
                        }
                    }
                    logItems.removeAll(dl);
                    mCoinsLogItemList.addAll(logItems);
                    // If every incoming entry was a duplicate, this notifies an empty range at
                    // insertPos.
                    notifyItemRangeInserted(insertPos, logItems.size());
                } else if (diamonLogItems != null) {
                    if (diamondsLogItemList == null) {
                        diamondsLogItemList = new ArrayList<>();
                    }
                    List<DiamondsLogItem> dl = new ArrayList<>();
                    for (DiamondsLogItem addLogItem : diamonLogItems) {
                        for (DiamondsLogItem oldLogItem : diamondsLogItemList) {
                            if (TextUtils.equals(addLogItem.getOrderId(), oldLogItem.getOrderId())) {
                                dl.add(addLogItem);
                                break;
                            }
                        }
                    }
                    diamonLogItems.removeAll(dl);
                    diamondsLogItemList.addAll(diamonLogItems);
                    notifyItemRangeInserted(insertPos, diamonLogItems.size());
                }
                // The callback is queued only after the rows are in, so binds near the new end can
                // trigger the next page.
                if (logLoadMore != null) {
                    mLoadMoreQueue.offer(logLoadMore);
                }

            }
        });
    }

    /**
     * Looks up the recharge and withdraw row's views once, so binds only set text, color and
     * visibility.
     */
    class CoinsLogsHolder extends RecyclerView.ViewHolder {
        TextView rechargeText, time, coinsCount, coinsUnit, incomeCount;

        public CoinsLogsHolder(@NonNull View itemView) {
            super(itemView);
            rechargeText = itemView.findViewById(R.id.vRechargeText);
            time = itemView.findViewById(R.id.vTime);
            coinsCount = itemView.findViewById(R.id.vCoinsCount);
            coinsUnit = itemView.findViewById(R.id.vCoinsUnit);
            incomeCount = itemView.findViewById(R.id.vIncomeCount);
        }
    }

    /**
     * Views for video and gift rows. Only diamond binds set image and make it visible.
     */
    class VideoLogsHolder extends RecyclerView.ViewHolder {
        TextView callText, unit, count, time, coinsCount, coinsUnit;
        public TextView vUserName;
        public ShapedImageView vAvatar;
        ImageView image;

        public VideoLogsHolder(@NonNull View itemView) {
            super(itemView);
            vAvatar = itemView.findViewById(R.id.vAvatar);
            vUserName = itemView.findViewById(R.id.vUserName);
            callText = itemView.findViewById(R.id.vCallText);
            unit = itemView.findViewById(R.id.vUnit);
            count = itemView.findViewById(R.id.vCount);
            time = itemView.findViewById(R.id.vTime);
            coinsCount = itemView.findViewById(R.id.vCoinsCount);
            image = itemView.findViewById(R.id.vImage);
            coinsUnit = itemView.findViewById(R.id.vCoinsUnit);
        }
    }

    /**
     * Holds the month label and the income total of a month-total row.
     */
    class TotalHolder extends RecyclerView.ViewHolder {

        TextView monthValue, totalIncome;

        public TotalHolder(@NonNull View itemView) {
            super(itemView);
            monthValue = itemView.findViewById(R.id.vMonthValue);
            totalIncome = itemView.findViewById(R.id.vTotalIncome);
        }
    }
}
