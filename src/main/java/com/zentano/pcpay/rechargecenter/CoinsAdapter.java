/*
 * Feeds a grid of recharge packages to a RecyclerView and keeps exactly one position highlighted.
 * The highlighted position is restored from shared preferences under a key picked by coinsType (0
 * or 1). If nothing was saved it falls back to a ConfigurationCenter default, and it is clamped to
 * the list size. It is saved again after each tap. Every bind of the highlighted row reports its
 * coins and money to the registered ClickListener, so the host learns the amount both on first
 * display and after a tap. A tap refreshes only the old and new rows through notifyItemChanged
 * with a payload.
 */
package com.zentano.pcpay.rechargecenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.R;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.util.List;

public class CoinsAdapter extends RecyclerView.Adapter<CoinsAdapter.CoinsViewHolder> {

    /**
     * Sentinel that a preference read returns when nothing was saved; seeing it makes
     * initSelectedIndex fall back to the ConfigurationCenter default.
     */
    private static final int SP_DEFAULT_INT = -1;

    private static final String TAG = "CoinsAdapter";

    List<PcRecharge.RechargeCoinsCfg> configs;

    /**
     * Shared by binding, the tap handler and getSelectedIndex; binding compares it to each
     * position, so it must index into configs for any row to show as selected.
     */
    int selectedIndex = 0;

    private ClickListener mClickListener;
    private Context context;

    public interface ClickListener {

        /**
         * Called whenever the selected row is bound, by the full bind and by the payload bind, not
         * only when the user taps.
         */
        void chooseRechargeAmount(long coins, long money);
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }


    /**
     * Non-static inner class, so its constructor can read the adapter's context and coinsType,
     * which the constructor has already set before any holder is created.
     */
    public class CoinsViewHolder extends RecyclerView.ViewHolder {

        ViewGroup root;
        TextView coinsText;
        TextView activityAdd;
        TextView money;
        ImageView activityIcon;

        public CoinsViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.vRoot);
            coinsText = itemView.findViewById(R.id.vCoinsText);
            activityAdd = itemView.findViewById(R.id.vActivityAdd);
            money = itemView.findViewById(R.id.vMoney);
            activityIcon = itemView.findViewById(R.id.vConfigureActivityIcon);

            // The gradient covers a square one text size wide from the view origin, and CLAMP
            // holds the end colours past it. The shader sits on this holder's Paint, so it stays
            // when the holder is recycled for another row.
            if (isCoinsType()) {
                //设置渐变色：从四个点分别作垂线，取四条垂线的交点即为渐变色中心点。x0,y0,x1,y1：表示渐变起始点坐标。所以我们画个斜线设置渐变结束点。
                //colors：代表此渐变的颜色，依次越向后越处于结束点。
                LinearGradient mLinearGradient = new LinearGradient(0, 0,
                        activityAdd.getPaint().getTextSize(), activityAdd.getPaint().getTextSize(), Color.parseColor("#FFCE51"), Color.parseColor("#FF9C20"),
                        Shader.TileMode.CLAMP);//TileMode:渲染器平铺模式
                activityAdd.getPaint().setShader(mLinearGradient);
                activityAdd.invalidate();
            }

            if (isDiamondsType()) {
                Drawable drawable =
                        context.getResources().getDrawable(R.drawable.common_icon_diamon);
                // setCompoundDrawables draws with the drawable's own bounds, so they are fixed
                // here at 20 x 16 dp; with empty bounds the icon would take no space.
                drawable.setBounds(0, 0, ScreenUtils.dp2Px(20.0F), ScreenUtils.dp2Px(16.0F));
                coinsText.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    private int coinsType;

    /**
     * Type 0 reads coins_selected_index and type 1 reads diamonds_selected_index. Any other type
     * keeps -1 and ends up with sDiamondsChoice, because the fallback only tests isCoinsType.
     */
    private void initSelectedIndex(List<PcRecharge.RechargeCoinsCfg> configs) {
        int saveSelectedIndex = SP_DEFAULT_INT;

        if (isCoinsType()) {
            saveSelectedIndex =
                    SharedPreferenceUtil.getInt("coins_selected_index", SP_DEFAULT_INT);
        }

        if (isDiamondsType()) {
            saveSelectedIndex =
                    SharedPreferenceUtil.getInt("diamonds_selected_index",
                            SP_DEFAULT_INT);
        }

        if (saveSelectedIndex != SP_DEFAULT_INT) {
            selectedIndex = saveSelectedIndex;
        } else {
            if (isCoinsType()) {
                selectedIndex = ConfigurationCenter.sCoinsChoice;
            } else {
                selectedIndex = ConfigurationCenter.sDiamondsChoice;
            }
        }

        // Clamps out-of-range values to the first row. For example, a saved 4 with three configs
        // becomes 0, and a null or empty list also gives 0. Negative values are not touched here.
        selectedIndex = selectedIndex >= (configs == null ? 0 : configs.size()) ? 0 : selectedIndex;

        Logger.i(TAG + "::saveSelectedIndex = " + saveSelectedIndex + " selectedIndex = " + selectedIndex);
    }

    public CoinsAdapter(Context context, List<PcRecharge.RechargeCoinsCfg> configs, int coinsType, int itemSize) {
        this.context = context;
        this.configs = configs;
        this.coinsType = coinsType;
        // Set before initSelectedIndex runs; binding later uses it to place the activity icon's
        // right margin.
        mItemWidth = itemSize;
        initSelectedIndex(this.configs);
    }


    @NonNull
    @Override
    public CoinsAdapter.CoinsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        return new CoinsViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_coins_config, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CoinsViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // With no payload this is a full bind. With a payload, the branch below only toggles the
        // selected state and re-reports the selected amount to the listener.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            PcRecharge.RechargeCoinsCfg cfg = configs.get(position);
            if (selectedIndex == position) {
                holder.root.setSelected(true);
                if (mClickListener != null) {
                    mClickListener.chooseRechargeAmount(cfg.getCoins(), cfg.getMoney());
                }
            } else {
                holder.root.setSelected(false);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CoinsViewHolder holder, int position) {
        // Full bind: selection state and the listener report first, then texts, the optional
        // activity icon, the bonus tag and the tap handler.
        PcRecharge.RechargeCoinsCfg cfg = configs.get(position);

        if (selectedIndex == position) {
            holder.root.setSelected(true);
            if (mClickListener != null) {
                mClickListener.chooseRechargeAmount(cfg.getCoins(), cfg.getMoney());
            }
        } else {
            holder.root.setSelected(false);
        }


        String coinsStr = CoinUtil.numberConvertToIntStr(cfg.getCoins());
        holder.coinsText.setText(coinsStr);
        holder.money.setText("￥" + CoinUtil.numberConvertToIntStr(cfg.getMoney()));
        // The icon shows only when the config carries an icon object with a non-empty URL;
        // otherwise it is GONE and takes no space.
        if (cfg.getIcon() != null && !TextUtils.isEmpty(cfg.getIcon().getIcon())) {
            holder.activityIcon.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.activityIcon.getLayoutParams();
            // The margin is the item width minus the icon width plus 6 dp. For example, a 300 px
            // item with an icon that converts to 120 px and 6 dp that converts to 18 px gives 300
            // - 120 + 18 = 198 px.
            lp.rightMargin =
                    mItemWidth - ScreenUtils.dp2Px(cfg.getIcon().getWidth()) + ScreenUtils.dp2Px(6.0F);
            lp.width = ScreenUtils.dp2Px(cfg.getIcon().getWidth());
            ImageLoader.getInstance().load(cfg.getIcon().getIcon()).into(holder.activityIcon);
        } else {
            holder.activityIcon.setVisibility(View.GONE);
        }
        // The bonus tag is shown only for a positive add; zero or negative hides it.
        if (cfg.getAdd() > 0) {
            holder.activityAdd.setVisibility(View.VISIBLE);
            holder.activityAdd.setText("+" + CoinUtil.numberConvertToIntStr(cfg.getAdd()));
        } else {
            holder.activityAdd.setVisibility(View.GONE);
        }

        holder.root.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {

                // Tapping the row that is already selected does nothing, so nothing is saved and
                // nothing is refreshed.
                if (selectedIndex == holder.getAdapterPosition()) {
                    return;
                }

                int oldIndex = selectedIndex;
                selectedIndex = holder.getAdapterPosition();
                // Saved before the refresh, so the stored index already matches what the next bind
                // shows.
                saveSelectedIndex();

                // Only the old and new positions rebind. The config's icon is passed as the
                // payload, and a non-null payload can route these rebinds through the
                // selection-only branch above.
                notifyItemChanged(oldIndex, cfg.getIcon());
                notifyItemChanged(holder.getAdapterPosition(), cfg.getIcon());
            }
        });
    }

    private int mItemWidth = 0;

    /**
     * 获取金币货币名称
     */
    private String getCoinNameByType() {
        if (coinsType == 0) {
            return "糖";
        } else {
            return "钻";
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty instead of failing.
        return configs == null ? 0 : configs.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Writes to the same keys initSelectedIndex reads; a coinsType other than 0 or 1 saves
     * nothing.
     */
    private void saveSelectedIndex() {
        if (isCoinsType()) {
            SharedPreferenceUtil.saveInt("coins_selected_index", selectedIndex);
        }

        if (isDiamondsType()) {
            SharedPreferenceUtil.saveInt("diamonds_selected_index", selectedIndex);
        }
    }

    private boolean isCoinsType() {
        return coinsType == 0;
    }

    private boolean isDiamondsType() {
        return coinsType == 1;
    }
}
