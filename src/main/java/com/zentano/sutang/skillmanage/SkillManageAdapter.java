/*
 * Binds each service row with its name, description, icon and a nested SkillPriceAdapter grid of
 * price options. The total call duration is held here, pushed into every nested adapter on bind
 * and shown in minutes on an active video chat row. A price picked in a nested grid is written to
 * the row's item.price and reported through OnPriceChangedListener, which is how the activity
 * learns to recheck its Finish button.
 */
package com.zentano.sutang.skillmanage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.adapter.BaseViewHolder;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcyinboentity.entity.PriceEntity;
import com.zentano.pcyinboentity.entity.ServiceEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.addskill.SkillPriceAdapter;
import com.zentano.sutang.util.Constants;

import java.util.List;

public class SkillManageAdapter
    extends BaseQuickAdapter<UserServiceEntity,SkillManageAdapter.ViewHolder> {

    /**
     * Column count of each row's price grid.
     */
    public static final int SPAN_COUNT = 2;
    /**
     * -1 until the presenter delivers the duration.
     */
    private int mTotalDuration = -1;

    private OnPriceChangedListener mOnPriceChangedListener;

    public SkillManageAdapter(@Nullable List<UserServiceEntity> data) {
        super(R.layout.item_skill_setting,data);
    }

    public int getTotalDuration() {
        return mTotalDuration;
    }

    public void setTotalDuration(int totalDuration) {
        mTotalDuration = totalDuration;
        // Rebinds every row so the nested adapters and the minutes label reflect the new value.
        notifyDataSetChanged();
    }

    public void setOnPriceChangedListener(OnPriceChangedListener listener) {
        mOnPriceChangedListener = listener;
    }

    @Override
    protected void convert(ViewHolder helper, final UserServiceEntity item,int position) {
        // Set before setServiceItem loads the prices, so the nested adapter has the current
        // duration when its data changes.
        helper.priceAdapter.setRtcDuration(mTotalDuration);
        setServiceItem(helper,item.service);
        // state 1 with service id 1: active video chat service, show the total call time in minutes
        if (item.state == Constants.SERVICE_STATE_ON && item.service.serviceId == Constants.SERVICE_TYPE_VIDEO_CHAT) {
            // Integer division: 150 gives 2 minutes, and the initial -1 gives 0.
            helper.callTotalTime.setText(mContext.getString(R.string.call_total_time,mTotalDuration / 60));
            helper.callTotalTime.setVisibility(View.VISIBLE);
        } else {
            helper.callTotalTime.setVisibility(View.GONE);
        }
        // The provider reads item.price on each call, so the nested grid sees the row's latest
        // selection.
        helper.priceAdapter.setSelectedPriceProvider(new SkillPriceAdapter.SelectedPriceProvider(){
            @Override
            public PriceEntity getSelectedPrice() {
                return item.price;
            }
        });
        helper.priceAdapter.setOnPriceSelectedListener(new SkillPriceAdapter.OnPriceSelectedListener() {
            @Override
            public void onPriceSelected(int position, PriceEntity priceEntity) {
                // A negative position is ignored and the row keeps its price.
                if (position < 0) {
                    return;
                }
                // item.price is updated only when a listener is set; the listener gets the option
                // at that position in the service's own price list.
                if (mOnPriceChangedListener != null) {
                    item.price = priceEntity;
                    mOnPriceChangedListener.onPriceChanged(item.service.serviceId,item.service.prices.get(position));
                }
            }
        });
    }

    private void setServiceItem(ViewHolder helper, ServiceEntity serviceEntity) {
        if (helper == null || serviceEntity == null) {
            return;
        }
        helper.name.setText(serviceEntity.serviceName);
        helper.desc.setText(serviceEntity.description);
        helper.priceAdapter.setNewData(serviceEntity.prices);
        // Service id 1 gets the video chat icon; every other id gets the launcher icon.
        if (1 == serviceEntity.serviceId) {
            ImageLoader.getInstance().load(R.drawable.icon_service_video_chat)
                    .into(helper.icon);
        } else {
            ImageLoader.getInstance().load(R.mipmap.ic_launcher)
                    .into(helper.icon);
        }
    }

    /**
     * Non-static so it can read mContext and mTotalDuration from the adapter.
     */
    class ViewHolder extends BaseViewHolder {
        ImageView icon;
        TextView name;
        TextView desc;
        TextView callTotalTime;
        RecyclerView priceList;
        SkillPriceAdapter priceAdapter;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.vIcon);
            name = itemView.findViewById(R.id.vName);
            desc = itemView.findViewById(R.id.vDesc);
            callTotalTime = itemView.findViewById(R.id.vCallTotalTime);
            priceList = itemView.findViewById(R.id.vPriceList);
            priceList.setLayoutManager(new GridLayoutManager(mContext, SPAN_COUNT));
            // Takes mTotalDuration as it is when the holder is created. convert passes it on again
            // each time the row is bound.
            priceAdapter = new SkillPriceAdapter(null,mTotalDuration);
            priceList.setAdapter(priceAdapter);
        }
    }
}
