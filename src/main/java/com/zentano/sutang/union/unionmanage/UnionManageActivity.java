/*
 * Union management screen that shows the union's name and opens the bill-detail and
 * member-management screens. The name is requested once from the presenter in initData, which
 * reads the cached union from UnionManager without a network call. Because there is no reload on
 * resume, the name stays as first shown while the activity lives. Both entry taps are throttled so
 * a double tap opens only one screen.
 */
package com.zentano.sutang.union.unionmanage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcyinboentity.entity.UnionEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.R;
import com.zentano.sutang.union.bill.BillActivity;
import com.zentano.sutang.union.member.MemberActivity;

import java.util.concurrent.TimeUnit;

/**
 * 工会管理页
 */

public class UnionManageActivity extends BasePresenterActivity<UnionManagePresenter, UnionManageContract.IUnionManageView> implements UnionManageContract.IUnionManageView {
    private TextView vUnionValue;               // 工会名称
    private TextView vBillDetail;               // 明细
    private TextView vMemberManage;             // 成员管理

    /**
     * Starts the screen with no extras; its content comes entirely from UnionManager through the
     * presenter.
     */
    public  static void start(Context context){
        Intent intent = new Intent(context, UnionManageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected UnionManagePresenter initPresenter() {
        return new UnionManagePresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerCenter.setText(R.string.union_manage);
        vUnionValue = findViewById(R.id.vUnionValue);
        vBillDetail = findViewById(R.id.vBillDetail);
        vMemberManage = findViewById(R.id.vMemberManage);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Only the first tap in each 500 ms window opens the bill screen, and the subscription
        // ends with the activity through bindLifecycle.
        RxView.clicks(vBillDetail).throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this){
                    @Override
                    public void onNext(Object o) {
                        BillActivity.start(mContext);
                    }
                });

        // Same 500 ms throttle as the bill entry, here opening the member list.
        RxView.clicks(vMemberManage).throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this){
                    @Override
                    public void onNext(Object o) {
                        MemberActivity.start(mContext);
                    }
                });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The presenter answers synchronously, so vUnionValue must already be found by
        // initContentView when this runs.
        if (null != presenter){
            presenter.getUnionData();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_union_manage;
    }

    @Override
    protected UnionManageContract.IUnionManageView createView() {
        return this;
    }


    @Override
    public void onGetUnionData(UnionEntity entity) {
        // Without a union entity the name view keeps whatever text the layout gives it.
        if (entity == null){
            return;
        }

        vUnionValue.setText(entity.unionName);
    }
}
