/*
 * Fragment form of the nickname editor, with the same length cap of 8, the same resource pattern
 * check and the same hand-off of submitted text to SetNicknamePresenter; only the title resource
 * differs from the activity.
 */
package com.zentano.sutang.skillaudit.edittextdata.setnickname;

import android.text.TextUtils;

import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.edittextdata.BaseTextDataFragment;

import java.util.regex.Pattern;

public class SetNicknameFragment extends BaseTextDataFragment<SetNicknamePresenter, SetNicknameContract.INicknameView> implements SetNicknameContract.INicknameView {

    @Override
    protected SetNicknamePresenter initPresenter() {
        return new SetNicknamePresenter();
    }

    @Override
    protected String titleText() {
        return getString(R.string.update_nickname_title);
    }

    @Override
    protected boolean showErrorTip(String text) {
        // True for empty text or text that fully matches the login-name pattern, false for any
        // other text.
        return text.length() == 0 || inputMatch(text);
    }

    @Override
    protected boolean okBtnEnable(String text) {
        // Enabled only for a nickname that matches the pattern and differs from mContent.
        return inputMatch(text) && !TextUtils.equals(text, mContent);
    }

    private boolean inputMatch(String text) {
        return !TextUtils.isEmpty(text) && Pattern.matches(getString(R.string.login_name_regexp), text);
    }

    @Override
    public void onSubmitData(String text) {
        // The null check makes submission do nothing, instead of throwing, when no presenter
        // exists.
        if (presenter != null) {
            presenter.setNickname(text);
        }
    }

    @Override
    protected SetNicknameContract.INicknameView createView() {
        return this;
    }

    @Override
    protected int maxLenght() {
        return 8;
    }

}
