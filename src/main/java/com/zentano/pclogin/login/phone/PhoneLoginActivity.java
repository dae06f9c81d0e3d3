/*
 * Screen for logging in with a phone number, by SMS code or by password, chosen by mState and
 * switched with vSMS. Edits to the phone and password fields run checkPhoneText and the password
 * watcher, which show prompts and enable the button for the current mode. The SMS path works with
 * the shared VCodeCountDownHelper singleton, starting, reusing or cancelling its Type.REGISTER
 * countdown, and then opens SmsCodeActivity. The password path validates input locally, shows a
 * progress dialog and hands off to PhoneLoginPresenter, which answers through onLoginSuccess,
 * onServerError or onPasswordError.
 */
package com.zentano.pclogin.login.phone;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.Type;
import com.zentano.pccommon.utils.VCodeCountDownHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.BaseLoginActivity;
import com.zentano.pclogin.R;
import com.zentano.pclogin.WebActivity;
import com.zentano.pclogin.common.ReportPageBehaviorUtils;
import com.zentano.pclogin.common.widget.PrivacyTextView;
import com.zentano.pclogin.common.widget.span.TouchableSpan;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.smscode.SmsCodeActivity;
import com.zentano.pcuikit.util.EditTextUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.view.PhoneNumberTextWatcher;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.regex.Pattern;

public class PhoneLoginActivity extends BaseLoginActivity<PhoneLoginPresenter, IPhoneLoginContract.IPhoneLoginView>
        implements IPhoneLoginContract.IPhoneLoginView {

    public static final int LOGIN_QQ = 1;
    public static final int LOGIN_WX = 2;
    private static final int STATE_SMS = 0;
    private static final int STATE_PASSWORD = 1;
    /**
     * Inclusive bounds that passowrdLogin enforces before any request is made.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 16;
    /**
     * Digit count, after SPACE is removed, that the phone text must reach before the active button
     * is enabled.
     */
    private static final int PHONE_LENGTH = 11;

    /**
     * Removed from the phone text before every length or pattern check.
     */
    private static final String SPACE = " ";

    /**
     * Login mode. STATE_SMS shows vVerification and sends a code; STATE_PASSWORD shows the
     * password row and vLogin. Only vSMS's click listener changes it, and onLoginBtnClick,
     * checkPhoneText and buttonStatus branch on it.
     */
    private int mState = STATE_SMS;

    /**
     * Request code passed to SmsCodeActivity.start.
     */
    private static final int REQUEST_CODE_SMS = 5;

    private ConstraintLayout vRootLayout;
    private PrivacyTextView vTip;
    private EditText vPhone;
    private EditText vPassword;
    private ImageView vSee;
    /**
     * Shared message line for local password checks, the password error and the inline server
     * error; any edit to the password hides it again.
     */
    private TextView vPasswordPrompt;
    private View vPasswordLine;
    private View vPasswordIcon;

    private TextView vSMS;
    private Button vLogin;
    private Button vVerification;
    private ImageView vPhoneDelete;
    private TextView vPhonePrompt;
    private View vPhoneLine;
    private TextWatcher mPhoneTextWatcher;
    /**
     * Built in initViewListener and attached to the helper's countdown in onResume and smsLogin;
     * it rewrites vVerification's label as the count changes.
     */
    private Observer<Integer> mCountDownObserver;

    public static Intent newIntent(Context context) {
        return new Intent(context, PhoneLoginActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PhoneLoginPresenter initPresenter() {
        return new PhoneLoginPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs vVerification with the shared countdown on return to the screen. While still
        // waiting for a REGISTER code, it either shows the input label or reattaches the observer
        // to the live countdown. Otherwise it cancels any leftover countdown and restores the send
        // label. This path uses mCountDownObserver, so initViewListener must already have built
        // it.
        if (VCodeCountDownHelper.getInstance().isWaitingVCode(Type.REGISTER)) {
            if (VCodeCountDownHelper.getInstance().getCountDown() == null) {
                vVerification.setText(getString(R.string.input_sms));
            } else {
                VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
            }
        } else {
            if (VCodeCountDownHelper.getInstance().getCountDown() != null) {
                VCodeCountDownHelper.getInstance().getCountDown().cancel();
            }
            vVerification.setText(getString(R.string.send_verification));
        }
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vRootLayout = (ConstraintLayout) findViewById(R.id.vRootLayout);
        vTip = (PrivacyTextView) findViewById(R.id.vTip);
        vPhone = (EditText) findViewById(R.id.vPhone);
        vPhoneDelete = (ImageView) findViewById(R.id.vPhoneDelete);
        vPhonePrompt = (TextView) findViewById(R.id.vPhonePrompt);
        vPhoneLine = findViewById(R.id.vPhoneLine);
        vPassword = (EditText) findViewById(R.id.vPassword);
        vSee = (ImageView) findViewById(R.id.vSee);
        vPasswordPrompt = (TextView) findViewById(R.id.vPasswordPrompt);
        vPasswordLine = findViewById(R.id.vPasswordLine);
        vPasswordIcon = findViewById(R.id.vPasswordIcon);

        vSMS = (TextView) findViewById(R.id.vSMS);
        vLogin = (Button) findViewById(R.id.vLogin);
        vVerification = (Button) findViewById(R.id.vVerification);
        EditTextUtils.setEditTextInputSpace(vPhone);
        EditTextUtils.setEditTextInputSpace(vPassword);


        // Focus and keyboard are requested 200 ms later through a post on vPhone, so they run
        // after the current setup work on the UI thread.
        vPhone.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInputFromWindow(vPhone);
            }
        }, 200);

    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        apendString();
        vPhoneDelete.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Clearing the text fires the phone watcher, so checkPhoneText then hides the
                // delete icon and disables the active button.
                vPhone.setText("");
            }
        });
        vVerification.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                ReportPageBehaviorUtils.reportPageBehavior("点击发送验证码按钮");
                onLoginBtnClick();

            }
        });
        // Each edit reruns checkPhoneText, which counts digits only after removing SPACE from the
        // shown text.
        mPhoneTextWatcher = new PhoneNumberTextWatcher(vPhone) {
            @Override
            public void afterTextChanged(Editable editable) {
                checkPhoneText();
            }
        };
        vPhone.addTextChangedListener(mPhoneTextWatcher);
        vPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action reaches onLoginBtnClick without a button click, so
                // that method checks the active button's enabled state itself. Returning true
                // consumes every action id, not only send.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onLoginBtnClick();
                }

                return true;
            }
        });

        vSee.setOnClickListener(
                new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Selected means the password is currently shown. The input type is chosen
                        // from the state before the toggle: selected switches to hidden,
                        // unselected switches to visible.
                        boolean isSelected = vSee.isSelected();
                        vSee.setSelected(!isSelected);
                        // The cursor range is saved because changing the input type can move the
                        // cursor. It is restored after setInputType, and a failure there is only
                        // logged.
                        int selectionStart = vPassword.getSelectionStart();
                        int selectionEnd = vPassword.getSelectionEnd();

                        if (isSelected) {
                            vPassword.setInputType(
                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else {
                            vPassword.setInputType(
                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }
                        try {
                            vPassword.setSelection(selectionStart, selectionEnd);
                        } catch (Exception e) {
                            Logger.e(TAG, "password click exception " + e.toString());
                        }
                    }
                });
        vSMS.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                showSoftInputFromWindow(vPhone);

                // Switches mode and swaps the visible rows and buttons. It then reruns
                // checkPhoneText so the newly shown button gets the right enabled state for the
                // current input.
                if (mState == STATE_SMS) {
                    showPasswordLayout(true);
                    mState = STATE_PASSWORD;
                } else if (mState == STATE_PASSWORD) {
                    showPasswordLayout(false);
                    mState = STATE_SMS;
                }
                checkPhoneText();

            }
        });
        vLogin.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onLoginBtnClick();
            }
        });
        vPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Submits only when vLogin is enabled, and hides the keyboard either way.
                    if (vLogin.isEnabled()) {
                        passowrdLogin();
                    }
                    showKeyboard(false);
                }
                return true;
            }
        });

        vPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The underline colour follows focus: text_default while focused and
                // text_hint_default otherwise. The phone field below does the same.
                if (b) {
                    vPasswordLine.setBackgroundResource(R.color.text_default);
                } else {
                    vPasswordLine.setBackgroundResource(R.color.text_hint_default);
                }
            }
        });
        vPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    vPhoneLine.setBackgroundResource(R.color.text_default);
                } else {
                    vPhoneLine.setBackgroundResource(R.color.text_hint_default);
                }
            }
        });
        vPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //当密码输入字符串变化时，隐藏错误提示，只有在提示后再输入才会gone，在编辑框选中也会调用这个，但是还gone
                vPasswordPrompt.setText("");
                vPasswordPrompt.setVisibility(View.GONE);

                // An empty password always disables vLogin. A non-empty one enables it only when
                // the phone has exactly PHONE_LENGTH digits once spaces are removed; otherwise the
                // enabled state is left as it was. For example, typing a password while the phone
                // has 10 digits changes nothing.
                if (vPassword.getText().length() == 0) {
                    vLogin.setEnabled(false);
                } else if (vPhone.getText().toString().replaceAll(SPACE, "").length() == PHONE_LENGTH) {
                    vLogin.setEnabled(true);
                }


            }
        });

        mCountDownObserver = new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                // A null value is ignored. A positive count, such as 42, fills
                // register_format_add_sms_code. At zero or below, the label becomes input_sms if
                // the helper still waits for a REGISTER code, and send_verification otherwise.
                if (integer == null) {
                    return;
                }
                if (integer > 0) {
                    vVerification.setText(
                            getString(R.string.register_format_add_sms_code, integer));
                } else {
                    if (VCodeCountDownHelper.getInstance()
                            .isWaitingVCode(Type.REGISTER)) {
                        vVerification.setText(getString(R.string.input_sms));
                    } else {
                        vVerification.setText(R.string.send_verification);
                    }
                }
            }
        };
    }

    private void apendString() {


        // Clicking the span opens the agreement and privacy page through onPrivacyClick;
        // updateDrawState only defers to the superclass.
        TouchableSpan o = new TouchableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {

                super.updateDrawState(ds);
            }

            @Override
            public void onSpanClick(@NonNull View view) {
                onPrivacyClick("https://www.app.example/user-agreement-privacy-policy.html");
            }
        };
        vTip.setClickableSpan(o);

    }

    private void onPrivacyClick(String url) {
        // First tries any app that can view the address. If starting that intent throws, it falls
        // back to the in-app WebActivity with the address in the "url" extra, and a second failure
        // is only logged.
        Uri uri = Uri.parse(url);
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", url);

                startActivity(intent);
            } catch (Exception e1) {
                Logger.e(TAG + " onPrivacyClick exception = " + e1.toString());
            }
        }
    }

    /**
     * 短信登录、密码登录点击登录按钮
     */
    private void onLoginBtnClick() {
        // Shared entry for both buttons and the phone field's send action. Returns early unless
        // the active mode's button is enabled, which matters for the keyboard path. Otherwise it
        // hides the keyboard and runs smsLogin or passowrdLogin.
        if (mState == STATE_SMS) {
            if (!vVerification.isEnabled()) {
                return;
            }
            showKeyboard(false);
            smsLogin();
        } else if (mState == STATE_PASSWORD) {
            if (!vLogin.isEnabled()) {
                return;
            }
            showKeyboard(false);
            passowrdLogin();
        }
    }

    private void showPasswordLayout(boolean needShow) {
        // True enters password mode: the password row appears, vSMS offers a switch back to SMS,
        // and vLogin replaces vVerification. The ConstraintSet is cloned from the current layout,
        // so other constraints are kept, and it re-anchors vSMS's top and bottom to the visible
        // button so the two stay level.
        int visibility = needShow ? View.VISIBLE : View.GONE;
        setMultiVisibility(visibility, vPassword, vSee, vPasswordLine, vPasswordPrompt, vPasswordIcon);

        if (needShow) {
            vSMS.setText(R.string.login_sms);
            vLogin.setVisibility(View.VISIBLE);
            vVerification.setVisibility(View.GONE);
            ConstraintSet set = new ConstraintSet();
            set.clone(vRootLayout);
            set.connect(R.id.vSMS, ConstraintSet.BOTTOM, R.id.vLogin, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.vSMS, ConstraintSet.TOP, R.id.vLogin, ConstraintSet.TOP, 0);
            set.applyTo(vRootLayout);
        } else {
            vSMS.setText(R.string.login_password);
            vLogin.setVisibility(View.GONE);
            vVerification.setVisibility(View.VISIBLE);
            ConstraintSet set = new ConstraintSet();
            set.clone(vRootLayout);
            set.connect(R.id.vSMS, ConstraintSet.BOTTOM, R.id.vVerification, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.vSMS, ConstraintSet.TOP, R.id.vVerification, ConstraintSet.TOP, 0);
            set.applyTo(vRootLayout);
        }
    }

    private void checkPhoneText() {
        // For example, "123 4567 8901" becomes the 11 characters "12345678901".
        String strPhone = vPhone.getText().toString().replaceAll(SPACE, "");
        /*
         * 处理状态1：输入框没有数字
         *    隐藏按钮、iamge
         */
        if (strPhone.length() == 0) {
            // With no digits, the prompt and delete icon are hidden and the active button is
            // disabled.
            vPhonePrompt.setVisibility(View.GONE);
            imageStatus(View.GONE);
            buttonStatus(false);
            return;
        }
        imageStatus(View.VISIBLE);
        /*
         * 处理状态2：输入框有数字， 但是不是以1开头
         */

        if (!TextUtils.equals("1", String.valueOf(strPhone.toCharArray()[0]))) {
            vPhonePrompt.setVisibility(View.VISIBLE);
        } else {
            vPhonePrompt.setVisibility(View.GONE);
        }
        /*
         * 处理状态3：输入框数字掺杂有--》不是11位
         */
        if (strPhone.length() != PHONE_LENGTH) {
            buttonStatus(false);
            return;
        }

        // In SMS mode the button is enabled at once. In password mode it is enabled only if a
        // password has also been typed.
        if (mState == STATE_SMS) {
            buttonStatus(true);
            /*
             * 处理状态5（短信登陆）： 如果是当前phone,直接返回，保持原有的倒计时
             */
            if (strPhone.equals(VCodeCountDownHelper.getInstance().getCurrentPhoneNumber(Type.REGISTER))) {
                return;
            }
            // For a different number, a missing countdown object makes the helper finish. An
            // existing one is cancelled and the label goes back to send_verification, so the next
            // send starts fresh for the new number.
            if (VCodeCountDownHelper.getInstance().getCountDown() == null) {
                VCodeCountDownHelper.getInstance().finish();
            } else {
                VCodeCountDownHelper.getInstance().getCountDown().cancel();
                vVerification.setText(getString(R.string.send_verification));
            }
        } else if (mState == STATE_PASSWORD) {
            /*
             * 处理状态6（密码登陆）： 不管当前phone有数据， 直接判断是否填写密码
             */
            buttonStatus(vPassword.getText().length() != 0);
        }
    }

    private void imageStatus(int imageStatus) {
        // Visibility is written only when it differs from the current value.
        if (vPhoneDelete.getVisibility() != imageStatus) {
            vPhoneDelete.setVisibility(imageStatus);
        }
    }

    private void setMultiVisibility(int visibility, View... views) {
        // Null or empty varargs do nothing.
        if (views == null || views.length <= 0) {
            return;
        }
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * 对于短信登录与密码登录， 使用button不同
     */
    private void buttonStatus(boolean enable) {
        // Applies the state to the current mode's button only; the other mode's button is left
        // untouched.
        if (mState == STATE_SMS) {
            buttonStatus(vVerification, enable);
        } else if (mState == STATE_PASSWORD) {
            buttonStatus(vLogin, enable);
        }
    }

    private void buttonStatus(View view, boolean enable) {
        // The enabled state is written only when it differs from the current value.
        if (view.isEnabled() != enable) {
            view.setEnabled(enable);
        }

    }

    public void showSoftInputFromWindow(EditText editText) {
        // The field is made focusable and focused before InputMethodManager is asked to show the
        // keyboard for it.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * 短信登录
     */
    private void smsLogin() {
        String phone = vPhone.getText().toString().replaceAll(SPACE, "");
        // A number that does not match login_phone_regexp shows the phone prompt and returns
        // before any countdown changes.
        boolean matches = Pattern.matches(getString(R.string.login_phone_regexp), phone);
        if (!matches) {
            vPhonePrompt.setVisibility(View.VISIBLE);
            return;
        }
        // Both flags go to SmsCodeActivity.start. They are true whenever a countdown is started
        // here, and false only when the helper is already waiting for a REGISTER code for this
        // same number.
        boolean isStartCountDown = false;
        boolean isClearSms = true;

        // With an existing countdown object: if it is not waiting, a new countdown starts. If it
        // waits for another number, the old one is cancelled before a new one is started and
        // observed. If it waits for this number, it is reused.
        if (VCodeCountDownHelper.getInstance().getCountDown() != null) {
            if (!VCodeCountDownHelper.getInstance().isWaitingVCode(Type.REGISTER)) {
                VCodeCountDownHelper.getInstance().startCountDown(phone, Type.REGISTER, true);
                VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
                isStartCountDown = true;
                isClearSms = true;

            } else {
                String currentPhoneNumber = VCodeCountDownHelper.getInstance().getCurrentPhoneNumber(Type.REGISTER);
                if (!phone.equals(currentPhoneNumber)) {
                    VCodeCountDownHelper.getInstance().getCountDown().cancel();
                    VCodeCountDownHelper.getInstance().startCountDown(phone, Type.REGISTER, true);
                    VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
                    vVerification.setText(getString(R.string.send_verification));
                    isStartCountDown = true;
                    isClearSms = true;
                } else {
                    isStartCountDown = false;
                    isClearSms = false;
                }
            }

        } else {
            // Without a countdown object the same choices apply, minus the cancel and the label
            // reset.
            if (!VCodeCountDownHelper.getInstance().isWaitingVCode(Type.REGISTER)) {
                VCodeCountDownHelper.getInstance().startCountDown(phone, Type.REGISTER, true);
                VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
                isStartCountDown = true;
                isClearSms = true;
            } else {
                String currentPhoneNumber = VCodeCountDownHelper.getInstance().getCurrentPhoneNumber(Type.REGISTER);
                if (!phone.equals(currentPhoneNumber)) {
                    VCodeCountDownHelper.getInstance().startCountDown(phone, Type.REGISTER, true);
                    VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
                    isStartCountDown = true;
                    isClearSms = true;
                } else {
                    isStartCountDown = false;
                    isClearSms = false;
                }
            }
        }


        // Passes the phone text as shown in the field, spaces included, not the stripped digits.
        SmsCodeActivity.start(this, REQUEST_CODE_SMS, vPhone.getText().toString(), isClearSms, isStartCountDown);
    }


    /**
     * 密码登录
     */
    private void passowrdLogin() {
        // Checks run in order and stop at the first failure: phone pattern, then empty password,
        // then length outside 6 to 16 inclusive. For example, a 5-character password shows
        // login_password_prompt.
        String phone = vPhone.getText().toString().replaceAll(SPACE, "");
        String password = vPassword.getText().toString();
        if (!Pattern.matches(getString(R.string.login_phone_regexp), phone)) {
            vPhonePrompt.setVisibility(View.VISIBLE);
            return;
        } else {
            vPhonePrompt.setVisibility(View.GONE);
        }

        if (password.length() == 0) {
            vPasswordPrompt.setText("请输入密码");
            vPasswordPrompt.setVisibility(View.VISIBLE);
            return;
        }
        if (password.length() < PASSWORD_MIN_LENGTH || password.length() > PASSWORD_MAX_LENGTH) {
            vPasswordPrompt.setText(getString(R.string.login_password_prompt));
            vPasswordPrompt.setVisibility(View.VISIBLE);
            return;
        }

        // The progress dialog appears before the presenter call; the outcome comes back through
        // one of the three view callbacks below.
        DialogMaker.showProgressDialog(mContext, "");

        if (presenter != null) {
            presenter.pwdLogin(phone, password);
        }
    }

    @Override
    public void onLoginSuccess(UserEntity entity) {
        // Clears any password prompt and opens LoginActivity with FROM_LOGIN; the entity is not
        // used here.
        vPasswordPrompt.setText("");
        vPasswordPrompt.setVisibility(View.GONE);
        LoginActivity.start(mContext, LoginActivity.FROM_LOGIN);
    }

    @Override
    public void onServerError() {
        // With a network connection the failure is shown inline under the password field. Without
        // one, a CommonDialog with the no-network picture is shown instead.
        if (ApiUtil.isNetworkConnected()) {
            vPasswordPrompt.setText(getString(R.string.login_error_server));
            vPasswordPrompt.setVisibility(View.VISIBLE);
        } else {
            new CommonDialog().setContentTop(
                    getResources().getDrawable(R.drawable.tips_no_net_work))
                    .setContentTopPadding(ScreenUtils.dp2Px(112))
                    .setContent(getString(R.string.operation_failed))
                    .setOk(getString(R.string.got_it))
                    .show(getSupportFragmentManager(), "operationFailed");
        }
    }

    @Override
    public void onPasswordError() {
        // Shown for the error codes that the presenter maps to a wrong password.
        vPasswordPrompt.setText(getString(R.string.login_password_prompt));
        vPasswordPrompt.setVisibility(View.VISIBLE);
    }

    @Override
    protected IPhoneLoginContract.IPhoneLoginView createView() {
        // The activity itself is the view that the presenter reports to.
        return this;
    }
}
