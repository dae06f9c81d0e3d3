/*
 * Lets a new user choose a nickname as the last registration step and submits it through
 * NicknamePresenter. The channel read from the launch intent picks the path: phone registration,
 * or WeChat/QQ registration. Both paths use values stored earlier in RegisterDataHelper, such as
 * the phone and SMS code, or the open id and token, plus gender. Every edit runs checkNickname,
 * which enables the finish button only for a non-empty name that matches the regexp resource.
 * Submitting disables the button, the presenter's failure callbacks turn it back on, and success
 * opens LoginActivity. At start the presenter may prefill the field with the platform account's
 * nickname.
 */
package com.zentano.pclogin.register.nickname;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.DeviceUtils;
import com.zentano.pccommon.utils.MacUtils;
import com.zentano.pclogin.BaseLoginActivity;
import com.zentano.pclogin.R;
import com.zentano.pclogin.common.ChannelType;
import com.zentano.pclogin.common.ReportPageBehaviorUtils;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcyinboentity.util.IEntityUtils;

import java.util.Map;
import java.util.regex.Pattern;

public class NicknameActivity extends BaseLoginActivity<NicknamePresenter, INicknameContract.INicknameView>
        implements INicknameContract.INicknameView {
    /**
     * Extra holding the ChannelType constant; when it is missing, parseIntent falls back to
     * CHANNEL_TYPE_PHONE.
     */
    public static final String INTENT_LOGIN_CHANNEL = "INTENT_LOGIN_CHANNEL";
    private EditText vName;
    private Button vFinish;
    private TextView vNameNum;
    private TextView vPrompt;

    private int mChannelType; //1为手机注册，2为QQ，3为微信

    /**
     * Launches without a channel extra, so the screen runs as phone registration.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, NicknameActivity.class));
    }

    public static void start(Context context, int channelType) {
        Intent intent = new Intent(context, NicknameActivity.class);
        intent.putExtra(INTENT_LOGIN_CHANNEL, channelType);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nickname;
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        mChannelType = getIntent().getIntExtra(INTENT_LOGIN_CHANNEL, ChannelType.CHANNEL_TYPE_PHONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected NicknamePresenter initPresenter() {
        return new NicknamePresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The left header view inherited from BaseLoginActivity is hidden on this step.
        headerLeft.setVisibility(View.GONE);
        vName = findViewById(R.id.vName);
        vFinish = findViewById(R.id.vFinish);
        vNameNum = findViewById(R.id.vNameNum);
        vPrompt = findViewById(R.id.vPrompt);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vName.addTextChangedListener(mNicknameWatcher);
        // Taps go through onSingleClick to onFinishClick, which is also reached from the
        // keyboard's send action below.
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onFinishClick();
            }
        });
        vName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEND submits. Every action, including IME_NULL, returns true and
                // so counts as handled, which means the keyboard's default handling never runs for
                // this field.
                if (actionId != EditorInfo.IME_NULL) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEND:
                            onFinishClick();
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });
        vName.requestFocus();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Asks the presenter to prefill the name; it calls initNickname back only when the stored
        // registration data holds a non-empty nickname.
        if (presenter != null) {
            presenter.initPlatformNickname(mChannelType);
        }
    }

    /**
     * Runs after every edit and after initNickname. The counter shows the untrimmed length, so "ab
     * " reads 3 even though the trimmed name is what gets submitted. There are three outcomes:
     * empty text disables the button and hides the prompt; a full match of login_name_regexp
     * enables the button; anything else disables it and shows name_prompt.
     */
    private void checkNickname() {
        String name = vName.getText().toString();
        int len = name.length();
        vNameNum.setText(getString(R.string.nickname_length_tip, len));

        if (len == 0) {
            vFinish.setEnabled(false);
            vPrompt.setVisibility(View.GONE);
        } else if (Pattern.matches(mContext.getString(R.string.login_name_regexp), name)) {
            vFinish.setEnabled(true);
            vPrompt.setVisibility(View.GONE);
        } else {
            vFinish.setEnabled(false);
            vPrompt.setText(getString(R.string.name_prompt));
            vPrompt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only afterTextChanged does any work, so validation always sees the final text of each edit.
     */
    private TextWatcher mNicknameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkNickname();
        }
    };

    /**
     * The keyboard send action skips the button's own disabled state, so this guard is what stops
     * an invalid or already-submitted name from going out again.
     */
    private void onFinishClick() {
        if (!vFinish.isEnabled()) {
            return;
        }
        ReportPageBehaviorUtils.reportPageBehavior("设置昵称，点击完成按钮");
        // Disabled before the request so a second tap cannot send a duplicate registration.
        // onSmsCodeInvalided, onPhoneExisted, onOperationFailed, onServerError and
        // onQQBindedOtherUser enable it again.
        vFinish.setEnabled(false);
        // Every channel other than phone goes to registerByOtherChannel, which submits only for WX
        // or QQ.
        if (ChannelType.CHANNEL_TYPE_PHONE == mChannelType) {
            registerByPhone();
        } else {
            registerByOtherChannel();
        }
        showKeyboard(false);
    }

    private void registerByPhone() {
        // The progress dialog stays up until one of the view callbacks dismisses it.
        DialogMaker.showProgressDialog(mContext, "", false);
        if (presenter == null) {
            return;
        }
        String phone = "";
        String code = "";
        String avatarUrl = "";
        int gender = IEntityUtils.GENDER_NONE;

        // Each field falls back to an empty string, or to GENDER_NONE for gender, when the shared
        // map is null or the key is absent. Present values are cast directly, so they must be
        // stored as String and Integer.
        Map<String, Object> datas = RegisterDataHelper.getRegisterDatas();
        if (datas != null) {
            Object phoneObj = datas.get(RegisterDataHelper.KEY_PHONE);
            if (phoneObj != null) {
                phone = (String) phoneObj;
            }

            Object codeObj = datas.get(RegisterDataHelper.KEY_SMS_CODE);
            if (codeObj != null) {
                code = (String) codeObj;
            }

            Object avatarObj = datas.get(RegisterDataHelper.KEY_AVATAR_URL);
            if (avatarObj != null) {
                avatarUrl = (String) avatarObj;
            }

            Object genderObj = datas.get(RegisterDataHelper.KEY_GENDER);
            if (genderObj != null) {
                gender = (int) genderObj;
            }
        }

        // Validation looked at the untrimmed text; the name sent to the presenter has surrounding
        // spaces removed.
        String nickname = vName.getText().toString().trim();
        // Device identifiers are read at submit time and passed to the presenter with the rest of
        // the fields.
        String imei = DeviceUtils.getImei();
        String androidId = DeviceUtils.getAndroidID();
        String deviceMacId = MacUtils.getMac(mContext);

        presenter.registerByPhone(phone, code, avatarUrl, nickname, gender, imei, androidId, deviceMacId);

    }

    private void registerByOtherChannel() {
        DialogMaker.showProgressDialog(mContext, "", false);
        if (presenter == null) {
            return;
        }
        String openId = "";
        String accessToken = "";
        int gender = IEntityUtils.GENDER_NONE;

        // Uses the same fallbacks as the phone path: empty open id and token, and GENDER_NONE,
        // when the data or a key is missing.
        Map<String, Object> datas = RegisterDataHelper.getRegisterDatas();
        if (datas != null) {
            Object openIdObj = datas.get(RegisterDataHelper.KEY_OPEN_ID);
            if (openIdObj != null) {
                openId = (String) openIdObj;
            }

            Object accessTokenObj = datas.get(RegisterDataHelper.KEY_ACCESS_TOKEN);
            if (accessTokenObj != null) {
                accessToken = (String) accessTokenObj;
            }

            Object genderObj = datas.get(RegisterDataHelper.KEY_GENDER);
            if (genderObj != null) {
                gender = (int) genderObj;
            }
        }

        String nickname = vName.getText().toString().trim();

        // Only the WX and QQ channels make a request from here; for any other channel value no
        // presenter method is called.
        if (ChannelType.CHANNEL_TYPE_WX == mChannelType && presenter != null) {
            presenter.registerByWx(nickname, gender, openId, accessToken, DeviceUtils.getImei(),
                    DeviceUtils.getAndroidID(), MacUtils.getMac(mContext));
        } else if (ChannelType.CHANNEL_TYPE_QQ == mChannelType && presenter != null) {
            presenter.registerByQq(nickname, gender, openId, accessToken, DeviceUtils.getImei(),
                    DeviceUtils.getAndroidID(), MacUtils.getMac(mContext));
        }
    }


    @Override
    public void onSmsCodeInvalided() {
        // Each failure callback follows the same pattern: dismiss the progress dialog, show the
        // reason in vPrompt, and enable finish again so the user can retry.
        DialogMaker.dismissProgressDialog();
        vPrompt.setText(getString(R.string.error_sms_invalid));
        vPrompt.setVisibility(View.VISIBLE);
        vFinish.setEnabled(true);
    }

    @Override
    public void onPhoneExisted() {
        DialogMaker.dismissProgressDialog();
        vPrompt.setText(R.string.signin_error_phone_exist);
        vPrompt.setVisibility(View.VISIBLE);
        vFinish.setEnabled(true);
    }

    @Override
    public void onOperationFailed() {
        DialogMaker.dismissProgressDialog();
        vPrompt.setText(R.string.signin_error_server);
        vPrompt.setVisibility(View.VISIBLE);
        vFinish.setEnabled(true);

        // The server-error text is always shown; the extra dialog appears only when no network
        // connection is detected.
        if (!ApiUtil.isNetworkConnected()) {
            CommonDialogUtils.showOperationFailedDialog(this);
        }
    }

    @Override
    public void onRegisterSuccess(int loginType) {
        // Opens LoginActivity marked FROM_REGISTER; the presenter calls dismissDialog just before
        // this.
        LoginActivity.start(mContext, LoginActivity.FROM_REGISTER);
    }

    @Override
    public void onServerError(int loginType) {
        DialogMaker.dismissProgressDialog();
        vPrompt.setText(R.string.signin_error_server);
        vPrompt.setVisibility(View.VISIBLE);
        vFinish.setEnabled(true);
    }

    @Override
    public void onQQBindedOtherUser(int loginType) {
        DialogMaker.dismissProgressDialog();
        vFinish.setEnabled(true);
        // The message names QQ for CHANNEL_TYPE_QQ and WeChat for any other type. Unlike the other
        // failures, this one uses a toast and leaves vPrompt unchanged.
        ToastUtils.toastError( getString(R.string.signin_error_channel_bind_other_user, loginType == ChannelType.CHANNEL_TYPE_QQ ? "QQ" : "微信"));
    }

    @Override
    public void initNickname(String nickname) {
        // A null or empty name leaves the field as it is.
        if (TextUtils.isEmpty(nickname)) {
            return;
        }
        // The watcher is detached while the text is set so the change does not fire it.
        // checkNickname then runs once explicitly, after the cursor has been moved to the end.
        vName.removeTextChangedListener(mNicknameWatcher);
        vName.setText(nickname);
        vName.addTextChangedListener(mNicknameWatcher);
        vName.setSelection(vName.getText().toString().length());
        checkNickname();
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard before the base class tears the screen down.
        showKeyboard(false);
        super.onDestroy();
    }

    @Override
    protected INicknameContract.INicknameView createView() {
        return this;
    }

}
