/*
 * Runs the real-name verification screen, which collects a name, an ID number, a phone number and
 * an SMS code. Each field's watcher stores a validity flag in mValidArray, and the verify button
 * is enabled only while all four flags are true. Tapping the send control asks the presenter for a
 * code. A success result starts a shared VERIFY countdown in VCodeCountDownHelper, and
 * mCountDownObserver turns that countdown into the control's label and enabled state. Tapping
 * verify first checks the SMS code; only a zero result goes on to the identity request, which ends
 * in SkillSettingActivity.
 */
package com.zentano.sutang.skillaudit.vertify;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.Type;
import com.zentano.pccommon.utils.VCodeCountDownHelper;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.EditTextUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.SkillAuditActivity;
import com.zentano.sutang.skillaudit.addskill.SkillSettingActivity;

import java.util.regex.Pattern;

/**
 * <pre>
 * desc   : 实名认证页
 * </pre>
 */
public class UserVerifyActivity extends BasePresenterActivity<UserVerifyPresenter, UserVerifyContract.UserVerifyView> implements UserVerifyContract.UserVerifyView {
    private EditText vEtPhone;
    private TextView vRealNameErrorTip;
    private EditText vEtSms;
    private TextView vSmsErrorTip;
    private TextView vVerification;
    private EditText vRealName;
    private EditText vIdNumber;
    private Button vVerify;
    private View vPhoneErrorTip;
    private ImageView vStep;
    /**
     * Created in initViewListener and attached to the shared countdown in onResume and sendSms, so
     * both rely on initViewListener having run before them.
     */
    private Observer<Integer> mCountDownObserver;

    /**
     * Slots in mValidArray, one per validated input; each text watcher passes its own slot to
     * onVerifyTextChanged.
     */
    private static final int INDEX_NAME = 0;
    private static final int INDEX_CARD_ID = 1;
    private static final int INDEX_PHONE = 2;
    private static final int INDEX_SMS = 3;

    /**
     * mValidArray is sized by this count of 4 to hold slots 0 to 3; all flags start false and
     * become true only through edits.
     */
    private int mVerifyCount = 4;
    private boolean[] mValidArray = new boolean[mVerifyCount];

    public static void start(Context context) {
        Intent intent = new Intent(context, UserVerifyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With swipe-back off, leaving the screen goes through onBackPressed or the header button,
        // and both route to onCancel.
        setSwipeBackEnable(false);
    }

    @Override
    protected UserVerifyPresenter initPresenter() {
        return new UserVerifyPresenter();
    }

    @Override
    protected UserVerifyContract.UserVerifyView createView() {
        // The activity itself is the view that the presenter reports results to.
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_verify;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerCenter.setText(R.string.apply_be_seller_title);
        vStep = (ImageView) findViewById(R.id.vStep);
        vEtPhone = (EditText) findViewById(R.id.vEtPhone);
        vIdNumber = (EditText) findViewById(R.id.vIdNumber);
        vRealName = (EditText) findViewById(R.id.vRealName);
        vRealNameErrorTip = (TextView) findViewById(R.id.vRealNameErrorTip);
        vVerify = (Button) findViewById(R.id.vVerify);
        vPhoneErrorTip = findViewById(R.id.vPhoneErrorTip);
        vEtSms = (EditText) findViewById(R.id.vEtSms);
        vSmsErrorTip = (TextView) findViewById(R.id.vSmsErrorTip);
        vVerification = (TextView) findViewById(R.id.vVerification);
        ImageLoader.getInstance().load(R.drawable.apply_step_verify).into(vStep);

        EditTextUtils.setIdCardInputFilter(vIdNumber);
        EditTextUtils.setEditTextInputSpace(vRealName);

        // The send control starts disabled; the phone watcher's checkSendSms enables it once a
        // complete number is typed and no VERIFY countdown is running.
        vVerification.setEnabled(false);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vVerify.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog spans two requests: onVerifySmsResult dismisses it on any nonzero
                // code, but on code 0 it stays up through verifyUser until onVerifySuccess.
                DialogMaker.showProgressDialog(UserVerifyActivity.this, "正在认证实名信息...");
                if (presenter != null) {
                    presenter.verificationSmsCode(vEtPhone.getText().toString(), vEtSms.getText().toString());
                }
            }
        });

        headerLeft.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onCancel();
            }
        });

        vRealName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onVerifyTextChanged(INDEX_NAME, s);
            }
        });

        vIdNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onVerifyTextChanged(INDEX_CARD_ID, s);
            }
        });

        vEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //检查是否可以发送验证码，是否正在倒计时，如果正在倒计时，就无需发送
                checkSendSms(s.toString());

                // checkPhone accepts empty text or text starting with 1, so the tip appears only
                // after a wrong first digit: "2" shows it, while "" or "13" hide it.
                if (checkPhone(s.toString())) {
                    vPhoneErrorTip.setVisibility(View.GONE);
                } else {
                    vPhoneErrorTip.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validity uses the full 11-digit check, unlike the first-digit tip check above.
                onVerifyTextChanged(INDEX_PHONE, s);
            }
        });

        vEtSms.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onVerifyTextChanged(INDEX_SMS, s);
            }
        });

        vVerification.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Disabled at once so it can't be tapped again before onGetSmsResult re-enables
                // it.
                vVerification.setEnabled(false);
                showSoftInputFromWindow(vEtSms);
                // When a VERIFY countdown is already running, sendSms restarts it only if the
                // number has changed; the code request below is sent either way.
                if (VCodeCountDownHelper.getInstance().isWaitingVCode(Type.VERIFY)) {
                    sendSms(vEtPhone.getText().toString());
                }
                if (presenter != null) {
                    presenter.getSmsCode(vEtPhone.getText().toString());
                }
            }
        });


        EditTextUtils.setEditTextInputSpace(vEtPhone);
        // A null value is ignored. A positive value, e.g. 42, keeps the control disabled and shows
        // 42 through verification_again_time. Zero or below enables it again and shows get_sms.
        mCountDownObserver = new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                if (integer == null) {
                    return;
                }
                if (integer > 0) {
                    vVerification.setEnabled(false);
                    vVerification.setText(getString(R.string.verification_again_time, integer));
                } else {
                    vVerification.setEnabled(true);
                    vVerification.setText(getString(R.string.get_sms));
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A countdown still running for VERIFY gets the observer re-attached, so the label keeps
        // ticking. Otherwise any leftover countdown is cancelled and the label is reset to
        // send_verification.
        if (VCodeCountDownHelper.getInstance().isWaitingVCode(Type.VERIFY)) {
            VCodeCountDownHelper.getInstance().getCountDown().observe(this, mCountDownObserver);
        } else {
            if (VCodeCountDownHelper.getInstance().getCountDown() != null) {
                VCodeCountDownHelper.getInstance().getCountDown().cancel();
            }
            vVerification.setText(getString(R.string.send_verification));
        }
    }

    @Override
    public void onGetSmsResult(String phoneNumber, int ret, String msg) {
        // Re-enabled for every result; when a countdown starts, its observer disables the control
        // again while the count stays above zero.
        vVerification.setEnabled(true);
        switch (ret) {
            // Code 0 starts or keeps the countdown for this number. Code 1002 shows
            // vcode_send_out_limit_2, and any other code shows send_failed, both in the SMS error
            // tip.
            case 0: {
                sendSms(phoneNumber);
                break;
            }
            case 1002:
                onVerifyFailed(getString(R.string.vcode_send_out_limit_2));
                break;
            default:
                onVerifyFailed(getString(R.string.send_failed));
                break;
        }
    }

    /**
     * There are three paths. With no countdown object, or none waiting, a new countdown starts for
     * the number and is observed. If one is waiting for the same number, nothing changes. If it is
     * waiting for a different number, it is cancelled and restarted for the new one, and the label
     * is reset.
     */
    private void sendSms(String number) {
        if (VCodeCountDownHelper.getInstance().getCountDown() != null) {
            if (VCodeCountDownHelper.getInstance().isWaitingVCode(Type.VERIFY)) {
                if (!number.equals(VCodeCountDownHelper.getInstance()
                        .getCurrentPhoneNumber(Type.VERIFY))) {
                    //更换了电话号码
                    VCodeCountDownHelper.getInstance().getCountDown().cancel();
                    VCodeCountDownHelper.getInstance().startCountDown(number, Type.VERIFY);
                    VCodeCountDownHelper.getInstance().getCountDown().observe(UserVerifyActivity.this,
                            mCountDownObserver);
                    vVerification.setText(getString(R.string.send_verification));
                }
            } else {
                VCodeCountDownHelper.getInstance().startCountDown(number, Type.VERIFY);
                VCodeCountDownHelper.getInstance().getCountDown().observe(UserVerifyActivity.this,
                        mCountDownObserver);
            }
        } else {
            VCodeCountDownHelper.getInstance().startCountDown(number, Type.VERIFY);
            VCodeCountDownHelper.getInstance().getCountDown().observe(UserVerifyActivity.this,
                    mCountDownObserver);
        }
    }

    @Override
    public void onVerifySuccess() {
        // Closes the dialog that was opened on the verify click and moves on to skill setting.
        DialogMaker.dismissProgressDialog();
        ToastUtils.toastNormal("提交成功");
        SkillSettingActivity.start(mContext);
    }

    @Override
    public void onVerifyFailed(String msg) {
        // The message goes in the SMS error tip; callers that opened the progress dialog dismiss
        // it themselves.
        vSmsErrorTip.setVisibility(View.VISIBLE);
        vSmsErrorTip.setText(msg);
    }

    @Override
    public void onVerifySmsResult(int ret, String msg) {
        // Clears the previous error first, so only the message for this result is shown.
        vSmsErrorTip.setVisibility(View.GONE);
        switch (ret) {
            case 1001:
                onVerifyFailed(getString(R.string.error_sms_invalid));
                DialogMaker.dismissProgressDialog();
                break;
            case 1002:
                onVerifyFailed(getString(R.string.vcode_send_out_limit_2));
                DialogMaker.dismissProgressDialog();
                break;
            case 1003:
                onVerifyFailed(getString(R.string.verification_out_limit));
                DialogMaker.dismissProgressDialog();
                break;
            // Only code 0 goes on to the identity request. It reads the current field texts in the
            // phone, ID, name order that verifyUser expects, and it leaves the dialog open.
            case 0:
                if (presenter != null) {
                    presenter.verifyUser(vEtPhone.getText().toString(), vIdNumber.getText().toString(),
                             vRealName.getText().toString());
                }
                break;
            default:
                onVerifyFailed(getString(R.string.verification_error));
                DialogMaker.dismissProgressDialog();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    private void onCancel() {
        // Opens SkillAuditActivity in cancel mode; this method does not finish the current screen.
        SkillAuditActivity.start(mContext, SkillAuditActivity.TYPE_CANCEL);
    }


    private void onVerifyTextChanged(int index, Editable s) {
        // Any edit to any field hides a stale SMS error.
        vSmsErrorTip.setVisibility(View.GONE);
        boolean valid;
        // Rules by slot: the name must match the name regex, which also toggles its tip; the phone
        // must pass checkPhoneComplete; the SMS code must be exactly 6 characters; the ID number
        // (default case) only needs to be non-empty. For example, an SMS entry of "12345" stores
        // false.
        switch (index) {
            case INDEX_NAME: {
                valid = checkName(s);
                showNameErrorTip(!valid);
                break;
            }
            case INDEX_PHONE: {
                valid = checkPhoneComplete(s.toString());
                break;
            }
            case INDEX_SMS: {
                valid = checkSms(s.toString());
                valid = valid && !TextUtils.isEmpty(s);
                break;
            }

            default:
                valid = !TextUtils.isEmpty(s);
                break;
        }
        // The flag is stored before the button state is recomputed, so the button always reflects
        // the latest edit.
        mValidArray[index] = valid;

        checkVerifyEnable();
    }

    private void checkVerifyEnable() {
        // All four flags must be true; a field that was valid and then cleared turns the button
        // off again.
        if (mValidArray[INDEX_NAME] && mValidArray[INDEX_CARD_ID]
                && mValidArray[INDEX_PHONE] && mValidArray[INDEX_SMS]) {
            vVerify.setEnabled(true);
        } else {
            vVerify.setEnabled(false);
        }
    }

    /**
     * 检查手机号码是否填写完整
     */
    private boolean checkPhoneComplete(String phoneNo) {
        // A string counts as complete when it is exactly 11 characters and starts with 1:
        // "12345678901" passes, and "1234567890" fails on length.
        return phoneNo != null && phoneNo.startsWith("1")
                && phoneNo.length() == 11;
    }

    private boolean checkPhone(String phone) {
        // A looser check for partial input, used only to show or hide the phone tip while typing.
        return TextUtils.isEmpty(phone) || phone.startsWith("1");
    }

    /**
     * 检查姓名是否合法
     */
    private boolean checkName(CharSequence s) {
        // The pattern comes from a string resource, and Pattern.matches requires the whole input
        // to match it, not just a part.
        return Pattern.matches(getString(R.string.name_regexp), s);
    }

    /**
     * 检查短信验证码是否合法
     */
    private boolean checkSms(String sms) {
        // Only the length is checked, so any 6 characters pass, whether or not they are digits.
        return !TextUtils.isEmpty(sms) && sms.length() == 6;
    }

    /**
     * 判断是否可以发送短信
     */
    private boolean checkSendSms(String phoneNumber) {
        // Sending is allowed only when no VERIFY countdown is waiting and the number is complete;
        // the same result also sets the control's enabled state.
        boolean enable = !VCodeCountDownHelper.getInstance().isWaitingVCode(Type.VERIFY)
                && checkPhoneComplete(phoneNumber);
        vVerification.setEnabled(enable);
        return enable;
    }


    private void showNameErrorTip(boolean show) {
        if (show) {
            vRealNameErrorTip.setVisibility(View.VISIBLE);
        } else {
            vRealNameErrorTip.setVisibility(View.GONE);
        }
    }

    public void showSoftInputFromWindow(EditText editText) {
        // Makes the field focusable and focuses it before asking the input method to show the
        // keyboard, with no flags, so the user can type the code right away.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }
}
