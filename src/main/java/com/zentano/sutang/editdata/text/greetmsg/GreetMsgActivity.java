/*
 * Edits the greeting message on the shared text screen: input is capped at 20 characters, the
 * error tip never shows, and Finish is enabled for any non-empty text that differs from the
 * original. Submissions go to GreetMsgPresenter, and success shows a success-style toast in place
 * of the base one.
 */
package com.zentano.sutang.editdata.text.greetmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.text.BaseTextDataActivity;

public class GreetMsgActivity extends BaseTextDataActivity<GreetMsgPresenter, SetGreetMsgContract.ISetGreetMsgView> implements SetGreetMsgContract.ISetGreetMsgView {

    private static final int CONTENT_MAX_LENGHT = 20;

    /**
     * Launches the editor prefilled with content; null gives an empty field.
     */
    public static void start(Context context, String content) {
        Intent intent = new Intent(context, GreetMsgActivity.class);
        intent.putExtra(INTENT_CONTENT_TEXT, content);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The activity acts as its own view, so presenter callbacks land on the methods of this class.
     */
    @Override
    protected SetGreetMsgContract.ISetGreetMsgView createView() {
        return this;
    }

    @Override
    protected GreetMsgPresenter initPresenter() {
        return new GreetMsgPresenter();
    }

    @Override
    protected int maxLenght() {
        return CONTENT_MAX_LENGHT;
    }

    @Override
    protected String titleText() {
        return getString(R.string.update_greet_msg_title);
    }

    @Override
    protected String descText() {
        return getString(R.string.update_greet_msg_desc);
    }

    @Override
    protected boolean showErrorTip(String s) {
        // Always true, so the error tip stays hidden whatever is typed.
        return true;
    }

    @Override
    protected boolean okBtnEnable(String s) {
        // Compares the untrimmed text, so "hi " counts as a change from an original "hi".
        return !TextUtils.isEmpty(s) && !TextUtils.equals(s, mContent);
    }

    @Override
    public void onSubmitData(String content) {
        // When presenter is null, the submission is dropped without feedback.
        if (presenter != null) {
            presenter.setGreetMsg(content);
        }
    }

    @Override
    public void onUpdateSuccess() {
        ToastUtils.toastSuccess(R.string.tips_apply_state_waiting);
        exitActivity();
    }
}
