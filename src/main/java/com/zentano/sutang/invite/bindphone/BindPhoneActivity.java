/*
 * Runs the bind-phone screen, where the user types a phone number, requests an SMS code and
 * submits the 6-digit code for checking. Text watchers on both fields keep mCurrentPhone, mCode
 * and the mValidArray flags current and re-check which buttons are enabled. The send button calls
 * presenter.sendCode, and its success starts the BIND_PHONE countdown in VCodeCountDownHelper.
 * mCountDownObserver drives the button's text and enabled state from that countdown. The countdown
 * state lives in the helper, not here, so onResume re-attaches to it or cancels it. Submitting
 * calls compareVerificationCode; on success the activity returns RESULT_OK, and server error codes
 * are mapped to the error tip.
 */
package com.zentano.sutang.invite.bindphone;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.Type;
import com.zentano.pccommon.utils.VCodeCountDownHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.Utils;
import com.zentano.pcuikit.view.CalViewHeight;
import com.zentano.pcuikit.view.PhoneNumberTextWatcher;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.sutang.R;

/**
 * 绑定手机
 */

public class BindPhoneActivity extends BasePresenterActivity<BindPhonePresenter, BindPhoneContract.IView>
        implements BindPhoneContract.IView {

    /**
     * Slot indexes into mValidArray: slot 0 holds the phone flag and slot 1 holds the SMS code
     * flag.
     */
    private static final int INDEX_PHONE = 0;
    private static final int INDEX_SMS = 1;
    private ImageView vHeadBack;
    private TextView vTip;
    private ViewGroup vPhoneLayout;
    private EditText vPhoneInput;
    private ImageView vClearPhone;
    private ViewGroup vCodeLayout;
    private ImageView vCodeIcon;
    private EditText vCodeInput;
    private TextView vVerification;
    private TextView vCommitErrorTip;
    private TextView vGoToWithdraw;

    /**
     * Phone number with every space removed, kept by the phone watcher and sent to the presenter;
     * it stays null until the phone field is first edited.
     */
    private String mCurrentPhone;
    /**
     * Sets the length of mValidArray, one flag per field that must pass its check before submit is
     * enabled.
     */
    private int mVerifyCount = 2;
    /**
     * Both flags start false, so checkVerifyEnable reports false until each field has passed its
     * check at least once.
     */
    private boolean[] mValidArray = new boolean[mVerifyCount];
    private PhoneNumberTextWatcher mPhoneNumberTextWatcher;
    /**
     * Removed from the phone text before any check or request is made.
     */
    public static final String SPACE = " ";
    /**
     * Raw text of the code field, stored without trimming; null until the code field is first
     * edited.
     */
    private String mCode;
    private Observer<Integer> mCountDownObserver;
    private TextView vPhoneErrorTip;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public static Intent newIntent(@NonNull Context context) {
        return new Intent(context, BindPhoneActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when the base class's
        // onCreate runs.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.convertActivityToTranslucent(this);
        CalViewHeight.assistActivity(this);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected BindPhonePresenter initPresenter() {
        return new BindPhonePresenter();
    }

    @Override
    protected BindPhoneContract.IView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_phone;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        vHeadBack = findViewById(R.id.vHeadBack);
        vTip = findViewById(R.id.vTip);
        vPhoneLayout = findViewById(R.id.vPhoneLayout);
        vPhoneInput = findViewById(R.id.vPhoneInput);
        vClearPhone = findViewById(R.id.vClearPhone);
        vPhoneErrorTip = findViewById(R.id.vPhoneErrorTip);
        vCodeLayout = findViewById(R.id.vCodeLayout);
        vCodeIcon = findViewById(R.id.vCodeIcon);
        vCodeInput = findViewById(R.id.vCodeInput);
        vVerification = findViewById(R.id.vVerification);
        vCommitErrorTip = findViewById(R.id.vCommitErrorTip);
        vGoToWithdraw = findViewById(R.id.vGoToWithdraw);
        // The send button starts disabled; checkSendSms or the countdown observer enables it
        // later.
        vVerification.setEnabled(false);

        // The activity is made translucent, so the back button's top margin is set to the status
        // bar height to keep it below the bar.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vHeadBack.getLayoutParams();
        layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(mContext);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vHeadBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
        vClearPhone.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                vPhoneInput.setText("");
            }
        });

        phoneListener();
        codeListener();

        vVerification.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Disabled at once so repeated taps cannot send several requests; sendCodeFailed
                // or the countdown observer enables it again.
                vVerification.setEnabled(false);
                showSoftInputFromWindow(vCodeInput);

                if (VCodeCountDownHelper.getInstance().isWaitingVCode(Type.BIND_PHONE)) {
                    sendSms(vPhoneInput.getText().toString().replaceAll(SPACE, ""));
                }
                if (presenter != null) {
                    // Sends the spaces-stripped number kept by the phone watcher; the result comes
                    // back through sendCodeSuccess or sendCodeFailed.
                    presenter.sendCode(mCurrentPhone);
                }
            }
        });
        vGoToWithdraw.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (presenter != null) {
                    // Asks the server to check the phone and code pair; the result comes back
                    // through compareVerificationSuccess or compareVerificationFailed.
                    presenter.compareVerificationCode(mCurrentPhone, mCode);
                }
            }
        });

        initCountdownObserver();
    }

    private void phoneListener() {
        mPhoneNumberTextWatcher = new PhoneNumberTextWatcher(vPhoneInput) {
            @Override
            public void afterTextChanged(Editable editable) {
                Logger.d(TAG + "::phoneInput = " + editable.toString());
                // Formatting spaces are stripped before any check, e.g. "138 0013 8000" becomes
                // "13800138000".
                mCurrentPhone = editable.toString().replace(SPACE, "");

                checkSendSms(mCurrentPhone);

                // The tip shows only for non-empty input that does not start with "1"; a partial
                // entry such as "13" shows no tip.
                if (checkPhone(mCurrentPhone)) {
                    vPhoneErrorTip.setVisibility(View.GONE);
                } else {
                    vPhoneErrorTip.setVisibility(View.VISIBLE);
                }

                onVerifyTextChanged(INDEX_PHONE, mCurrentPhone);
            }
        };
        vPhoneInput.addTextChangedListener(mPhoneNumberTextWatcher);
    }

    private void codeListener() {
        vCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mCode = editable.toString();
                // Clearing the code field re-checks whether the send button may be enabled for the
                // current phone number.
                if (TextUtils.isEmpty(mCode)) {
                    checkSendSms(mCurrentPhone);
                }
                onVerifyTextChanged(INDEX_SMS, mCode);
            }
        });
    }

    /**
     * 验证码检查
     */
    private boolean checkSms(String smsCode) {
        // Any 6 characters pass; the code's characters are not checked to be digits.
        return !TextUtils.isEmpty(smsCode) && smsCode.length() == 6;
    }

    /**
     * 检查是否可发送验证码
     */
    private boolean checkSendSms(String phone) {
        // The button is enabled only when no BIND_PHONE countdown is running and the number is
        // complete; e.g. "13800138000" with no countdown enables it, and the same number during a
        // countdown does not.
        boolean enable = !VCodeCountDownHelper.getInstance().isWaitingVCode(Type.BIND_PHONE) && checkPhoneComplete(phone);
        vVerification.setEnabled(enable);
        return enable;
    }

    /**
     * 手机号检查
     */
    private boolean checkPhoneComplete(String phone) {
        // Requires exactly 11 characters starting with "1": "13800138000" passes, while
        // "1380013800" (10 characters) and "23800138000" fail.
        return phone != null && phone.startsWith("1") && phone.length() == 11;
    }

    /**
     * 手机号错误匹配
     */
    private boolean checkPhone(String phone) {
        // Empty input counts as correct so the error tip stays hidden while the field is blank.
        return TextUtils.isEmpty(phone) || phone.startsWith("1");
    }

    private void onVerifyTextChanged(int index, String input) {
        // Any edit to either field hides the previous submit or send error.
        vCommitErrorTip.setVisibility(View.GONE);
        switch (index) {
            case INDEX_PHONE:
                mValidArray[index] = checkPhoneComplete(input);
                break;
            case INDEX_SMS:
                mValidArray[index] = checkSms(input);
                break;
        }
        checkVerifyEnable();
    }

    /**
     * 检查提交按钮
     */
    private void checkVerifyEnable() {
        // ANDs every flag in mValidArray, so submit is enabled only when the phone and the code
        // both passed their last check.
        boolean enable = true;
        for (boolean flag : mValidArray) {
            enable = enable && flag;
        }
        if (enable) {
            vGoToWithdraw.setEnabled(true);
        } else {
            vGoToWithdraw.setEnabled(false);
        }
    }

    private void initCountdownObserver() {
        // A positive value is the remaining count: the button is locked and shows it. Zero or
        // below unlocks the button and shows the get-SMS text. A null value is ignored.
        mCountDownObserver = new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                if (integer == null) {
                    return;
                }
                if (integer > 0) {
                    vVerification.setClickable(false);
                    vVerification.setEnabled(false);
                    vVerification.setText(getString(R.string.verification_again_time, integer));
                } else {
                    vVerification.setClickable(true);
                    vVerification.setEnabled(true);
                    vVerification.setText(getString(R.string.get_sms));
                }
            }
        };
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a BIND_PHONE countdown is pending, the observer is attached again so the button
        // follows it. If the helper has no countdown object, only the text is reset.
        if (VCodeCountDownHelper.getInstance().isWaitingVCode(Type.BIND_PHONE)) {
            if (VCodeCountDownHelper.getInstance().getCountDown() == null) {
                vVerification.setText(getString(R.string.get_sms));
            } else {
                VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
            }
        } else {
            // No countdown is pending for this type, so any leftover countdown object is cancelled
            // and the button shows the initial send text.
            if (VCodeCountDownHelper.getInstance().getCountDown() != null) {
                VCodeCountDownHelper.getInstance().getCountDown().cancel();
            }
            vVerification.setText(getString(R.string.send_verification));
        }
    }

    @Override
    public void sendCodeSuccess(@NonNull String phone) {
        Logger.d(TAG + "::sendCodeSuccess");
        sendSms(phone);
    }

    @Override
    public void sendCodeFailed(int error) {
        Logger.i(TAG + "::sendCodeFailed code = " + error);
        // Re-enabled so the user can try sending again after a failure.
        vVerification.setEnabled(true);
        String errorMsg;
        switch (error) {
            // Code 1002 gets its own limit message; every other code shows the generic send-failed
            // text.
            case 1002:
                errorMsg = getString(R.string.vcode_send_out_limit_2);
                break;
            default:
                errorMsg = getString(R.string.send_failed);
                break;
        }
        onVerifyFailed(errorMsg);
    }

    @Override
    public void compareVerificationSuccess() {
        Logger.d(TAG + "::compareVerificationSuccess");
        showKeyboard(false);
        vGoToWithdraw.setClickable(true);
        // Ends the helper's countdown once the code is accepted, before the screen closes.
        VCodeCountDownHelper.getInstance().finish();
        openWithdrawPage();
    }

    /**
     * 打开提现页面
     */
    private void openWithdrawPage() {
        // Tells the activity that started this screen that the phone was bound.
        setResult(Activity.RESULT_OK);
        exitActivity();
    }

    @Override
    public void compareVerificationFailed(int error) {
        Logger.i(TAG + "::compareVerificationFailed code = " + error);
        // Codes 1001, 1002 and 1003 each map to their own message; any other code gets the generic
        // verification error.
        switch (error) {
            case 1001:
                onVerifyFailed(getString(R.string.error_sms_invalid));
                break;
            case 1002:
                onVerifyFailed(getString(R.string.vcode_send_out_limit));
                break;
            case 1003:
                onVerifyFailed(getString(R.string.verification_out_limit));
                break;
            default:
                onVerifyFailed(getString(R.string.verification_error));
                break;
        }
        DialogMaker.dismissProgressDialog();
    }

    private void onVerifyFailed(String errorTip) {
        DialogMaker.dismissProgressDialog();
        // An empty message leaves the tip as it was.
        if (!TextUtils.isEmpty(errorTip)) {
            vCommitErrorTip.setText(errorTip);
            vCommitErrorTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 通过Activity获取焦点获取输入法输入
     */
    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests the keyboard with no extra options, after focus was forced onto the
        // field above.
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * 倒计时发送验证码
     * <p>
     * 启动倒计时
     */
    private void sendSms(String phone) {
        // In both branches a new countdown starts only when none is pending for BIND_PHONE, and
        // the observer is then attached so the button text follows it.
        if (VCodeCountDownHelper.getInstance().getCountDown() != null) {
            if (!VCodeCountDownHelper.getInstance().isWaitingVCode(Type.BIND_PHONE)) {
                // 直接获取，启动倒计时
                VCodeCountDownHelper.getInstance().startCountDown(phone, Type.BIND_PHONE);
                VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
            }
        } else {
            if (!VCodeCountDownHelper.getInstance().isWaitingVCode(Type.BIND_PHONE)) {
                // 直接获取，启动倒计时
                VCodeCountDownHelper.getInstance().startCountDown(phone, Type.BIND_PHONE);
                VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
            }
        }
    }
}
