/*
 * Shows the seller's services, each with selectable prices, and saves a changed price. The
 * presenter loads the service list and the call duration. The list goes into the adapter and is
 * also copied into mInitService as a snapshot of the loaded prices. Each price selection in the
 * adapter triggers checkFinishEnable, which enables Finish when a row's price differs from its
 * snapshot, and Finish sends the first row to the presenter. initViewListener uses mAdapter and
 * vFinish, so it depends on initContentView having run before it.
 */
package com.zentano.sutang.skillmanage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.PriceEntity;
import com.zentano.pcyinboentity.entity.ServiceEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.sutang.R;

import java.util.ArrayList;
import java.util.List;

public class SkillManageActivity
    extends BasePresenterActivity<SkillManagePresenter,SkillManageContract.ISkillView>
    implements SkillManageContract.ISkillView {

    private TextView vFinish;
    private RecyclerView vSkillList;
    private SkillManageAdapter mAdapter;
    /**
     * Snapshot of prices as loaded, filled by initSelectedService; entries are only added, never
     * removed, so each successful list load appends another set.
     */
    private List<UserServiceEntity> mInitService = new ArrayList<>();

    public static void start(Context context) {
        Intent intent = new Intent(context, SkillManageActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SkillManageContract.ISkillView createView() {
        return this;
    }

    @Override
    protected SkillManagePresenter initPresenter() {
        return new SkillManagePresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_skill_manage;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerCenter.setText(R.string.me_skill_manager);
        vFinish = findViewById(R.id.vFinish);
        vSkillList = findViewById(R.id.vSkillList);
        vSkillList.setLayoutManager(new LinearLayoutManager(mContext));
        // Starts with no rows; data arrives through onGetSkillListSuccess.
        mAdapter = new SkillManageAdapter(null);
        vSkillList.setAdapter(mAdapter);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Only the first row is saved, whatever row changed; with no presenter or an empty list
        // the click does nothing.
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (presenter == null) {
                    return;
                }
                List<UserServiceEntity> list = mAdapter.getDatas();
                if (list == null || list.size() <= 0) {
                    return;
                }
                presenter.saveSelected(list.get(0));
            }
        });
        // Every price selection rechecks whether Finish should be enabled.
        mAdapter.setOnPriceChangedListener(new OnPriceChangedListener() {
            @Override
            public void onPriceChanged(int serviceId, PriceEntity priceEntity) {
                checkFinishEnable();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // init starts both the service list and call duration requests.
        if (presenter != null) {
            presenter.init();
        }
    }

    /**
     * Enables Finish when any snapshot price differs from the current price of the row with the
     * same service id. Example: one service loaded at 100, still 100 gives disabled, changed
     * to 120 gives enabled. Every non-null row must have a non-null price.
     */
    private void checkFinishEnable() {
        List<UserServiceEntity> list = mAdapter.getDatas();
        boolean enable = false;
        if (mInitService != null && list != null) {
            for (int i=0; i<mInitService.size(); i++) {
                if (enable) {
                    break;
                }
                UserServiceEntity service = mInitService.get(i);
                if (service == null || service.price == null) {
                    continue;
                }
                for (int j=0; j<list.size(); j++) {
                    UserServiceEntity row = list.get(j);
                    if (row != null && row.service != null
                            && row.service.serviceId == service.service.serviceId
                            && service.price.price != row.price.price) {
                        enable = true;
                        break;
                    }
                }
            }
            // Only reached when both lists exist; otherwise the button keeps its current state.
            vFinish.setEnabled(enable);
        }
    }

    @Override
    public void onGetSkillListSuccess(List<UserServiceEntity> list) {
        // A null or empty result leaves both the adapter and the snapshot untouched.
        if (list == null || list.size() == 0) {
            return;
        }
        mAdapter.setNewData(list);
        // The snapshot is built from new objects because the adapter reassigns item.price on the
        // row objects it now holds.
        initSelectedService(list);
    }


    @Override
    public void onSaveSkillSuccess() {
        ToastUtils.toastError(R.string.modify_success);
        exitActivity();
    }

    @Override
    public void onServerError() {
        ToastUtils.toastError("获取失败，请稍后再试");
    }

    @Override
    public void errorNetwork() {
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    @Override
    public void onGetSellerRtcDurationSuccess(int duration) {
        Logger.i(TAG + "::onGetSellerRtcDurationSuccess duration = " + duration);
        if (mAdapter != null) {
            // setTotalDuration redraws every row so the nested price grids and the minutes label
            // pick up the value.
            mAdapter.setTotalDuration(duration);
        }
    }

    /**
     * Copies service id, state, price, unit and condition into fresh entities. A row with no
     * service or price still gets a service and a PriceEntity with default fields, so
     * checkFinishEnable never skips it for a null price. Each element must be non-null.
     */
    private void initSelectedService(@NonNull List<UserServiceEntity> services) {
        for (int i=0; i<services.size(); i++) {
            UserServiceEntity initService = services.get(i);
            UserServiceEntity service = new UserServiceEntity();
            ServiceEntity serviceData = new ServiceEntity();
            if (initService.service != null) {
                serviceData.serviceId = initService.service.serviceId;
            }
            service.service = serviceData;
            service.state = initService.state;
            PriceEntity priceData = new PriceEntity();
            if (initService.price != null) {
                priceData.price = initService.price.price;
                priceData.unit = initService.price.unit;
                priceData.condition = initService.price.condition;
            }
            service.price = priceData;
            mInitService.add(service);
        }
    }
}
