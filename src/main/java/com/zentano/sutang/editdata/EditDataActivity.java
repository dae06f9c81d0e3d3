/*
 * Hosts the personal data editor, showing the seller or the ordinary edit fragment depending on
 * the current user held by PcUserManager. Avatar and age changes arrive through the
 * OnDataChangedListener methods and go to EditDataPresenter; its outcomes come back as toasts, a
 * failure dialog, or an avatar path forwarded to the fragment. Without a current user the screen
 * shows an error toast and exits before any fragment is added.
 */
package com.zentano.sutang.editdata;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.EditDataContract.IEditDataView;

/**
 * 编辑信息
 */

public class EditDataActivity extends BasePresenterActivity<EditDataPresenter, IEditDataView>
        implements IEditDataView, OnDataChangedListener {
    private FragmentManager mFragmentManager;
    private OrdinaryEditDataFragment mOrdinaryFragment;
    private SellerEditDataFragment mSellerFragment;

    public static void start(Context context) {
        Intent intent = new Intent(context, EditDataActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected EditDataPresenter initPresenter() {
        return new EditDataPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_data;
    }

    @Override
    protected IEditDataView createView() {
        return this;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerCenter.setText(R.string.edit_personal_data);
        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null) {
            ToastUtils.toastError("暂时无法编辑个人信息");
            exitActivity();
            return;
        }
        // Only one of the two fragments is created per initData run, which onAvatarUpdateSuccess
        // relies on to pick its target.
        if (userEntity.isSeller()) {
            showSellerFragment();
        } else {
            showOrdinaryFragment();
        }
    }

    private void showSellerFragment() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The fragment is created once and reused; replace swaps out whatever sits in vContainer.
        if (mSellerFragment == null) {
            mSellerFragment = SellerEditDataFragment.newInstance();
        }
        transaction.replace(R.id.vContainer, mSellerFragment);
        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // at the cost of it not being restored.
        transaction.commitAllowingStateLoss();
    }

    private void showOrdinaryFragment() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mOrdinaryFragment == null) {
            mOrdinaryFragment = OrdinaryEditDataFragment.newInstance();
        }
        transaction.replace(R.id.vContainer, mOrdinaryFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onAvatarSelected(String path) {
        // Changes are dropped silently while no presenter exists.
        if (presenter != null) {
            presenter.changeAvatar(path);
        }
    }

    @Override
    public void onAgeChanged(int age) {
        if (presenter != null) {
            presenter.changeAge(age);
        }
    }

    @Override
    public void errorNetwork() {
        // Network failures get a dialog, while server failures in onServerError get only a toast.
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    @Override
    public void onServerError() {
        ToastUtils.toastError(R.string.modify_failed);
    }

    @Override
    public void onAvatarUpdateSuccess(String path) {
        ToastUtils.toastSuccess(R.string.modify_success);
        // The seller fragment wins when both exist; path is the uploaded avatar address from the
        // presenter, not the local file.
        if (mSellerFragment != null) {
            mSellerFragment.onAvatarUpdateSuccess(path, 0);
        } else if (mOrdinaryFragment != null) {
            mOrdinaryFragment.onAvatarModifySuccess(path);
        }
    }

    @Override
    public void showDialog() {
        DialogMaker.showProgressDialog(mContext, "",
                30000L, null);
    }


    @Override
    public void dismissDialog() {
        DialogMaker.dismissProgressDialog();
    }
}
