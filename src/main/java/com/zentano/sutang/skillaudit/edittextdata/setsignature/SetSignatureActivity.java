/*
 * Signature editing screen built on the shared text-data activity. Launch helpers pass the current
 * signature in the intent. The overrides set the title, the description, an example image, a
 * 20-character cap and a rule that enables OK only when the text differs from mContent.
 * showErrorTip returns true for every text, so no content check applies.
 */
package com.zentano.sutang.skillaudit.edittextdata.setsignature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.edittextdata.BaseTextDataActivity;

public class SetSignatureActivity extends BaseTextDataActivity<SetSignaurePresenter, SetSignatureContract.ISignaureView>
        implements SetSignatureContract.ISignaureView {

    /**
     * Cap returned by maxLenght.
     */
    private static final int CONTENT_MAX_LENGHT = 20;

    /**
     * Same launch flow as the nickname screen: flags the intent for a result, passes the initial
     * text and disables the transition animation.
     */
    public static void startForResult(Activity context, String content, int requestCode) {
        Intent intent = new Intent(context, SetSignatureActivity.class);
        intent.putExtra(INTENT_FOR_RESULT, true);
        intent.putExtra(INTENT_CONTENT_TEXT, content);
        context.startActivityForResult(intent, requestCode);
        context.overridePendingTransition(0,0);
    }

    public static void start(Context context, String content) {
        Intent intent = new Intent(context, SetSignatureActivity.class);
        intent.putExtra(INTENT_CONTENT_TEXT, content);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SetSignaurePresenter initPresenter() {
        return new SetSignaurePresenter();
    }

    @Override
    protected String titleText() {
        return getString(R.string.set_signature_title);
    }

    @Override
    protected String descText() {
        return getString(R.string.update_signature_desc);
    }

    @Override
    protected boolean okBtnEnable(String text) {
        // Only a change matters here, so empty text is accepted unless mContent is empty too.
        // Example: mContent "hi" and text "" gives true; TextUtils.equals treats two nulls as
        // equal.
        return !TextUtils.equals(text, mContent);
    }

    @Override
    protected boolean showErrorTip(String text) {
        return true;
    }

    @Override
    public void onSubmitData(String text) {
    }

    @Override
    protected SetSignatureContract.ISignaureView createView() {
        return this;
    }

    @Override
    protected int examImage() {
        // Drawable handed to the base class through the examImage hook.
        return R.drawable.apply_seller_exam_signature;
    }

    @Override
    protected int maxLenght() {
        return CONTENT_MAX_LENGHT;
    }

}
