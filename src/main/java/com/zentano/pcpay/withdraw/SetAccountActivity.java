/*
 * Shows a form where the user enters an account, either a phone number or an email, and a name. It
 * returns both to the calling activity as intent extras under KEY_ACCOUNT and KEY_NAME with
 * RESULT_OK, or RESULT_CANCELED on cancel or back. Validation state lives in mAccountErrorType and
 * mNameErrorType. The text watchers update these on each keystroke, the account focus listener
 * adds a full format check when focus leaves, and the finish click checks once more. After each
 * update, checkFinishState enables the finish button only when both fields are non-empty and
 * neither error type is set.
 */
package com.zentano.pcpay.withdraw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.pcpay.R;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.EditTextUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.Utils;
import com.zentano.pcuikit.view.CalViewHeight;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class SetAccountActivity extends BaseUiActivity {

    /**
     * An account containing this space character is given the general account error in
     * onTextChanged.
     */
    public static final String SPACE = " ";

    /**
     * Result extra keys. A caller that started this activity for a result reads the account and
     * the name under them when the result is RESULT_OK.
     */
    public static final String KEY_ACCOUNT = "key_account";
    public static final String KEY_NAME = "key_name";

    private TextView vCancel;

    private EditText vAccount;
    private View vPhoneLine;
    private TextView vPhoneErrorTip;

    private EditText vName;
    private View vNameLine;
    private TextView vNameErrorTip;

    private TextView vFinish;

    public static Intent newIntent(Context context) {
        return new Intent(context, SetAccountActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_account;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it already holds false while the base class's
        // onCreate runs.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        // Portrait only. Swipe-back is disabled below, so the activity is closed through the
        // cancel button, the finish button or back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.convertActivityToTranslucent(this);
        CalViewHeight.assistActivity(this);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        setSwipeBackEnable(false);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The base header is hidden because this layout supplies its own cancel and finish
        // controls.
        headerLayout.setVisibility(View.GONE);

        vCancel = (TextView) findViewById(R.id.vCancel);

        vAccount = (EditText) findViewById(R.id.vAccount);
        vPhoneLine = findViewById(R.id.vPhoneLine);
        vPhoneErrorTip = (TextView) findViewById(R.id.vPhoneErrorTip);

        vName = (EditText) findViewById(R.id.vName);
        vNameLine = findViewById(R.id.vNameLine);
        vNameErrorTip = (TextView) findViewById(R.id.vNameErrorTip);

        vFinish = (TextView) findViewById(R.id.vFinish);
    }

    /**
     * throttleFirst passes the first click and drops further clicks for Const.CLICK_THROTTLE_TIME
     * milliseconds. This keeps a double tap from running a handler twice, for example setting the
     * result and exiting twice.
     */
    private Observable getClickObservable(View view) {
        return RxView.clicks(view)
                .throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * CheckResult is suppressed because the Disposables returned by subscribe are not kept.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void initViewListener() {
        super.initViewListener();

        getClickObservable(vCancel).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                // Hides the keyboard before closing and sets RESULT_CANCELED without extras. The
                // stay and slide-out animation pair matches the finish and back paths.
                showKeyboard(false);
                setResult(Activity.RESULT_CANCELED);
                exitActivity();
                overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);
            }
        });

        getClickObservable(vFinish).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                // Any error already recorded blocks submission, as a second guard alongside
                // checkFinishState disabling the button.
                if (mAccountErrorType != ERROR_TYPE_NONE || mNameErrorType != ERROR_TYPE_NONE) {
                    return;
                }
                // The full format is checked here too, since the account field may still have focus.
                String account = vAccount.getText().toString();
                // If the number pattern matches, the account must pass the phone pattern;
                // otherwise it must pass the email pattern. On failure the matching error is shown
                // and the button state is recomputed, which disables it.
                if (checkNumber(account) ? !checkPhone(account) : !checkEmail(account)) {
                    showAccountError(checkNumber(account) ? ERROR_TYPE_PHONE : ERROR_TYPE_EMAIL);
                    checkFinishState();
                    return;
                }
                showKeyboard(false);
                // Both fields are read again as entered, without trimming, and returned under the
                // public keys.
                Intent data = new Intent();
                data.putExtra(KEY_ACCOUNT, vAccount.getText().toString());
                data.putExtra(KEY_NAME, vName.getText().toString());
                setResult(Activity.RESULT_OK, data);
                exitActivity();
                overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);
            }
        });

        vAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The underline colour marks focus, and the format check runs only when focus
                // leaves.
                if (hasFocus) {
                    vPhoneLine.setBackgroundResource(R.color.sutang_color_2_50);
                } else {
                    vPhoneLine.setBackgroundResource(R.color.text_hint_default);
                    String phoneNumber = vAccount.getText().toString();
                    // An error already set by the keystroke check is kept, not replaced by the
                    // format result.
                    if (mAccountErrorType != ERROR_TYPE_NONE) {
                        return;
                    }
                    // Same phone-or-email choice as the finish click: text matching the number
                    // pattern is checked as a phone, and anything else as an email.
                    if (checkNumber(phoneNumber)) {
                        if (checkPhone(phoneNumber)) {
                            showAccountError(ERROR_TYPE_NONE);
                        } else {
                            showAccountError(ERROR_TYPE_PHONE);
                        }
                    } else {
                        if (checkEmail(phoneNumber)) {
                            showAccountError(ERROR_TYPE_NONE);
                        } else {
                            showAccountError(ERROR_TYPE_EMAIL);
                        }
                    }
                    checkFinishState();
                }
            }
        });

        vAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Per-keystroke check. Empty input clears the error, a space or special character
                // sets an account error, and more than one '@' sets an email error. The full phone
                // or email format is only checked on focus loss and on finish.
                String input = charSequence.toString();
                if (TextUtils.isEmpty(input)) {
                    showAccountError(ERROR_TYPE_NONE);
                    return;
                }
                if (input.contains(SPACE) || checkSpecialCharacter(input)) {
                    showAccountError(ERROR_TYPE_ACCOUNT);
                    return;
                }
                // Counts '@' characters. For example "a@b@c" has two and sets the email error,
                // while "a@b" passes this stage and is fully checked later.
                int atCount = 0;
                char[] charArray = input.toCharArray();
                for (char c : charArray) {
                    if (c == '@') {
                        atCount += 1;
                    }
                }
                if (atCount > 1) {
                    showAccountError(ERROR_TYPE_EMAIL);
                } else {
                    showAccountError(ERROR_TYPE_NONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // afterTextChanged follows onTextChanged, so the finish button state reflects the
                // error type just set.
                checkFinishState();
            }
        });

        vName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Only the underline colour changes here, because the name is validated on
                    // each keystroke instead.
                    vNameLine.setBackgroundResource(R.color.sutang_color_2_50);
                } else {
                    vNameLine.setBackgroundResource(R.color.text_hint_default);
                }
            }
        });

        vName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String input = charSequence.toString();
                // checkName accepts an empty string, so clearing the name hides its error while
                // checkFinishState still disables finish for the empty field.
                if (checkName(input)) {
                    showNameError(ERROR_TYPE_NONE);
                } else {
                    showNameError(ERROR_TYPE_NAME);
                }
                checkFinishState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        EditTextUtils.setEditTextInputSpace(vName);
    }

    private static final String regex_special_character = "[。~!#$%\\^\\+\\*&\\\\\\/\\?\\|:\\.<>{}()\';=\"]" ;
    private boolean checkSpecialCharacter(String input) {
        return Pattern.matches(regex_special_character, input);
    }

    /**
     * The number, phone, email and name patterns come from string resources, and Pattern.matches
     * requires the whole input to match, not just part of it.
     */
    private boolean checkNumber(String phone) {
        return Pattern.matches(getString(R.string.number_regexp), phone);
    }

    /**
     * Empty input counts as a valid phone here; emptiness is handled by checkFinishState instead.
     */
    private boolean checkPhone(String phone) {
        return TextUtils.isEmpty(phone) || Pattern.matches(getString(R.string.login_phone_regexp), phone);
    }

    private boolean checkEmail(String email) {
        return Pattern.matches(getString(R.string.email_regexp), email);
    }

    private boolean checkName(String name) {
        return TextUtils.isEmpty(name) || Pattern.matches(getString(R.string.name_regexp), name);
    }

    /**
     * The single place that sets the finish button's enabled state: both fields must be non-empty
     * and no error may be recorded for either.
     */
    private void checkFinishState() {
        if (TextUtils.isEmpty(vAccount.getText()) || TextUtils.isEmpty(vName.getText())
                || mAccountErrorType != ERROR_TYPE_NONE || mNameErrorType != ERROR_TYPE_NONE) {
            vFinish.setEnabled(false);
        } else {
            vFinish.setEnabled(true);
        }
    }

    /**
     * Error codes stored in the two state fields. ERROR_TYPE_NONE means the field currently
     * passes, and the name field uses only NONE and NAME.
     */
    private static final int ERROR_TYPE_NONE = 0;
    private static final int ERROR_TYPE_ACCOUNT = 1;
    private static final int ERROR_TYPE_EMAIL = 2;
    private static final int ERROR_TYPE_PHONE = 3;
    private static final int ERROR_TYPE_NAME = 4;

    private int mAccountErrorType = ERROR_TYPE_NONE;
    private int mNameErrorType = ERROR_TYPE_NONE;

    /**
     * Records the type before touching the tip, so checkFinishState and the finish click see it.
     * For NONE the tip is hidden and its text left as it is; otherwise the text is set for the
     * type.
     */
    private void showAccountError(int errorType) {
        mAccountErrorType = errorType;
        if (mAccountErrorType == ERROR_TYPE_NONE) {
            vPhoneErrorTip.setVisibility(View.GONE);
            return;
        } else {
            vPhoneErrorTip.setVisibility(View.VISIBLE);
        }
        switch (errorType) {
            case ERROR_TYPE_EMAIL:
                vPhoneErrorTip.setText("邮箱格式不正确");
                break;
            case ERROR_TYPE_PHONE:
                vPhoneErrorTip.setText("手机号格式不正确");
                break;
            case ERROR_TYPE_ACCOUNT:
                vPhoneErrorTip.setText("账号格式不正确");
                break;
        }
    }

    /**
     * Only the tip's visibility changes; its text is not set here.
     */
    private void showNameError(int errorType) {
        mNameErrorType = errorType;
        if (mNameErrorType == ERROR_TYPE_NONE) {
            vNameErrorTip.setVisibility(View.GONE);
        } else {
            vNameErrorTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the same cancelled result and exit animation as the cancel button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showKeyboard(false);
        setResult(Activity.RESULT_CANCELED);
        exitActivity();
        overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);
    }
}
