/*
 * Binds monthly income rows to the item_bill_monthly layout. Each row shows the formatted month of
 * its month key, the income with a leading plus sign, and a unit label chosen by the bill type.
 * The owner sets setCoinsType and showArrow before rows are bound, because convert reads both
 * fields on every bind.
 */
package com.zentano.sutang.union.bill;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.adapter.BaseViewHolder;
import com.zentano.sutang.R;
import com.zentano.sutang.union.UnionManager;

import java.util.List;

public class BillAdapter extends BaseQuickAdapter<PcProfile.IncomeStatement, BillAdapter.ViewHolder> {

    /**
     * 0 selects the coin unit label and 1 the diamond label; any other value leaves the unit text
     * as the layout set it.
     */
    private int coinsType = 0;
    private boolean showArrow = false;

    public BillAdapter(@Nullable List<PcProfile.IncomeStatement> datas) {
        super(R.layout.item_bill_monthly, datas);
    }

    @Override
    protected void convert(ViewHolder helper, PcProfile.IncomeStatement data, int position) {
        helper.monthView.setText(UnionManager.getInstance().getYearMonth(data.getMonthKey()));
        helper.incomeView.setText("+" + CoinUtil.numberConvertToStr(data.getIncome()));

        if (coinsType == 0) {
            helper.unitView.setText(R.string.coin);
        } else if (coinsType == 1) {
            helper.unitView.setText(R.string.diamon);
        }

        // With the arrow hidden, the unit view's compound drawables are removed; when showArrow is
        // true, the drawables from the layout stay in place.
        if (!showArrow) {
            helper.unitView.setCompoundDrawables(null, null, null, null);
        }
    }

    public void showArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    public void setCoinsType(int coinsType) {
        this.coinsType = coinsType;
    }

    /**
     * Holds the three text views found once per inflated row, so convert does not look them up on
     * each bind.
     */
    class ViewHolder extends BaseViewHolder {

        TextView monthView;
        TextView incomeView;
        TextView unitView;

        public ViewHolder(@NonNull View view) {
            super(view);
            monthView = view.findViewById(R.id.vMonth);
            incomeView = view.findViewById(R.id.vIncome);
            unitView = view.findViewById(R.id.vUnit);
        }
    }

}
