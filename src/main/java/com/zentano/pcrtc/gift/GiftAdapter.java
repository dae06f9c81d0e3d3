/*
 * Binds PcTypes.Gift entries into item_gift rows, showing each gift's icon, name and diamond
 * price, with the price formatted through CoinUtil. Selection handling comes from
 * BaseRadioAdapter, whose RadioListener is set by GiftFragment.
 */
package com.zentano.pcrtc.gift;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.R;
import com.zentano.pcuikit.adapter.BaseRadioAdapter;
import com.zentano.pcuikit.adapter.BaseViewHolder;
import com.zentano.pcuikit.imageloader.ImageLoader;

import java.util.List;

public class GiftAdapter extends BaseRadioAdapter<PcTypes.Gift, GiftAdapter.GiftHolder> {
    public GiftAdapter(@Nullable List data) {
        super(R.layout.item_gift, data);
    }

    @Override
    public void onBindViewHolder(@NonNull GiftHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    protected void convert(GiftHolder helper, PcTypes.Gift item, int position) {

        if (mDatas == null) {
            return;
        }
        // The item argument is replaced by the entry read from mDatas at the same position, so the
        // row always reflects the adapter's current list.
        item = mDatas.get(position);
        ImageLoader.getInstance().load(item.getIcon()).into(helper.thumbnail);
        helper.name.setText(item.getName());
        // The price goes through CoinUtil and is then placed into the diamond_count string, the
        // same format used for the balance in GiftFragment.showCoins.
        helper.diamondCount.setText(mContext.getString(R.string.diamond_count, CoinUtil.numberConvertToIntStr(item.getDiamonds())));
    }

    /**
     * Looks up the three row views once when the holder is created, so convert only sets their
     * content.
     */
    class GiftHolder extends BaseViewHolder {
        ImageView thumbnail;
        TextView diamondCount;
        TextView name;

        public GiftHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.vThumbnail);
            name = itemView.findViewById(R.id.vName);
            diamondCount = itemView.findViewById(R.id.vDiamondCount);
        }
    }
}
