/*
 * Edits the nickname on the shared text screen: input is capped at 8 characters and must fully
 * match the login_name_regexp pattern read from resources. The error tip shows only for non-empty
 * text that fails the pattern. Finish needs a match that differs from the original. On success,
 * the toast depends on whether the cached current user is a seller.
 */
package com.zentano.sutang.editdata.text.setnickname;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.text.BaseTextDataActivity;

import java.util.regex.Pattern;

public class SetNicknameActivity extends BaseTextDataActivity<SetNicknamePresenter, SetNicknameContract.INicknameView> implements SetNicknameContract.INicknameView {

    public static void start(Context context, String content) {
        Intent intent = new Intent(context, SetNicknameActivity.class);
        intent.putExtra(INTENT_CONTENT_TEXT, content);
        context.startActivity(intent);
    }

    /**
     * Builds the same intent as start for callers that launch it themselves.
     */
    public static Intent newIntent(Context context, String content) {
        Intent intent = new Intent(context, SetNicknameActivity.class);
        intent.putExtra(INTENT_CONTENT_TEXT, content);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SetNicknameContract.INicknameView createView() {
        return this;
    }

    @Override
    protected SetNicknamePresenter initPresenter() {
        return new SetNicknamePresenter();
    }

    @Override
    protected int maxLenght() {
        return 8;
    }

    @Override
    protected String titleText() {
        return getString(R.string.update_nickname_title);
    }

    @Override
    protected String descText() {
        return getString(R.string.update_nickname_desc);
    }

    @Override
    protected boolean showErrorTip(String s) {
        // Empty text hides the tip, so a cleared field is not flagged, yet okBtnEnable still keeps
        // Finish disabled for it.
        return s.length() == 0 || inputMatch(s);
    }

    @Override
    protected boolean okBtnEnable(String s) {
        return inputMatch(s) && !TextUtils.equals(s, mContent);
    }

    private boolean inputMatch(String s) {
        // Pattern.matches must match the whole string, and it compiles the resource pattern again
        // on every call, that is on every edit.
        return !TextUtils.isEmpty(s) && Pattern.matches(getString(R.string.login_name_regexp), s);
    }

    @Override
    public void onSubmitData(String nickName) {
        if (presenter != null) {
            presenter.setNickname(nickName);
        }
    }

    @Override
    public void onUpdateSuccess() {
        // Reads the user the presenter has just cached, so the seller check reflects the server's
        // reply whenever one was returned.
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user != null && user.isSeller()) {
            ToastUtils.toastSuccess(R.string.tips_apply_state_waiting);
            exitActivity();
            return;
        }
        super.onUpdateSuccess();
    }
}
