/*
 * Screen with a phone-number field and a login button that hands the entered text to
 * FastLoginPresenter, which reports back through onFastLoginSuccess or onServerError. The views
 * are looked up in initContentView and read by the listener set in initViewListener, so these must
 * run in that order. Success opens LoginActivity with FROM_LOGIN, failure shows an error toast,
 * and onDestroy calls showKeyboard(false) before the base teardown.
 */
package com.zentano.pclogin.fastlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pclogin.R;
import com.zentano.pclogin.fastlogin.FastLoginContract.IFastLoginView;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.UserEntity;

public class FastLoginActivity extends BasePresenterActivity<FastLoginPresenter, IFastLoginView>
        implements IFastLoginView {
    private EditText vEtPhone;
    private TextView vLogin;

    public static void start(Context context) {
        Intent intent = new Intent(context, FastLoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fast_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected FastLoginPresenter initPresenter() {
        return new FastLoginPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vEtPhone = findViewById(R.id.vEtPhone);
        vLogin = findViewById(R.id.vLogin);
        // Focusing the field at creation puts the cursor there for entry.
        vEtPhone.requestFocus();
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vLogin.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only an empty field is rejected; the number goes on without any format check.
                if (TextUtils.isEmpty(vEtPhone.getText())) {
                    ToastUtils.toastError("请输入号码");
                    return;
                }
                // If the presenter is not set, the tap does nothing.
                if (presenter != null) {
                    presenter.fastLogin(vEtPhone.getText().toString());
                }
            }
        });
    }

    @Override
    public void onFastLoginSuccess(UserEntity entity) {
        LoginActivity.start(mContext, LoginActivity.FROM_LOGIN);
    }

    @Override
    public void onServerError() {
        // Runs after BaseObserver's own error handling, as the presenter's onError calls super
        // first.
        ToastUtils.toastError("登录失败");
    }

    @Override
    protected void onDestroy() {
        showKeyboard(false);
        super.onDestroy();
    }

    @Override
    protected IFastLoginView createView() {
        return this;
    }
}
