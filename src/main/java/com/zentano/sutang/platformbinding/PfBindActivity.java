/*
 * Lets the signed-in user link or unlink QQ and WeChat accounts. Every SDK call and server request
 * goes through the presenter, which reports back through the IPfBindView callbacks implemented
 * here. Two flags record which platforms are currently bound; they decide what a tap on each row
 * does and enforce that the last bound platform cannot be unlinked. WeChat authorization comes
 * back as a new intent carrying an auth code, which is handled in onNewIntent, while QQ's result
 * arrives through onActivityResult and is passed on to the presenter.
 */
package com.zentano.sutang.platformbinding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.sutang.R;
import com.zentano.sutang.util.Constants;

import java.util.List;

public class PfBindActivity extends BasePresenterActivity<PfBindPresenter, PfBindContract.IPfBindView> implements PfBindContract.IPfBindView{
    private TextView  vBindingQQ, vBindingWX, vBindingQQValue, vBindingWXValue;
    /**
     * True once the binding list or a bind callback reports QQ as linked; the QQ row's click
     * handler reads it to choose between unlinking and starting authorization.
     */
    private boolean isBindingQQ = false;
    private boolean isBindingWX = false;

    private static final String INTENT_WX_AUTH_CODE = "INTENT_WX_AUTH_CODE";

    public static final String WX_STATE = "binding_wx";

    public static void start(Context context) {
        Intent intent = new Intent(context, PfBindActivity.class);
        context.startActivity(intent);
    }

    /**
     * Brings this screen up again with a WeChat auth code, which onNewIntent passes to the
     * presenter to finish binding.
     */
    public static void start(Context context, String authCode) {
        Intent intent = new Intent(context, PfBindActivity.class);
        intent.putExtra(INTENT_WX_AUTH_CODE, authCode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with both platform SDKs after super.onCreate has run; each presenter call in
        // this class is skipped if there is no presenter.
        if (presenter != null) {
            presenter.regToQq();
            presenter.regToWx();
        }
    }

    @Override
    protected PfBindPresenter initPresenter() {
        return new PfBindPresenter();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent below returns the one carrying the auth code
        // and not the intent that first launched this screen.
        setIntent(intent);
        String code = getIntent().getStringExtra(INTENT_WX_AUTH_CODE);
        // 被微信拉起返回code
        if (!TextUtils.isEmpty(code) && presenter != null) {
            presenter.bindWx(code);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        //绑定QQ
        vBindingQQ.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Bound QQ with WeChat also bound asks for unbind confirmation; bound QQ alone
                // explains that one platform must stay bound; unbound QQ starts QQ authorization
                // from this activity.
                if (isBindingQQ) {
                    if (isBindingWX) {
                        showReleaseQQDiaolog();
                    } else {
                        showUnbindDiaolog(getString(R.string.unbind_error_bind_one_platform));
                    }

                } else {
                    if(presenter != null) {
                        presenter.qqAuth(PfBindActivity.this);
                    }
                }

            }
        });

        //绑定微信
        vBindingWX.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Same rules as the QQ row, with the platforms swapped: WeChat can be unlinked
                // only while QQ is also bound.
                if (isBindingWX) {
                    if (isBindingQQ) {
                        showReleaseWxDiaolog();
                    } else {
                        showUnbindDiaolog(getString(R.string.unbind_error_bind_one_platform));
                    }

                } else {
                    if(presenter != null) {
                        presenter.wxAuth();
                    }
                }
            }
        });
    }

    //显示解绑微信弹窗
    private void showReleaseWxDiaolog() {
        new CommonDialog()
                .setOk(getString(R.string.unbind))
                .setCancel(getString(R.string.cancel))
                .setContent(getString(R.string.unbind_platform, getString(R.string.platform_wx)))
                .setContentSize(14)
                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlinking starts only from this confirm button; the flag and label
                        // change later in onUnbindSuccess.
                        releasePlatform(Constants.PLATFORM_WX);
                    }
                })
                .show(getSupportFragmentManager(), "ReleaseWx");
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerCenter.setText(R.string.account_binding);
        headerLine.setVisibility(View.VISIBLE);
        vBindingQQ = findViewById(R.id.vBindingQQ);
        vBindingQQValue = findViewById(R.id.vBindingQQValue);
        vBindingWX = findViewById(R.id.vBindingWX);
        vBindingWXValue = findViewById(R.id.vBindingWXValue);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        if(presenter != null) {
            // Requests the current binding list, which the view receives through
            // onGetBindAccounts.
            presenter.initBindingMsg();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (presenter != null) {
            // Passes every activity result to the presenter, which is how the QQ authorization
            // result reaches it.
            presenter.onResult(requestCode, resultCode, data);
        }
    }

    //显示解绑QQ弹窗
    private void showReleaseQQDiaolog() {
        new CommonDialog()
                .setOk(getString(R.string.unbind))
                .setCancel(getString(R.string.cancel))
                .setContent(getString(R.string.unbind_platform, getString(R.string.platform_qq)))
                .setContentSize(14)
                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        releasePlatform(Constants.PLATFORM_QQ);
                    }
                })
                .show(getSupportFragmentManager(), "ReleaseQQ");
    }

    //无法解绑的弹窗
    private void showUnbindDiaolog(String content) {
        new CommonDialog()
                .setOk(getString(R.string.got_it))
                .setContent(content)
                .setPositiveButtonClickListener(null)
                .show(getSupportFragmentManager(), "unbind_disable");
    }

    @Override
    public void onBindSuccess(int platform) {
        if (Constants.PLATFORM_WX == platform) {
            isBindingWX = true;
            vBindingWXValue.setText(R.string.no_bindings);
        } else if (Constants.PLATFORM_QQ == platform) {
            isBindingQQ = true;
            vBindingQQValue.setText(R.string.no_bindings);
        }
        ToastUtils.toastNormal(getString(R.string.bind_success));
        if(presenter != null) {
            presenter.initBindingMsg();
        }
    }

    @Override
    public void onBindindError(int platform) {
        ToastUtils.toastError(R.string.bind_error);
    }

    @Override
    public void onUnbindSuccess(int platform) {
        ToastUtils.toastNormal(R.string.unbind_success);
        if (Constants.PLATFORM_WX == platform) {
            isBindingWX = false;
            vBindingWXValue.setText(R.string.no_bindings);
        } else if (Constants.PLATFORM_QQ == platform) {
            isBindingQQ = false;
            vBindingQQValue.setText(R.string.no_bindings);
        }
    }

    @Override
    public void onUnbindindError(int platform) {
        ToastUtils.toastError(getString(R.string.unbind_error));
    }

    /**
     * Any platform value other than WeChat is named as QQ in the message.
     */
    @Override
    public void onPhoneBindedOtherError(int platform) {
        new CommonDialog()
                .setContent(getString(R.string.bind_other_platform_error,
                        getString(platform == Constants.PLATFORM_WX ? R.string.platform_wx : R.string.platform_qq)))
                .show(getSupportFragmentManager(), "error");
    }

    @Override
    public void onBindedOtherUserError(int platform) {
        new CommonDialog()
                .setContent(getString(R.string.other_platform_bound_error,
                        getString(platform == Constants.PLATFORM_WX ? R.string.platform_wx : R.string.platform_qq)))
                .show(getSupportFragmentManager(), "error");
    }

    @Override
    public void showErrorDiaolog(String errorMsg) {
        new CommonDialog().setContent(errorMsg)
                .show(getSupportFragmentManager(), "error");
    }

    @Override
    public void onGetBindAccounts(List<PcProfile.Bind> bindList) {
        if (bindList == null || bindList.size() == 0) {
            return;
        }
        for (PcProfile.Bind bind : bindList) {
            if (Constants.PLATFORM_QQ == bind.getPlatformValue()) {
                isBindingQQ = true;
                vBindingQQValue.setText(bind.getNickname());
            } else if (Constants.PLATFORM_WX == bind.getPlatformValue()) {
                isBindingWX = true;
                vBindingWXValue.setText(bind.getNickname());
            }
        }
    }

    @Override
    public void appNotInstall(int platform) {
        // Platform values other than WeChat and QQ show nothing.
        if (Constants.PLATFORM_WX == platform) {
            ToastUtils.toastError(getString(R.string.app_not_install, getString(R.string.platform_wx)));
        } else if (Constants.PLATFORM_QQ == platform) {
            ToastUtils.toastError(getString(R.string.app_not_install, getString(R.string.platform_qq)));
        }
    }

    @Override
    public void onNetworkError() {
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    private void releasePlatform(int platform) {
        if(presenter != null) {
            presenter.unbindPlatform(platform);
        }
    }

    /**
     * Adds a progress dialog with an empty message on top of the base class's own handling;
     * dismissDialog removes it the same way.
     */
    @Override
    public void showDialog() {
        super.showDialog();
        DialogMaker.showProgressDialog(mContext, "");
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
        DialogMaker.dismissProgressDialog();
    }

    @Override
    protected PfBindContract.IPfBindView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pf_bind;
    }
}
