/*
 * Screen where the user types the SMS code sent to a phone number. Intent extras decide whether it
 * checks registration and sends a code on entry. Typing exactly six digits starts verification
 * through the presenter. Outcomes return through the ISmsCodeView callbacks, which show a prompt,
 * dismiss the progress dialog or open another screen. The resend button follows a countdown held
 * by the VCodeCountDownHelper singleton, so a running countdown is picked up again in onResume.
 */
package com.zentano.pclogin.smscode;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.Type;
import com.zentano.pccommon.utils.VCodeCountDownHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.BaseLoginActivity;
import com.zentano.pclogin.R;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.register.gender.GenderActivity;
import com.zentano.pcuikit.util.EditTextUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;

import java.util.regex.Pattern;

public class SmsCodeActivity extends BaseLoginActivity<SmsCodePresenter, ISmsCodeContract.ISmsCodeView> implements ISmsCodeContract.ISmsCodeView {
    /**
     * Extra keys read back in parseIntent; a missing boolean defaults to true.
     */
    public static final String INTENT_PHONE = "INTENT_PHONE";

    public static final String INTENT_SEND_SMS = "INTENT_SEND_SMS";
    public static final String INTENT_CHECK_REGISTER = "INTENT_CHECK_REGISTER";

    private TextView vAgain;
    private EditText vNumber;
    private TextView vPhone;
    private TextView vPrompt;

    private boolean mSendSms = true;
    private boolean mCheckRegister = true;
    /**
     * Built in initViewListener. onResume and the resend click register it, so it must exist
     * before either runs.
     */
    private Observer<Integer> mCountDownObserver;
    private String mSmsCode;

    private String mPhoneNumber;

    private static final int REQUEST_CODE_REGISTER = 101;

    /**
     * Fixed to REGISTER; it keys the countdown and the current-number lookup for this screen.
     */
    private Type type = Type.REGISTER;

    /**
     * The phone number may contain spaces, which parseIntent strips, so "123 4567" becomes
     * "1234567".
     */
    public static void start(Activity activity, int requestCode, final String phoneNumber, boolean sendSms, boolean checkRegister) {
        Intent intent = new Intent(activity, SmsCodeActivity.class);
        intent.putExtra(INTENT_PHONE, phoneNumber);
        intent.putExtra(INTENT_SEND_SMS, sendSms);
        intent.putExtra(INTENT_CHECK_REGISTER, checkRegister);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sms_code;
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        Intent intent = getIntent();
        if (null != intent) {
            mPhoneNumber = intent.getStringExtra(INTENT_PHONE);
            mSendSms = intent.getBooleanExtra(INTENT_SEND_SMS, true);
            mCheckRegister = intent.getBooleanExtra(INTENT_CHECK_REGISTER, true);
        }

        if (!TextUtils.isEmpty(mPhoneNumber)) {
            mPhoneNumber = mPhoneNumber.replaceAll(" ", "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SmsCodePresenter initPresenter() {
        return new SmsCodePresenter();
    }


    /**
     * Re-attaches the observer when a countdown already exists, so its ticks drive the button
     * again. With none, the resend button is enabled in the accent color.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (VCodeCountDownHelper.getInstance().getCountDown() != null) {
            Logger.d("VCodeCountDownHelper.getInstance().getCountDown()!=null");
            VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
        } else {
            Logger.d("VCodeCountDownHelper.getInstance().getCountDown()==null");
            vAgain.setText(getString(R.string.verification_again));
            vAgain.setTextColor(getResources().getColor(R.color.colorAccent));
            vAgain.setEnabled(true);
        }
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vAgain = (TextView) findViewById(R.id.vAgain);
        vNumber = (EditText) findViewById(R.id.vNumber);
        vPhone = (TextView) findViewById(R.id.vPhone);
        vPrompt = (TextView) findViewById(R.id.vPrompt);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vAgain.setOnClickListener(new CustomClickListener() {
            // Cancels any running countdown before starting a new one for this number. The
            // observer is attached to the countdown read back right after startCountDown, and the
            // presenter resend follows.
            @Override
            public void onSingleClick(View v) {
                if (VCodeCountDownHelper.getInstance().getCountDown() != null)
                    VCodeCountDownHelper.getInstance().getCountDown().cancel();
                VCodeCountDownHelper.getInstance().startCountDown(mPhoneNumber, type);
                VCodeCountDownHelper.getInstance().getCountDown().observe(SmsCodeActivity.this, mCountDownObserver);
                if (null != presenter) {
                    presenter.reSendSmsCode(mPhoneNumber);
                }
            }
        });
        vNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit re-reads the whole field. "12345" only hides the prompt, while reaching
            // "123456" verifies. Each later edit that again yields six digits verifies again.
            @Override
            public void afterTextChanged(Editable s) {
                mSmsCode = vNumber.getText().toString();
                if (isNumeric(mSmsCode)) {
                    vPrompt.setVisibility(View.GONE);
                    verifySmsCode();
                } else
                    vPrompt.setVisibility(View.GONE);
            }
        });
        vNumber.requestFocus();
        EditTextUtils.setEditTextInputSpace(vNumber);
        mCountDownObserver = new Observer<Integer>() {
            // Renders a tick only when the helper's current number for this type equals this
            // screen's number. A value at or below 0 re-enables resend; a positive value shows it
            // disabled with the remaining count.
            @Override
            public void onChanged(@Nullable Integer integer) {
                //控制切换手机号接收countDown通知
                if (!TextUtils.equals(VCodeCountDownHelper.getInstance().getCurrentPhoneNumber(type), mPhoneNumber)) {
                    return;
                }
                if (null == integer) return;
                if (integer <= 0) {
                    vAgain.setText(getString(R.string.verification_again));
                    vAgain.setTextColor(getResources().getColor(R.color.colorAccent));
                    vAgain.setEnabled(true);
                } else {
                    vAgain.setTextColor(getResources().getColor(R.color.color_white));
                    vAgain.setEnabled(false);
                    vAgain.setText(getString(R.string.verification_again_time, integer));
                }
            }
        };
    }

    /**
     * Pattern.matches needs the whole string to be six ASCII digits: "123456" passes, while
     * "12345a" and "1234567" fail.
     */
    public boolean isNumeric(String str) {
        return Pattern.matches("[0-9]{6}", str);
    }

    /**
     * When both flags are true, the registration check is requested before the send. Which
     * finishes first rests with the presenter.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        vPhone.setText(getString(R.string.verification_already_to, mPhoneNumber));
        if (mCheckRegister) {
            checkRegister();
        }

        if (mSendSms) {
            sendSMS();
        }
    }

    private void verifySmsCode() {
        // Checks the waiting state for REGISTER directly. If no code is awaited, the expired
        // prompt is shown and the presenter is never called.
        if (!VCodeCountDownHelper.getInstance().isWaitingVCode(Type.REGISTER)) {
            vPrompt.setText(getString(R.string.sms_expired));
            vPrompt.setVisibility(View.VISIBLE);
            return;
        }
        // The verify outcome callbacks dismiss this progress dialog, among them onSmsCodeError,
        // onSmsCodeExpired, onPhoneRegister and onOperationFailed.
        DialogMaker.showProgressDialog(mContext, "", false);
        if (null != presenter) {
            presenter.verifySmsCode(mPhoneNumber.replaceAll(" ", ""), mSmsCode);
        }
    }

    private void checkRegister() {
        if (null != presenter) {
            presenter.checkRegister(mPhoneNumber);
        }
    }

    private void sendSMS() {
        if (null != presenter) {
            presenter.sendSmsCode(mPhoneNumber);
        }
    }

    private void resetCountDown() {
        if (VCodeCountDownHelper.getInstance().getCountDown() == null) {
            return;
        }
        VCodeCountDownHelper.getInstance().getCountDown().cancel();
        vAgain.setText(getString(R.string.verification_again));
        vAgain.setTextColor(getResources().getColor(R.color.colorAccent));
        vAgain.setEnabled(true);
    }

    @Override
    protected ISmsCodeContract.ISmsCodeView createView() {
        return this;
    }

    @Override
    public void onSmsCodeSendOutLimit() {
        vPrompt.setText(getString(R.string.vcode_send_out_limit));
        vPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * Reached after a verify attempt, so unlike onSmsCodeSendOutLimit it also dismisses the
     * progress dialog.
     */
    @Override
    public void onSmsCodeVerifyOutLimit() {
        vPrompt.setText(getString(R.string.error_sms_invalid));
        vPrompt.setVisibility(View.VISIBLE);
        DialogMaker.dismissProgressDialog();
    }

    @Override
    public void onInvalidPhoneNumber() {
        vPrompt.setText(getString(R.string.invalid_phone_number));
        vPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * With no network, a dialog replaces the prompt. Sending shows no progress dialog, so none is
     * dismissed here.
     */
    @Override
    public void onSendSmsCodeFailed() {
        if (!ApiUtil.isNetworkConnected()) {
            CommonDialogUtils.showOperationFailedDialog(this);
        } else {
            vPrompt.setText(getString(R.string.unknown_error));
            vPrompt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the shared countdown, hides the keyboard and opens LoginActivity with FROM_LOGIN.
     */
    @Override
    public void onLoginSuccess() {
        VCodeCountDownHelper.getInstance().finish();
        showKeyboard(false);
        LoginActivity.start(mContext, LoginActivity.FROM_LOGIN);
    }

    /**
     * Opens GenderActivity for a result under REQUEST_CODE_REGISTER, then dismisses the progress
     * dialog.
     */
    @Override
    public void onPhoneRegister() {
        GenderActivity.start(SmsCodeActivity.this, REQUEST_CODE_REGISTER);
        DialogMaker.dismissProgressDialog();
    }

    @Override
    public void onSmsCodeError() {
        vPrompt.setText(R.string.verification_error);
        vPrompt.setVisibility(View.VISIBLE);
        DialogMaker.dismissProgressDialog();
    }

    @Override
    public void onSmsCodeExpired() {
        vPrompt.setText(getString(R.string.sms_expired));
        vPrompt.setVisibility(View.VISIBLE);
        DialogMaker.dismissProgressDialog();
    }

    /**
     * Both branches dismiss the progress dialog. Only the message channel differs: a dialog when
     * offline, the unknown-error prompt when online.
     */
    @Override
    public void onOperationFailed() {
        if (!ApiUtil.isNetworkConnected()) {
            DialogMaker.dismissProgressDialog();
            CommonDialogUtils.showOperationFailedDialog(this);
        } else {
            vPrompt.setText(getString(R.string.unknown_error));
            vPrompt.setVisibility(View.VISIBLE);
            DialogMaker.dismissProgressDialog();
        }
    }
}
