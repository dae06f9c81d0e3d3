/*
 * Gender step of registration, reached either from phone registration or after a WeChat or QQ
 * login that passes an open id and access token as extras. parseIntent reads the channel (phone
 * when the extra is absent) and the third-party credentials. Checking a radio button sets mGender
 * and enables next. Pressing next saves the gender, and for third-party channels also the
 * credentials, into RegisterDataHelper. It then opens the avatar screen for phone or the nickname
 * screen with the channel otherwise. For WeChat, the presenter reads a previously saved gender and
 * preselects it through initGender. Swipe-back is disabled and back returns to LoginActivity, so
 * the screen can only be left forward or to login.
 */
package com.zentano.pclogin.register.gender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogin.BaseLoginActivity;
import com.zentano.pclogin.R;
import com.zentano.pclogin.common.ChannelType;
import com.zentano.pclogin.common.ReportPageBehaviorUtils;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.zentano.pclogin.register.avatar.AvatarActivity;
import com.zentano.pclogin.register.nickname.NicknameActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcyinboentity.util.IEntityUtils;

public class GenderActivity extends BaseLoginActivity<GenderPresenter, IGenderContract.IGenderView> implements IGenderContract.IGenderView{

    private RadioGroup vRadioGroup;

    private Button vStart;
    private TextView vTitle;

    private int mChannelType;       //1：普通注册，2：QQ，3：微信
    /**
     * Filled only for the WeChat and QQ channels; stays null on the phone path.
     */
    private String mOpenId;
    private String mAccessToken;
    /**
     * Stays GENDER_NONE until a radio button is checked or initGender supplies a value; next
     * stores whatever value it holds.
     */
    private int mGender = IEntityUtils.GENDER_NONE;

    /**
     * 普通注册时启动 GenderActivity
     */
    public static void start(Activity activity, int requestCode) {
        // Puts no channel extra, so parseIntent falls back to CHANNEL_TYPE_PHONE; the caller's
        // requestCode is forwarded to startActivityForResult.
        Intent starter = new Intent(activity, GenderActivity.class);
        activity.startActivityForResult(starter, requestCode);
    }

    /**
     * Starts without a request code; the open id and access token travel as extras and are saved
     * only when the user presses next.
     */
    public static void startByWx(Context context, String openId, String accessToken) {
        Intent starter = new Intent(context, GenderActivity.class);
        starter.putExtra(INTENT_LOGIN_CHANNEL, ChannelType.CHANNEL_TYPE_WX);
        starter.putExtra(INTENT_LOGIN_OPEN_ID, openId);
        starter.putExtra(INTENT_LOGIN_ACCESS_TOKEN, accessToken);
        context.startActivity(starter);
    }

    public static void startByQq(Context context, String openId, String accessToken) {
        Intent starter = new Intent(context, GenderActivity.class);
        starter.putExtra(INTENT_LOGIN_CHANNEL, ChannelType.CHANNEL_TYPE_QQ);
        starter.putExtra(INTENT_LOGIN_OPEN_ID, openId);
        starter.putExtra(INTENT_LOGIN_ACCESS_TOKEN, accessToken);
        context.startActivity(starter);
    }

    /**
     * Extra keys shared by the start methods above and parseIntent.
     */
    public static final String INTENT_LOGIN_CHANNEL = "INTENT_LOGIN_CHANNEL";
    public static final String INTENT_LOGIN_OPEN_ID = "INTENT_LOGIN_OPEN_ID";
    public static final String INTENT_LOGIN_ACCESS_TOKEN = "INTENT_LOGIN_ACCESS_TOKEN";


    //////////////////////////////////////// lifecycle ///////////////////////////////////////////////

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gender;
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra means phone registration, which decides both the button text in initData
        // and the next screen.
        mChannelType = intent.getIntExtra(INTENT_LOGIN_CHANNEL, ChannelType.CHANNEL_TYPE_PHONE);

        // Any other channel value leaves mOpenId and mAccessToken null.
        if(ChannelType.CHANNEL_TYPE_WX == mChannelType) {
            mOpenId = intent.getStringExtra(INTENT_LOGIN_OPEN_ID);
            mAccessToken = intent.getStringExtra(INTENT_LOGIN_ACCESS_TOKEN);
        } else if(ChannelType.CHANNEL_TYPE_QQ == mChannelType) {
            mOpenId = intent.getStringExtra(INTENT_LOGIN_OPEN_ID);
            mAccessToken = intent.getStringExtra(INTENT_LOGIN_ACCESS_TOKEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With swipe-back off and onBackPressed overridden, the user cannot drop back to an
        // earlier registration screen.
        this.setSwipeBackEnable(false);
    }

    @Override
    protected GenderPresenter initPresenter() {
        return new GenderPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // Hides the inherited header back control, consistent with the disabled swipe-back.
        headerLeft.setVisibility(View.GONE);

        vTitle = (TextView) findViewById(R.id.vTitle);
        vRadioGroup = (RadioGroup) findViewById(R.id.vRadioGroup);
        vStart = (Button) findViewById(R.id.vStart);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        vStart.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {

                // Phone goes to the avatar step. Every other channel, including an unrecognised
                // one, saves its credentials and goes to the nickname step with the channel passed
                // along.
                if(ChannelType.CHANNEL_TYPE_PHONE == mChannelType) {

                    ReportPageBehaviorUtils.reportPageBehavior("点击下一步：选择头像按钮");

                    RegisterDataHelper.setGender(mGender);
                    AvatarActivity.start(mContext);
                } else {

                    // Every value other than male is reported with the female text.
                    ReportPageBehaviorUtils.reportPageBehavior("选择性别：" + (IEntityUtils.GENDER_MALE == mGender ? "男，下一步：昵称" : "女，下一步：昵称"));

                    RegisterDataHelper.setGender(mGender);
                    RegisterDataHelper.setOpenId(mOpenId);
                    RegisterDataHelper.setAccessToken(mAccessToken);

                    NicknameActivity.start(mContext, mChannelType);
                }
            }
        });

        // Any check enables next. Ids other than vMan and vWoman leave mGender as it was.
        vRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {

                vStart.setEnabled(true);

                if(id == R.id.vMan) {
                    mGender = IEntityUtils.GENDER_MALE;
                } else if(id == R.id.vWoman) {
                    mGender = IEntityUtils.GENDER_FEMALE;
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // Depends on parseIntent having already set mChannelType; for QQ the title is set here,
        // while for WeChat it comes from the initGender callback.
        if(ChannelType.CHANNEL_TYPE_PHONE == mChannelType) {

            vStart.setText("下一步：选择头像");
            vTitle.setText("选择性别");

        } else {

            vStart.setText("下一步：昵称");

            if(ChannelType.CHANNEL_TYPE_WX == mChannelType) {

                if (presenter != null) {
                    // Only WeChat asks the presenter for a saved gender; QQ always starts
                    // unselected.
                    presenter.initGender();
                }

            } else {
                vTitle.setText("选择性别");
            }
        }
    }

    ////////////////////////////////////////// login /////////////////////////////////////////////////

    @Override
    public void onRegisterSuccess(int retCode) {
        DialogMaker.dismissProgressDialog();

        // Returns to the login screen, telling it the user came from registration.
        LoginActivity.start(mContext, LoginActivity.FROM_REGISTER);
    }

    @Override
    public void onServerError(int errorCode) {
        DialogMaker.dismissProgressDialog();
        // Re-enables next so the user can try again after a server error.
        vStart.setEnabled(true);

        ToastUtils.toastError(R.string.signin_error_server);
    }

    @Override
    public void onQQBindedOtherUser(int channelType) {
        DialogMaker.dismissProgressDialog();
        vStart.setEnabled(true);

        // Every channelType other than QQ is labelled WeChat in the message.
        String channelStr = "微信";
        if (ChannelType.CHANNEL_TYPE_QQ == channelType) {
            channelStr = "QQ";
        }
        ToastUtils.toastError(getString(R.string.signin_error_channel_bind_other_user, channelStr));
    }

    @Override
    public void onOperationFailed() {
        DialogMaker.dismissProgressDialog();

        // No network gets the operation-failed dialog; otherwise the same server-error toast as
        // onServerError.
        if (!ApiUtil.isNetworkConnected()) {
            CommonDialogUtils.showOperationFailedDialog(this);
        } else {
            ToastUtils.toastError(R.string.signin_error_server);
        }
    }

    @Override
    public void initGender(int gender){
        // RadioGroup.check fires the checked-change listener, which sets mGender again and enables
        // next. A value that is neither male nor female leaves the radio group unchecked and next
        // unchanged.
        mGender = gender;

        if(IEntityUtils.GENDER_MALE == mGender) {
            vTitle.setText("确认性别");
            vRadioGroup.check(R.id.vMan);
            vStart.setEnabled(true);
        } else if(IEntityUtils.GENDER_FEMALE == mGender) {
            vTitle.setText("确认性别");
            vRadioGroup.check(R.id.vWoman);
            vStart.setEnabled(true);
        } else {
            vTitle.setText("选择性别");
        }
    }

    ///////////////////////////////////// mvp ////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // Does not call super, so back always opens LoginActivity with FROM_CANCEL instead of
        // returning to the previous screen.
        LoginActivity.start(mContext, LoginActivity.FROM_CANCEL);
    }

    @Override
    protected IGenderContract.IGenderView createView() {
        return this;
    }
}
