/*
 * Shows the current union's members and lets the user add a member, open a joined member's bill,
 * or revoke a pending invitation. initContentView creates the list and its adapter, and
 * initViewListener then wires the add button, row clicks and revoke taps. Members are requested
 * from MemberPresenter on every resume. Results come back through the IMemberView callbacks: a
 * loaded list replaces the adapter data, a successful revoke removes the matching row, and
 * failures show a dialog or a toast.
 */
package com.zentano.sutang.union.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.R;
import com.zentano.sutang.union.addmember.UnionAddMemberActivity;
import com.zentano.sutang.union.userbill.UserBillActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 工会成员页
 */

public class MemberActivity extends BasePresenterActivity<MemberPresenter, MemberContract.IMemberView> implements MemberContract.IMemberView {
    private TextView vAddMember;                        // 添加成员
    private RecyclerView vMemberList;                   // 列表
    private MemberAdapter mAdapter;

    /**
     * Starts the screen with no extras; which union is listed is decided later by the presenter
     * from UnionManager.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MemberActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected MemberPresenter initPresenter() {
        return new MemberPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than once means the list is fetched on first display and
        // again after returning from the add-member or bill screens, so a newly added member
        // appears without a manual refresh.
        if (null != presenter){
            presenter.getMembers();
        }
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerCenter.setText(R.string.member_manage);
        vAddMember = findViewById(R.id.vAddMember);
        vMemberList = findViewById(R.id.vMemberList);

        // The adapter starts with no rows; they appear only once onGetMembersSuccess hands it a
        // list.
        vMemberList.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new MemberAdapter(null);
        vMemberList.setAdapter(mAdapter);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // throttleFirst lets through only the first tap in each 500 ms window, so a quick double
        // tap opens the add-member screen once; bindLifecycle ends the subscription with the
        // activity.
        RxView.clicks(vAddMember).throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this){
                    @Override
                    public void onNext(Object o) {
                        UnionAddMemberActivity.start(MemberActivity.this);
                    }
                });

        // Uses mAdapter created in initContentView, so this must run after it or the listener
        // cannot be set.
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<UnionMemberEntity>() {
            @Override
            public void onItemClick(View view, int position, UnionMemberEntity item) {
                // 仅已加入的成员可查看账单
                if (item.state != 1){
                    return;
                }
                UserBillActivity.start(mContext, item.userEntity);
            }
        });

        mAdapter.setCallback(new MemberAdapter.Callback() {
            @Override
            public void onRevokeClick(UserEntity userEntity, int pos) {
                if (null != presenter){
                    // The user's id is what the presenter calls unionId and echoes back on
                    // success; removeItem compares it with user ids. For example, revoking user 42
                    // calls revoke(42), and onRevokeSuccess(42) then drops the first row whose
                    // user id is 42.
                    presenter.revoke(userEntity.userId);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member;
    }

    @Override
    protected MemberContract.IMemberView createView() {
        return this;
    }

    @Override
    public void onGetMembersSuccess(List<UnionMemberEntity> entities) {
        mAdapter.setNewData(entities);
    }

    @Override
    public void onRevokeSuccess(long unionId) {
        // The id is the user id sent with the revoke request, not the union id.
        mAdapter.removeItem(unionId);
    }

    @Override
    public void errorNetwork() {
        // Called for errors the presenter classifies as network failures (error code -1), for both
        // loading and revoking.
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    @Override
    public void onRevokeError(long unionId) {
        ToastUtils.toastError("撤销失败，请稍后再试");
    }

    @Override
    public void onGetMembersError() {
        ToastUtils.toastError("获取成员失败，请稍后再试");
    }
}
