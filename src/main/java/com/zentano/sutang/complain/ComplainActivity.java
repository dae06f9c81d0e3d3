/*
 * Shows one user's avatar and name, and offers to open that user's profile, to block or unblock
 * them, or to file a complaint. newIntent packs a chat id and the user into extras. initData reads
 * them back and asks the presenter for the current block state, which initBlackSuccess then writes
 * into the label and into mBlack. Tapping the block row opens a confirmation dialog whose wording
 * depends on mBlack. Confirming calls tryToPullBlack, which blocks or unblocks, and
 * updateBlackStateSuccess then flips the label and mBlack. The activity acts as its own presenter
 * view, because createView returns this.
 */
package com.zentano.sutang.complain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.view.ShapedImageView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.complaint.ComplaintActivity;
import com.zentano.sutang.personal.PersonalActivity;
import com.zentano.sutang.personal.UserDetailActivity;
import com.zentano.sutang.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("ConstantConditions")
public class ComplainActivity extends BasePresenterActivity<ComplainPresenter, ComplainContract.IView>
        implements ComplainContract.IView {

    /**
     * Extra key for the long chat id. initData falls back to 0 when it is absent.
     */
    public static final String ARG_FROM_CHAT_ID = "fromChatId";

    /**
     * Extra key for the Parcelable UserEntity that initData reads back with getParcelableExtra.
     */
    public static final String ARG_USER = "user";

    private ViewGroup vHeadLayout;
    private View vHeadBack;

    private ViewGroup vUserInfo;
    private ShapedImageView vAvatar;
    private TextView vUserName;
    private TextView vPersonalText;
    private View vGoPersonal;

    private ViewGroup vComplainLayout;
    private ViewGroup vComplaintLayout;

    private TextView vComplainText;

    /**
     * Read from the intent in initData, defaulting to 0.
     */
    private long mChatId;
    /**
     * Null when the intent carries no user. In that case the header stays empty and no block
     * request is made.
     */
    private UserEntity mUser;
    /**
     * Latest known block state of mUser. It starts false, so until initBlack answers, the dialog
     * offers to block.
     */
    private AtomicBoolean mBlack = new AtomicBoolean(false);

    public static Intent newIntent(Context context, long fromChatId, @NonNull UserEntity user) {
        Intent intent = new Intent(context, ComplainActivity.class);
        intent.putExtra(ARG_FROM_CHAT_ID, fromChatId);
        intent.putExtra(ARG_USER, user);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        // status bar
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected ComplainContract.IView createView() {
        return this;
    }

    @Override
    protected ComplainPresenter initPresenter() {
        return new ComplainPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_complain;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // 去掉默认标题栏
        headerLayout.setVisibility(View.GONE);

        // 详情头部
        vHeadLayout = findViewById(R.id.vHeadLayout);
        vHeadBack = findViewById(R.id.vHeadBack);

        vUserInfo = findViewById(R.id.vUserInfo);
        vAvatar = findViewById(R.id.vAvatar);
        vUserName = findViewById(R.id.vUserName);
        vPersonalText = findViewById(R.id.vPersonalText);
        vGoPersonal = findViewById(R.id.vGoPersonal);

        vComplainLayout = findViewById(R.id.vComplainLayout);
        vComplaintLayout = findViewById(R.id.vComplaintLayout);
        vComplainText = findViewById(R.id.vComplainText);

        // The header's top margin is set to the status bar height, so the header sits below the
        // translucent status bar that onCreate sets up.
        ViewGroup.MarginLayoutParams headMarLp = (ViewGroup.MarginLayoutParams) vHeadLayout.getLayoutParams();
        headMarLp.topMargin = StatusBarUtils.getStatusBarHeight(this);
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
        vUserInfo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Only sellers have a profile to open. SPAN_COUNT above 1 opens PersonalActivity;
                // otherwise UserDetailActivity opens.
                if (mUser != null && mUser.isSeller()) {
                    if (ConfigurationCenter.SPAN_COUNT > 1) {
                        startActivity(PersonalActivity.newIntent(ComplainActivity.this, mUser));
                    } else {
                        startActivity(UserDetailActivity.newIntent(ComplainActivity.this, mUser));
                    }
                }
            }
        });
        vComplainLayout.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                showBlackDialog();
            }
        });
        vComplaintLayout.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the complaint screen for the shown user's id.
                ComplaintActivity.start(ComplainActivity.this, mUser.userId);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // 获取聊天id
        mChatId = getIntent().getLongExtra(ARG_FROM_CHAT_ID, 0);
        // 获取用户
        mUser = getIntent().getParcelableExtra(ARG_USER);
        // Only sellers get the profile hint and arrow. initBlack is called only when a user is
        // present, so without one mBlack stays false.
        if (mUser != null) {
            if (mUser.isSeller()) {
                vPersonalText.setVisibility(View.VISIBLE);
                vGoPersonal.setVisibility(View.VISIBLE);
            }
            // The image is resized to the avatar view's current width and height.
            ImageLoader.getInstance().load(mUser.avatar).placeholder(R.drawable.common_avatar_placeholder)
                    .resize(vAvatar.getWidth(), vAvatar.getHeight()).into(vAvatar);
            vUserName.setText(mUser.getDisplayName());
            presenter.initBlack(mUser.userId);
        }
    }

    /**
     * Chooses the direction from mBlack: when mBlack is true the user is unblocked, otherwise
     * blocked. The outcome returns through updateBlackStateSuccess or updateBlackStateFailed.
     */
    private void tryToPullBlack() {
        if (mUser == null) {
            return;
        }
        if (mBlack.get()) {
            presenter.leftBlackUser(mUser.userId);
        } else {
            presenter.blackUser(mUser.userId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the personal screen's request code is acted on. It passes
        // RESULT_OK to this activity's caller and closes the screen; every other result is
        // ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case Constants.REQUEST_CODE_FROM_COMPLAIN_TO_PERSONAL:
                setResult(RESULT_OK);
                exitActivity();
                break;
            default:
                break;
        }
    }

    private void showBlackDialog() {
        // mBlack is read when the dialog is built, so the tip and OK label match the state at that
        // moment. The positive button runs tryToPullBlack.
        CommonDialog dialog = new CommonDialog()
                .setContent(getString(mBlack.get() ? R.string.unblock_tips : R.string.block_tips))
                .setCancel(getString(R.string.cancel))
                .setContentSize(14)
                .setOk(getString(mBlack.get() ? R.string.action_unblock : R.string.action_block))
                .setState(CommonDialog.DialogState.NORMAL)
                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        tryToPullBlack();
                    }
                });
        dialog.show(getSupportFragmentManager(), "block_dialog");
    }

    @Override
    public void updateBlackStateSuccess(boolean black) {
        // The toast and the label both follow the new state: after a block, the label offers
        // unblocking.
        ToastUtils.toastNormal((black ? "拉黑" : "解除拉黑") + "成功");
        vComplainText.setText(black ? "解除拉黑" : "拉黑");
        mBlack.set(black);
    }

    @Override
    public void updateBlackStateFailed(int code) {
        // mBlack has not changed yet on failure, so the message names the attempted action. For
        // example, mBlack false means a block was tried, and the block wording is shown.
        ToastUtils.toastNormal((mBlack.get() ? "解除拉黑" : "拉黑") + "失败,code = " + code);
    }

    @Override
    public void initBlackSuccess(boolean black) {
        Logger.d(TAG + "::initBlackSuccess black = " + black);
        // Sets the initial label and state without a toast.
        vComplainText.setText(black ? "解除拉黑" : "拉黑");
        mBlack.set(black);
    }

    @Override
    public void initBlackFailed(int code) {
        // Only logs, leaving the label and mBlack at their defaults.
        Logger.i(TAG + "::initBlackFailed code = " + code);
    }
}
