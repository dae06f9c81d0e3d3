/*
 * Gift-picking screen that shows the recipient, a four-column grid of gifts, the sender's diamond
 * balance, and buttons to send a gift or recharge. initData reads the recipient id, channel name
 * and page name from the arguments and hands them to the presenter. loadData then asks the
 * presenter for the balance and the gift list, and both come back through the IView callbacks.
 * Tapping a grid cell stores its index through selected(), and the send button passes that gift to
 * presenter.giftGift. On success the hosting activity finishes with RESULT_OK and the gift. A
 * short balance opens the recharge page, and a successful recharge triggers a balance refresh.
 */
package com.zentano.pcrtc.gift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.R;
import com.zentano.pcuikit.adapter.BaseRadioAdapter;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.RechargeResultEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GiftFragment extends BasePresenterFragment<GiftFragmentPresenter, GiftFragmentContract.IView> implements GiftFragmentContract.IView, BaseRadioAdapter.RadioListener {

    private static final String TAG = "GiftFragment";
    private TextView vGiftText;//送禮物給xxx
    private RecyclerView vRecycler;
    private TextView vGift;
    private TextView vDiamondCount;
    private TextView vRecharge;
    private long mToUserId;
    private GiftAdapter mAdapter;
    /**
     * Starts at 0 by Java default, so the first gift counts as chosen before any tap. It is
     * bounds-checked before each use.
     */
    private int mSelectedIndex;
    /**
     * Null until the first showGiftListConfig call, and indexed by the position the adapter
     * reports.
     */
    private List<PcTypes.Gift> mGiftList;
    private UserEntity mToUser;
    private String mPageName;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gift;
    }

    @Override
    public void showGiftListConfig(List<PcTypes.Gift> gifts) {
        // Keeps the same list the adapter shows, so a selected position maps directly to a gift
        // here.
        mGiftList = gifts;
        mAdapter.setNewData(mGiftList);
    }

    @Override
    public void getGiftListConfigFailed(int errorCode) {
        Logger.d(TAG + "::getGiftListConfigFailed code = " + errorCode);
    }

    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vGiftText = view.findViewById(R.id.vGiftText);
        vRecycler = view.findViewById(R.id.vRecycler);
        vGift = view.findViewById(R.id.vGift);
        vDiamondCount = view.findViewById(R.id.vDiamondCount);
        vRecharge = view.findViewById(R.id.vRecharge);


        vRecycler.setLayoutManager(new GridLayoutManager(mActivity, 4));
        // An empty list gives an item count of 0, so send clicks are ignored until the config
        // arrives.
        mAdapter = new GiftAdapter(new ArrayList<>());
        mAdapter.setListener(this);
        vRecycler.setAdapter(mAdapter);
    }

    @Override
    protected void initViewListener(View view) {
        super.initViewListener(view);

        // Both buttons go through getClickObservable, so rapid repeat taps are dropped.
        getClickObservable(vRecharge).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object o) {
                openFastRechargePage();
            }
        });

        getClickObservable(vGift).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object o) {
                // For example, with 8 gifts the valid indexes are 0 to 7, and an index of 8 or -1
                // returns without sending.
                if(mSelectedIndex < 0 || mSelectedIndex > mAdapter.getItemCount() - 1) {
                    return;
                }
                PcTypes.Gift gift = mGiftList.get(mSelectedIndex);
                if (gift == null) {
                    return;
                }
                // This button always sends a count of 1.
                presenter.giftGift(gift, 1);
            }
        });
    }

    private void openFastRechargePage() {
        //打開充值頁面
        Intent intent = new Intent();
        intent.setAction(Const.ACTION_FAST_RECHARGE);
        Bundle bundle = new Bundle();
        bundle.putInt("coins_type", 1);
        bundle.putBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, false);
        bundle.putString(Const.ARG_PAGE_NAME,mPageName);
        bundle.putLong(Const.ARG_TO_USER_ID,mToUserId);
        intent.putExtras(bundle);
        // The request code sends the recharge result back to this fragment's onActivityResult.
        startActivityForResult(intent, RECHARGE_REQUEST_CODE);
        mActivity.overridePendingTransition(0, 0);
        // Announces that the recharge page is open for diamonds. The matching closeRechargePage
        // notification is sent from onActivityResult.
        PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.openRechargePage, PcTypes.CoinsType.Diamond));
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle bundle = getArguments();
        // If this returns early, the presenter keeps its default recipient id of 0 and a null
        // channel.
        if (bundle == null || presenter == null) {
            return;
        }
        // A missing recipient id key reads as 0.
        mToUserId = bundle.getLong(Const.ARG_TO_USERID, 0);
        String channelName = bundle.getString(Const.ARG_CHANNEL_NAME);
        mPageName = bundle.getString(Const.ARG_PAGE_NAME);
        presenter.setChannelName(channelName);

        // Asynchronous lookup that only uses the first entry under "list". Failures leave the
        // default gift text, because the other callbacks are empty.
        PcUserManager.getInstance().getUserById(mToUserId, false, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int errorCode, String errMsg) {

            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                List<UserEntity> userList = (List<UserEntity>) result.get("list");
                if (userList == null || userList.size() < 1) {
                    return;
                }
                mToUser = userList.get(0);
                //更新礼物文案
                if (mToUser != null) {
                    setGiftText(mToUser.getDisplayName());
                }
            }
        });
        // Set immediately rather than in the lookup callback, so sends don't depend on the
        // recipient's profile loading.
        presenter.setToUserId(mToUserId);
    }

    private void setGiftText(@NonNull String userName) {
        vGiftText.setText(getString(R.string.gift_text, userName));
    }

    static final int RECHARGE_REQUEST_CODE = 10020;

    /**
     * throttleFirst passes the first click and drops any others within CLICK_THROTTLE_TIME
     * milliseconds. bindLifecycle ties the stream to the fragment's lifecycle.
     */
    private Observable getClickObservable(View view) {
        return RxView.clicks(view)
                .throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle());
    }

    @Override
    public void showDiamondShort() {
        // Called by the presenter when the local balance can't cover the gift. It shows a toast
        // and then opens the recharge page directly.
        showToast("余额不足，充值后可继续送礼哦");
        openFastRechargePage();
    }

    private void showToast(String toastStr) {
        // The toast sits at the bottom center, raised 88 dp.
        ToastUtils.toastNormal(toastStr, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0, ScreenUtils.dp2Px(88));
    }

    @Override
    public void giftGiftFailed(int errCode) {
        Logger.i(TAG + "::giftGiftFailed code = " + errCode);
    }

    @Override
    public void showGiftGiftSuccess(@NonNull PcTypes.Gift gift) {
        if (mActivity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(Const.ARG_GIFT, gift);
        // The gift travels back to whoever started GiftActivity, through its onActivityResult.
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }


    @Override
    public void showCoins(long coins) {
        Logger.d(TAG + "::showCoins coins = " + coins);
        vDiamondCount.setText(getString(R.string.diamond_count, CoinUtil.numberConvertToIntStr(coins)));
    }

    @Override
    public void getCoinsFailed(int code) {
        Logger.i(TAG + "::getCoinsFailed code = " + code);
    }

    @Override
    protected GiftFragmentPresenter initPresenter() {
        return new GiftFragmentPresenter();
    }

    @Override
    protected GiftFragmentContract.IView createView() {
        return this;
    }

    @Override
    protected void loadData() {
        // The two requests are independent, and each reports back through its own callback.
        presenter.getCoins();
        presenter.getGiftListConfig();
    }

    @Override
    public void selected(int adapterPosition) {
        mSelectedIndex = adapterPosition;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG + "::onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        if (requestCode == RECHARGE_REQUEST_CODE) {

            RechargeResultEntity rechargeResultEntity;
            // A missing "coins" extra reads as 0, and success means the result code was RESULT_OK.
            if(data != null) {
                rechargeResultEntity  = new RechargeResultEntity(PcTypes.CoinsType.Diamond, data.getLongExtra("coins", 0), resultCode == Activity.RESULT_OK);
            } else {
                rechargeResultEntity  = new RechargeResultEntity(PcTypes.CoinsType.Diamond, 0, resultCode == Activity.RESULT_OK);
            }

            // Sent on every return from recharge, whether it succeeded or not.
            PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.closeRechargePage,
                    rechargeResultEntity));
            if (resultCode == Activity.RESULT_OK) {
                showToast("充值成功");
                if (presenter != null) {
                    // Refetching resets the presenter's local balance, which otherwise still holds
                    // the pre-recharge amount.
                    presenter.getCoins();
                }
            }
        }
    }

}
