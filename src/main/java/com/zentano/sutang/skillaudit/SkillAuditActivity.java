/*
 * Entry screen of the skill audit flow: it shows the agreement artwork, requires the agreement
 * checkbox before the finish button starts user verification, and opens the agreement page in a
 * browser or, failing that, in an in-app web view. The static start overloads put either a
 * verified flag or a type code into the intent, and parseIntent reads them back. The submit type
 * shows the success screen and closes this one, the cancel type just closes it, and any other type
 * stores the verified flag. That flag, once set, skips loading the artwork and makes onCreate go
 * straight to skill setting.
 */
package com.zentano.sutang.skillaudit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pclogin.WebActivity;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.addskill.SkillSettingActivity;
import com.zentano.sutang.skillaudit.result.SubmitSuccessActivity;
import com.zentano.sutang.skillaudit.vertify.UserVerifyActivity;

public class SkillAuditActivity extends BaseUiActivity {
    private ImageView vBack;
    private ImageView vImgBgTop;
    private ImageView vImgBgBottom;
    private ImageView vImgDesc1;
    private ImageView vImgDesc2;
    private ImageView vImgDesc3;
    private ImageView vBtnFinish;
    private AppCompatCheckBox vPrivacyCheck;
    private TextView vPrivacyText;

    /**
     * Type codes read by parseIntent; a missing extra counts as TYPE_START, which is the only case
     * where INTENT_VERIFY is read.
     */
    public final static int TYPE_START = 0;
    public final static int TYPE_SUBMIT = 1;
    public final static int TYPE_CANCEL = 2;
    public final static String INTENT_VERIFY = "intent_verify";
    public final static String INTENT_TYPE = "INTENT_TYPE";

    /**
     * Set only in parseIntent, so onCreate and initContentView see true only if parseIntent ran
     * before them with INTENT_VERIFY set.
     */
    private boolean mVerified = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, SkillAuditActivity.class);
        context.startActivity(intent);
    }

    public static void start(Context context, boolean verified) {
        Intent intent = new Intent(context, SkillAuditActivity.class);
        intent.putExtra(INTENT_VERIFY, verified);
        context.startActivity(intent);
    }

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, SkillAuditActivity.class);
        intent.putExtra(INTENT_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);

        // Forwarding to skill setting happens only on creation; an intent delivered later through
        // onNewIntent updates mVerified but starts nothing.
        if (mVerified) {
            SkillSettingActivity.start(mContext);
        }
        setSwipeBackEnable(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent must come before parseIntent, since parseIntent reads getIntent() and would
        // otherwise see the intent this activity was first started with.
        if (intent != null) {
            setIntent(intent);
            parseIntent();
        }
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Example: start(context, TYPE_CANCEL) from the skill-setting cancel dialog lands in the
        // second branch and closes this screen; start(context, true) carries no type, defaults to
        // TYPE_START and sets mVerified.
        int type = intent.getIntExtra(INTENT_TYPE, TYPE_START);
        if (TYPE_SUBMIT == type) {
            SubmitSuccessActivity.start(mContext);
            exitActivity();
        } else if (TYPE_CANCEL == type) {
            exitActivity();
        } else {
            mVerified = intent.getBooleanExtra(INTENT_VERIFY, false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_skill_audit;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        headerLayout.setVisibility(View.GONE);

        vBack = (ImageView) findViewById(R.id.vBack);
        vImgBgTop = (ImageView) findViewById(R.id.vImgBgTop);
        vImgBgBottom = (ImageView) findViewById(R.id.vImgBgBottom);
        vImgDesc1 = (ImageView) findViewById(R.id.vImgDesc1);
        vImgDesc2 = (ImageView) findViewById(R.id.vImgDesc2);
        vImgDesc3 = (ImageView) findViewById(R.id.vImgDesc3);
        vBtnFinish = (ImageView) findViewById(R.id.vBtnFinish);
        vPrivacyCheck = (AppCompatCheckBox) findViewById(R.id.vPrivacyCheck);
        vPrivacyText = (TextView) findViewById(R.id.vPrivacyText);
        vPrivacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Artwork is loaded only when mVerified is false; in the verified case onCreate starts
        // skill setting instead.
        if (!mVerified) {
            ImageLoader.getInstance().load(R.drawable.privacy_bg_top).into(vImgBgTop);
            ImageLoader.getInstance().load(R.drawable.privacy_bg_bottom).into(vImgBgBottom);
            ImageLoader.getInstance().load(R.drawable.privacy_desc_1).into(vImgDesc1);
            ImageLoader.getInstance().load(R.drawable.privacy_desc_2).into(vImgDesc2);
            ImageLoader.getInstance().load(R.drawable.privacy_desc_3).into(vImgDesc3);
            ImageLoader.getInstance().load(R.drawable.privacy_btn_ok).into(vBtnFinish);
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });

        vBtnFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The agreement checkbox gates verification; while it is unchecked, a click only
                // shows an error toast and nothing starts.
                if (!vPrivacyCheck.isChecked()) {
                    ToastUtils.toastError("请先阅读并同意《酥糖主播协议》");
                    return;
                }
                UserVerifyActivity.start(mContext);
            }
        });

        vPrivacyText.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onPrivacyClick("https://www.appvendor.example/app/anchor-agreement.html");
            }
        });
    }



    /**
     * Tries an external ACTION_VIEW first; if startActivity throws, for example when no app can
     * handle the address, it falls back to WebActivity with the address in the "url" extra, and if
     * that also throws it only logs a warning.
     */
    private void onPrivacyClick(String url) {
        Uri uri = Uri.parse(url);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e1) {
            try {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } catch (Exception e2) {
                Logger.w(TAG + " onPrivacyClick exception = " + e2.toString());
            }
        }
    }

}
