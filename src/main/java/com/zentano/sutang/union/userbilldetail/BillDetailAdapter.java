/*
 * Shows a bill's income rows in a RecyclerView, as either coin statements or diamond statements,
 * and pulls the next page as the user scrolls near the end. setDataList and addDataList append
 * rows to whichever list is set, and each call may queue one ILoadMore callback. onBindViewHolder
 * polls one callback from that queue when the bound row is four from the end, or when the list
 * holds three rows or fewer. When the coins list is present, it decides both the item count and
 * the bound data, and a single view type covers every row.
 */
package com.zentano.sutang.union.userbilldetail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.TimeUtils;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BillDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PcProfile.IncomeDetailStatement> coinsList;
    private List<PcProfile.DiamondIncomeDetailStatement> diamondList;
    /**
     * View type for every row: 0 binds coin statements and 1 binds diamond statements. It is set
     * by setDataList.
     */
    private int coinsType;
    private Context context;
    /**
     * How many rows from the end the next page is requested; see onBindViewHolder.
     */
    private static final int PRE_LOAD_ITEM_COUNT = 3;

    /**
     * Holds one entry per page that reported more data. An entry is polled once per trigger, so
     * each page causes at most one loadMore call.
     */
    private Queue<ILoadMore> loadMoreQueue;

    public BillDetailAdapter() {

        coinsList = null;
        diamondList = null;

        coinsType = 0;

        loadMoreQueue = new LinkedList<>();
    }

    /**
     * Appends rather than replaces, so a second call adds to the rows already held. The view type
     * follows the coinsList argument alone: passing null coins selects diamond rows, even when
     * both lists are null.
     */
    public void setDataList(List<PcProfile.IncomeDetailStatement> coinsList, List<PcProfile.DiamondIncomeDetailStatement> diamondList, ILoadMore loadMore) {
        if (loadMore != null) {
            loadMoreQueue.offer(loadMore);
        }

        if (coinsList != null) {
            if (this.coinsList == null) {
                this.coinsList = new ArrayList<>();
            }
            this.coinsList.addAll(coinsList);
        }

        if (diamondList != null) {
            if (this.diamondList == null) {
                this.diamondList = new ArrayList<>();
            }
            this.diamondList.addAll(diamondList);
        }

        if (coinsList != null) {
            this.coinsType = 0;
        } else {
            this.coinsType = 1;
        }

        // Full refresh, since both lists and the view type may have changed.
        notifyDataSetChanged();
    }

    public void addDataList(List<PcProfile.IncomeDetailStatement> coinsList, List<PcProfile.DiamondIncomeDetailStatement> diamondList, ILoadMore loadMore) {
        if (loadMore != null) {
            loadMoreQueue.offer(loadMore);
        }

        // Coins win when both lists exist, matching getItemCount. The insert start is the old
        // size: 20 rows plus 10 new ones give a size of 30, so rows 20 to 29 are announced.
        if (this.coinsList != null) {
            this.coinsList.addAll(coinsList);
            notifyItemRangeInserted(this.coinsList.size() - coinsList.size(), coinsList.size());
        } else if (this.diamondList != null) {
            this.diamondList.addAll(diamondList);
            notifyItemRangeInserted(this.diamondList.size() - diamondList.size(), diamondList.size());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        context = viewGroup.getContext();
        // Type 0 inflates the coin row layout and type 1 the diamond row layout.
        switch (viewType) {
            case 0:
                View coinsView = LayoutInflater.from(context).inflate(R.layout.item_bill_detail, viewGroup, false);
                viewHolder = new CoinsHolder(coinsView);
                break;
            case 1:
                View diamondView = LayoutInflater.from(context).inflate(R.layout.item_diamon_detail, viewGroup, false);
                viewHolder = new DiamondHolder(diamondView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof CoinsHolder) {
            bindCoinsHolder((CoinsHolder) viewHolder, i);
        } else if (viewHolder instanceof DiamondHolder) {
            bindDiamondHolder((DiamondHolder) viewHolder, i);
        }

        //start to load more
        /**
         * [-----------------------]
         * start: when size <= 3;
         * when position = size - 3 - 1 (size - page -1)
         */

        if (getItemCount() <= PRE_LOAD_ITEM_COUNT || (i + PRE_LOAD_ITEM_COUNT + 1) == getItemCount()) {
            // Reached when there are at most 3 rows, or when binding position size - 4
            // (position 16 of 20). An empty queue means no page has reported more data since the
            // last request.
            if (loadMoreQueue.isEmpty()) {
                return;
            }

            // Polling removes the callback, so binding the trigger row again does not ask for the
            // page twice. Paging resumes only when the next page queues another callback.
            ILoadMore load = loadMoreQueue.poll();
            if (load != null) {
                load.loadMore();
            }
        }
    }

    private void bindCoinsHolder(CoinsHolder coinsHolder, int position) {

        PcProfile.IncomeDetailStatement statement = coinsList.get(position);

        // Income always shows with a leading plus sign.
        coinsHolder.incomeView.setText("+" + CoinUtil.numberConvertToStr(statement.getIncome()));
        coinsHolder.timeView.setText(statement.getLogTime());
        // Without a trade, only income and time are filled; the service, price and quantity views
        // are left as they are.
        if (statement.getTrade() == null) {
            return;
        }
        coinsHolder.serviceView.setText(statement.getTrade().getServiceName());

        String unit;

        // Maps the trade's unit key to its display text. Unknown keys fall back to
        // USER_PRICE_UNIT_1.
        switch (statement.getTrade().getUnit()) {
            case IEntityUtils.USER_PRICE_KEY_0:
                unit = IEntityUtils.USER_PRICE_UNIT_0;
                break;
            case IEntityUtils.USER_PRICE_KEY_1:
                unit = IEntityUtils.USER_PRICE_UNIT_1;
                break;
            case IEntityUtils.USER_PRICE_KEY_2:
                unit = IEntityUtils.USER_PRICE_UNIT_2;
                break;
            default:
                unit = IEntityUtils.USER_PRICE_UNIT_1;
                break;
        }

        // Price reads as the integer amount, then the money unit text, then the unit.
        String price = CoinUtil.numberConvertToIntStr(statement.getTrade().getPrice())+ IEntityUtils.USER_MONEY_UNIT_TEXT + unit;
        coinsHolder.priceView.setText(price);

        // Duration is given in seconds, shown through second2minute after a times sign.
        coinsHolder.quantityView.setText("× " + TimeUtils.second2minute(statement.getTrade().getDuration()));
    }

    private void bindDiamondHolder(DiamondHolder diamondHolder, int position) {

        PcProfile.DiamondIncomeDetailStatement statement = diamondList.get(position);

        diamondHolder.incomeView.setText("+" + CoinUtil.numberConvertToStr(statement.getIncome()));
        diamondHolder.timeView.setText(statement.getLogTime());

        PcTypes.Gift gift = statement.getGift();

        // The gift name is set only when a gift is present.
        if (gift != null) {
            diamondHolder.giftView.setText(gift.getName());
        }

    }

    @Override
    public int getItemCount() {
        // Coins take precedence; with neither list set, the list is empty.
        if (coinsList != null) {
            return coinsList.size();
        } else if (diamondList != null) {
            return diamondList.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the same type for every position, so one list never mixes coin and diamond rows.
        return coinsType;
    }


    class CoinsHolder extends RecyclerView.ViewHolder {

        TextView serviceView;
        TextView priceView;
        TextView quantityView;
        TextView timeView;
        TextView incomeView;


        public CoinsHolder(@NonNull View itemView) {
            super(itemView);
            serviceView = itemView.findViewById(R.id.vService);
            priceView = itemView.findViewById(R.id.vPrice);
            quantityView = itemView.findViewById(R.id.vQuantity);
            timeView = itemView.findViewById(R.id.vTime);
            incomeView = itemView.findViewById(R.id.vIncome);
        }
    }

    class DiamondHolder extends RecyclerView.ViewHolder {

        TextView giftView;
        TextView timeView;
        TextView incomeView;

        public DiamondHolder(@NonNull View itemView) {
            super(itemView);
            giftView = itemView.findViewById(R.id.vGifValue);
            timeView = itemView.findViewById(R.id.vTime);
            incomeView = itemView.findViewById(R.id.vIncome);
        }
    }

    /**
     * Called by the adapter when the list nears its end; the activity implements it to fetch the
     * next page.
     */
    interface ILoadMore {
        void loadMore();
    }


}
