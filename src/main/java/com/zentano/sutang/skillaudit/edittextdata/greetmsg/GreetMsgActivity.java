/*
 * Screen for editing a short greeting text, built on BaseTextDataActivity. It supplies that base
 * with a title, an example image, a description, a 20-character limit and the rule for enabling
 * the OK button, and acts as its own view for GreetMsgPresenter. Callers open it with
 * startForResult or start, and both put the given text under INTENT_CONTENT_TEXT.
 */
package com.zentano.sutang.skillaudit.edittextdata.greetmsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.edittextdata.BaseTextDataActivity;

public class GreetMsgActivity extends BaseTextDataActivity<GreetMsgPresenter, SetGreetMsgContract.ISetGreetMsgView>
        implements SetGreetMsgContract.ISetGreetMsgView {
    private static final int CONTENT_MAX_LENGHT = 20;

    /**
     * Marks the launch as for-result through INTENT_FOR_RESULT, and passes 0, 0 to
     * overridePendingTransition so the screen appears without an enter animation.
     */
    public static void startForResult(Activity activity, String text, int requestCode) {
        Intent intent = new Intent(activity, GreetMsgActivity.class);
        intent.putExtra(INTENT_FOR_RESULT, true);
        intent.putExtra(INTENT_CONTENT_TEXT, text);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(0, 0);
    }

    public static void start(Context context, String text) {
        Intent intent = new Intent(context, GreetMsgActivity.class);
        intent.putExtra(INTENT_CONTENT_TEXT, text);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SetGreetMsgContract.ISetGreetMsgView createView() {
        return this;
    }

    @Override
    protected GreetMsgPresenter initPresenter() {
        return new GreetMsgPresenter();
    }

    @Override
    protected String titleText() {
        return getString(R.string.set_greet_msg_title);
    }

    @Override
    protected int examImage() {
        return R.drawable.apply_seller_greet_example;
    }

    @Override
    protected String descText() {
        return getString(R.string.update_greet_msg_desc);
    }

    /**
     * Returns true whatever text is given.
     */
    @Override
    protected boolean showErrorTip(String text) {
        return true;
    }

    @Override
    protected boolean okBtnEnable(String newText) {
        // OK is enabled only for text that is non-empty and differs from mContent; for example,
        // with mContent "hello", typing "hello" again leaves it disabled and "hello!" enables it.
        return !TextUtils.isEmpty(newText) && !TextUtils.equals(newText, mContent);
    }

    @Override
    protected int maxLenght() {
        return CONTENT_MAX_LENGHT;
    }

    @Override
    public void onSubmitData(String newText) {
    }
}
