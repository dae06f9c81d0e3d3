/*
 * Screen for finding a seller by username and inviting them into the current union. Typing enables
 * the lookup button and emptying the field resets the screen. A lookup click clears the result
 * area and asks the presenter, whose callbacks then show either the seller panel or a not-found
 * line. The add button, shown only for a seller in state 0, opens a confirm dialog that invites
 * the looked-up member by user id; on success the member is redrawn as waiting for confirmation.
 */
package com.zentano.sutang.union.addmember;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BaseBottomActionActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.TextSpanUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.R;

import java.util.concurrent.TimeUnit;

public class UnionAddMemberActivity extends BaseBottomActionActivity<AddMemberPresenter, AddMemberContract.IAddMemberView> implements AddMemberContract.IAddMemberView {
    private TextView vCancel;
    private EditText vEtUsername;

    private View vResultLayout;
    private ImageView vAvatar;
    private TextView vNickname;
    private TextView vUsername;
    private TextView vAddSeller;
    private TextView vLookupNone;
    private TextView vSellerState;

    private TextView vLookup;

    /**
     * Last lookup result, kept even when it is shown as not found, and cleared by reset. The
     * confirm dialog and the invitation success handler both act on it.
     */
    private UnionMemberEntity mUnionMember;

    /**
     * overridePendingTransition(0, 0) right after starting suppresses the transition animation.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, UnionAddMemberActivity.class));
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // The listeners and UI helpers below use these fields without null checks, so they depend
        // on this binding.
        vCancel = (TextView) findViewById(R.id.vCancel);
        vEtUsername = (EditText) findViewById(R.id.vEtUsername);

        vResultLayout = findViewById(R.id.vResultLayout);
        vAvatar = (ImageView) findViewById(R.id.vAvatar);
        vNickname = (TextView) findViewById(R.id.vNickname);
        vUsername = (TextView) findViewById(R.id.vUsername);
        vAddSeller = (TextView) findViewById(R.id.vAddSeller);
        vLookupNone = (TextView) findViewById(R.id.vLookupNone);
        vSellerState = (TextView) findViewById(R.id.vSellerState);

        vLookup = (TextView) findViewById(R.id.vLookup);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vEtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty. For example, "  " trims to "", which
                // drops the previous result and disables lookup; any other text enables it.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    reset();
                } else {
                    vLookup.setEnabled(true);
                }
            }
        });

        // throttleFirst lets the first click through and drops further clicks within 500 ms, so a
        // double tap fires once. bindLifecycle ties the subscription to this activity.
        RxView.clicks(vCancel)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(this.bindLifecycle())
                .subscribe(new BaseObserver<Object>(this) {
                    @Override
                    public void onNext(Object o) {
                        exitActivity();
                    }
                });

        RxView.clicks(vLookup)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(this.bindLifecycle())
                .subscribe(new BaseObserver<Object>(this) {
                    @Override
                    public void onNext(Object o) {
                        // The old result is hidden first so it doesn't stay on screen while the
                        // new lookup is pending. The trimmed text is sent, matching the emptiness
                        // check in afterTextChanged.
                        clearUI();
                        if (presenter != null) {
                            presenter.lookupSellerByUsername(vEtUsername.getText().toString().trim());
                        }
                    }
                });

        RxView.clicks(vAddSeller)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(this.bindLifecycle())
                .subscribe(new BaseObserver<Object>(this) {
                    @Override
                    public void onNext(Object o) {
                        // The click only asks for confirmation; the invitation is sent from the
                        // dialog's positive button.
                        showAddSellerTipDialog();
                    }
                });
    }

    private void reset() {
        mUnionMember = null;
        clearUI();
        vLookup.setEnabled(false);
    }

    private void showAddSellerTipDialog() {
        new CommonDialog()
                .setOk(getString(R.string.add))
                .setCancel(getString(R.string.cancel))
                .setContent(getString(R.string.add_seller_tip))
                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The result may have been cleared by reset while the dialog was open, so
                        // it is checked again. The invitation uses the user id, not the typed
                        // username.
                        if (mUnionMember != null && mUnionMember.userEntity != null) {
                            if (presenter != null) {
                                presenter.sendInvitation(mUnionMember.userEntity.userId);
                            }
                        }
                    }
                }).show(getSupportFragmentManager(), "showAddSellerTipDialog");
    }

    @Override
    protected AddMemberPresenter initPresenter() {
        return new AddMemberPresenter();
    }

    @Override
    public void errorNetwork() {
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    @Override
    public void onGetSellerSuccess(String username, UnionMemberEntity unionMember) {
        // A null result or user, or a userId of 0 or less, also counts as not found. For example,
        // state 3 with userId 42 reaches showSeller, while state 6 with the same id shows the
        // not-found line.
        mUnionMember = unionMember;
        // states 5, 6 and 7 are shown as not found
        if (mUnionMember == null || mUnionMember.userEntity == null || mUnionMember.userEntity.userId <= 0 ||
                mUnionMember.state == 5 ||
                mUnionMember.state == 6 ||
                mUnionMember.state == 7) {
            showEmptyUI(username);
        } else {
            showSeller(mUnionMember);
        }
    }

    @Override
    public void onLookupError(String username) {
        showEmptyUI(username);
    }

    @Override
    public void onSendInvitationSuccess(long sellerId) {
        // The local state is set to 2 so that showSeller redraws this member as waiting for
        // confirmation and hides the add button without a new lookup.
        ToastUtils.toastSuccess("邀请发送成功");
        if (mUnionMember != null) {
            mUnionMember.state = 2;
            showSeller(mUnionMember);
        }
    }

    @Override
    public void onSendInvitationError() {
        ToastUtils.toastError("邀请发送失败，请稍后再试");
    }

    @Override
    public void unionIsNull() {
        ToastUtils.toastSuccess("公会不存在");
    }

    @Override
    protected AddMemberContract.IAddMemberView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_union_add_member;
    }

    private void clearUI() {
        // The whole result area and every seller view are hidden, leaving nothing shown until a
        // callback arrives.
        vResultLayout.setVisibility(View.GONE);
        vLookupNone.setVisibility(View.GONE);
        hideSellerpanel();
    }

    private void showEmptyUI(String username) {
        hideSellerpanel();
        // The not-found line is the lookup_none_username string formatted with the searched
        // username; the seller panel is hidden first so only this line shows.
        vLookupNone.setText(getString(R.string.lookup_none_username, username));
        vLookupNone.setVisibility(View.VISIBLE);
        vResultLayout.setVisibility(View.VISIBLE);
    }

    private void hideSellerpanel() {
        vAvatar.setVisibility(View.GONE);
        vNickname.setVisibility(View.GONE);
        vUsername.setVisibility(View.GONE);
        vSellerState.setVisibility(View.GONE);
        vAddSeller.setVisibility(View.GONE);
    }

    private void showSeller(UnionMemberEntity unionMember) {
        // An invalid member returns early and leaves whatever was already shown unchanged.
        if (unionMember == null || unionMember.userEntity == null || unionMember.userEntity.userId <= 0) {
            return;
        }
        // The avatar is requested at 56 dp square, with the placeholder shown while it loads and
        // if it fails.
        ImageLoader.getInstance()
                .load(unionMember.userEntity.avatar)
                .placeholder(R.drawable.common_avatar_placeholder)
                .error(R.drawable.common_avatar_placeholder)
                .resize(ScreenUtils.dp2Px(56), ScreenUtils.dp2Px(56))
                .into(vAvatar);
        vNickname.setText(unionMember.userEntity.getDisplayName());
        // The username line is username_with formatted with the username, and only the username
        // part is coloured with sutang_color_2_50.
        vUsername.setText(TextSpanUtils.getColorSpannable(ContextCompat.getColor(mContext, R.color.sutang_color_2_50),
                getString(R.string.username_with, unionMember.userEntity.userName), unionMember.userEntity.userName));
        // For the user's own account, neither the add button nor a state line is shown.
        if (PcUserManager.getInstance().isCurrentUser(unionMember.userEntity.userId)) {
            vAddSeller.setVisibility(View.GONE);
            vSellerState.setVisibility(View.GONE);
        } else if (unionMember.state == 0) {
            vAddSeller.setVisibility(View.VISIBLE);
            vSellerState.setVisibility(View.GONE);
        } else {
            // States 1 to 4 each get a label, and any other non-zero state gets an empty one. For
            // example, state 2 shows state_waiting_confirm.
            switch (unionMember.state) {
                case 1:
                    vSellerState.setText(R.string.state_been_in_union);
                    break;
                case 2:
                    vSellerState.setText(R.string.state_waiting_confirm);
                    break;
                case 3:
                    vSellerState.setText(R.string.state_been_in_other_union);
                    break;
                case 4:
                    vSellerState.setText(R.string.state_been_invited_other);
                    break;
                default:
                    vSellerState.setText("");
                    break;
            }
            vAddSeller.setVisibility(View.GONE);
            vSellerState.setVisibility(View.VISIBLE);
        }
        // These are set last so every branch ends with the seller panel shown and the not-found
        // line hidden.
        vAvatar.setVisibility(View.VISIBLE);
        vNickname.setVisibility(View.VISIBLE);
        vUsername.setVisibility(View.VISIBLE);
        vLookupNone.setVisibility(View.GONE);
        vResultLayout.setVisibility(View.VISIBLE);
    }
}
