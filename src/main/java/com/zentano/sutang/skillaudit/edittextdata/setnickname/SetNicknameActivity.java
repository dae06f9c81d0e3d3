/*
 * Nickname editing screen built on the shared text-data activity. Static helpers build the launch
 * intent carrying the current nickname. The overrides supply the title and description, a length
 * cap of 8 and validation against a pattern from string resources. Submitted text is handed to a
 * SetNicknamePresenter. Validation is split between okBtnEnable, which needs a pattern match and a
 * change from mContent, and showErrorTip, which is true for empty text or a match.
 */
package com.zentano.sutang.skillaudit.edittextdata.setnickname;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.edittextdata.BaseTextDataActivity;

import java.util.regex.Pattern;

public class SetNicknameActivity extends BaseTextDataActivity<SetNicknamePresenter, SetNicknameContract.INicknameView>
        implements SetNicknameContract.INicknameView {

    /**
     * Launches for a result with the current nickname as the initial text;
     * overridePendingTransition(0, 0) right after the start suppresses the default window
     * animation.
     */
    public static void startForResult(Activity context, String content, int requestCode) {
        Intent intent = new Intent(context, SetNicknameActivity.class);
        intent.putExtra(INTENT_FOR_RESULT, true);
        intent.putExtra(INTENT_CONTENT_TEXT, content);
        context.startActivityForResult(intent, requestCode);
        context.overridePendingTransition(0, 0);
    }

    /**
     * Builds the same for-result intent as startForResult but leaves launching, and the request
     * code, to the caller.
     */
    public static Intent newIntent(Context context, String content) {
        Intent intent = new Intent(context, SetNicknameActivity.class);
        intent.putExtra(INTENT_FOR_RESULT, true);
        intent.putExtra(INTENT_CONTENT_TEXT, content);
        return intent;
    }

    /**
     * Plain launch without the for-result flag, so INTENT_FOR_RESULT is not put in the intent.
     */
    public static void start(Context context, String nickname) {
        Intent intent = new Intent(context, SetNicknameActivity.class);
        intent.putExtra(INTENT_CONTENT_TEXT, nickname);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SetNicknamePresenter initPresenter() {
        return new SetNicknamePresenter();
    }

    @Override
    protected String titleText() {
        return getString(R.string.set_nickname_title);
    }

    @Override
    protected String descText() {
        return getString(R.string.update_nickname_desc);
    }

    @Override
    protected boolean showErrorTip(String text) {
        // Example: "" yields true through the length check before inputMatch runs; a non-empty
        // text that fails the pattern yields false.
        return text.length() == 0 || inputMatch(text);
    }

    @Override
    protected boolean okBtnEnable(String text) {
        // Unchanged text keeps the button disabled even when valid, e.g. mContent "abc" and text
        // "abc" gives false.
        return inputMatch(text) && !TextUtils.equals(text, mContent);
    }

    private boolean inputMatch(String text) {
        // The pattern is read from resources on each call, and Pattern.matches needs the whole
        // text to match, not just a substring.
        return !TextUtils.isEmpty(text) && Pattern.matches(getString(R.string.login_name_regexp), text);
    }

    @Override
    public void onSubmitData(String text) {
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
