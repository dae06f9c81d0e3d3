/*
 * Shows price options for a skill as radio rows reading "price coin / unit", with single
 * selection. Each bind disables rows whose condition exceeds the RTC duration in whole minutes,
 * and lazily resolves the selected row from SelectedPriceProvider by matching price values.
 * Clicking another row moves the selection, rebinds every row so only one stays checked, and
 * reports the choice to OnPriceSelectedListener.
 */
package com.zentano.sutang.skillaudit.addskill;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.adapter.BaseViewHolder;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.PriceEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.R;

import java.util.List;

public class SkillPriceAdapter extends BaseQuickAdapter<PriceEntity, SkillPriceAdapter.Viewholder> {
    /**
     * -1 means no row is selected yet; while it stays -1, every bind asks the provider again.
     */
    private static final int DEFAULT_POSITION = -1;

    private int mSelectedPosition = DEFAULT_POSITION;
    private SelectedPriceProvider mSelectedPriceProvider;
    private OnPriceSelectedListener mOnPriceSelectedListener;
    /**
     * Integer division truncates, so 150 seconds becomes 2 minutes; setRtcDuration doesn't refresh
     * rows, so a new value applies only on the next bind.
     */
    private int mRtcDurationUnitMinute = 0;

    public SkillPriceAdapter(@Nullable List<PriceEntity> data, int rtcDurationSeconds) {
        super(R.layout.item_skill_price, data);
        mRtcDurationUnitMinute = rtcDurationSeconds / 60;
    }

    public void setSelectedPriceProvider(SelectedPriceProvider selectedPriceProvider) {
        mSelectedPriceProvider = selectedPriceProvider;
    }

    public void setOnPriceSelectedListener(OnPriceSelectedListener onPriceSelectedListener) {
        mOnPriceSelectedListener = onPriceSelectedListener;
    }

    public void setRtcDuration(int seconds) {
        mRtcDurationUnitMinute = seconds / 60;
    }

    @Override
    protected void convert(Viewholder holder, final PriceEntity item, final int position) {
        String unitHour = IEntityUtils.USER_PRICE_UNIT_0;
        String unitMin = IEntityUtils.USER_PRICE_UNIT_1;
        String unitSec = IEntityUtils.USER_PRICE_UNIT_2;

        // Any unit key other than the three known ones is shown as the minute unit.
        String unit = unitMin;
        switch (item.unit) {
            case IEntityUtils.USER_PRICE_KEY_0:
                unit = unitHour;
                break;
            case IEntityUtils.USER_PRICE_KEY_1:
                unit = unitMin;
                break;
            case IEntityUtils.USER_PRICE_KEY_2:
                unit = unitSec;
                break;
            default:
                unit = unitMin;
                break;
        }
        holder.priceRadio.setText(CoinUtil.numberConvertToIntStr(item.price) + " " + mContext.getString(R.string.coin) + "/ " + unit);

        // Example with 2 minutes of RTC duration: condition 3 disables the row and shows the
        // condition text, while condition 2 or less enables it with an empty description.
        boolean priceCheck = true;
        if (item.condition > mRtcDurationUnitMinute) {
            priceCheck = false;
        }

        if (priceCheck) {
            holder.priceDesc.setText("");
        } else {
            holder.priceDesc.setText(mContext.getString(R.string.price_video_time_condition, item.condition));
        }
        holder.priceRadio.setEnabled(priceCheck);
        holder.priceDesc.setEnabled(priceCheck);
        holder.itemView.setEnabled(priceCheck);

        initSelectedPosition();
        holder.priceRadio.setChecked(position == mSelectedPosition);

        // Disabled rows don't deliver clicks, so only options whose condition is met can become
        // selected.
        holder.itemView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (position == mSelectedPosition) {
                    // 点击的是当前选中项
                    return;
                }

                mSelectedPosition = position;
                notifyDataSetChanged();

                if (null != mOnPriceSelectedListener) {
                    mOnPriceSelectedListener.onPriceSelected(position, item);
                }
            }
        });
    }

    /**
     * Picks the first row whose price equals the provider's price; with no provider, a null price
     * or no match, the selection stays -1.
     */
    private void initSelectedPosition() {
        if (mSelectedPosition >= 0) {
            // 选中项已确定，无需处理
            return;
        }

        PriceEntity selectedPrice = null;
        if (null != mSelectedPriceProvider) {
            selectedPrice = mSelectedPriceProvider.getSelectedPrice();
        }

        if (null == selectedPrice) {
            return;
        }

        for (int i = 0; i < mDatas.size(); i++) {
            if (selectedPrice.price == mDatas.get(i).price) {
                mSelectedPosition = i;
                break;
            }
        }
    }

    class Viewholder extends BaseViewHolder {
        AppCompatRadioButton priceRadio;
        TextView priceDesc;

        public Viewholder(@NonNull View itemView) {
            super(itemView);
            priceRadio = (AppCompatRadioButton) itemView.findViewById(R.id.vPrice);
            priceDesc = (TextView) itemView.findViewById(R.id.vPriceDesc);
        }
    }

    /**
     * Called only when the user clicks a row other than the current selection.
     */
    public interface OnPriceSelectedListener {
        void onPriceSelected(int position, PriceEntity item);
    }

    /**
     * Supplies the initially selected price, consulted only until a row has been matched or
     * clicked.
     */
    public interface SelectedPriceProvider {
        PriceEntity getSelectedPrice();
    }
}
