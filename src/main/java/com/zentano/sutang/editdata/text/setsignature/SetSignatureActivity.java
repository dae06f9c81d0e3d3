/*
 * Lets the user edit their signature text on top of a shared text-editing base activity, filling
 * in only its hooks: title, description, the 20-character limit, when the confirm button is
 * enabled, and what submitting does. Submitting passes the text to SetSignaurePresenter. On
 * success it shows the tips_apply_state_waiting toast and closes the screen.
 */
package com.zentano.sutang.editdata.text.setsignature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.text.BaseTextDataActivity;

public class SetSignatureActivity extends
    BaseTextDataActivity<SetSignaurePresenter, SetSignatureContract.ISignaureView> implements
    SetSignatureContract.ISignaureView {

  /**
   * Limit handed to the base class through maxLenght.
   */
  private static final int CONTENT_MAX_LENGHT = 20;

  /**
   * The current signature travels as the INTENT_CONTENT_TEXT extra of a plain startActivity call,
   * so no result comes back to the caller.
   */
  public static void start(Activity context, String content) {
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
    return getString(R.string.update_signature_title);
  }

  @Override
  protected String descText() {
    return getString(R.string.update_signature_desc);
  }

  @Override
  protected boolean okBtnEnable(String currentValue) {
    // Enabled only when the input differs from mContent, so "hi" against "hi" gives false;
    // TextUtils.equals also treats two nulls as equal.
    return !TextUtils.equals(currentValue, mContent);
  }

  @Override
  public void onSubmitData(String content) {
    // Without a presenter the submit is silently dropped.
    if (presenter != null) {
      presenter.setSignature(content);
    }
  }

  @Override
  public void onUpdateSuccess() {
    ToastUtils.toastSuccess(R.string.tips_apply_state_waiting);
    exitActivity();
  }

  @Override
  protected SetSignatureContract.ISignaureView createView() {
    return this;
  }

  @Override
  protected int maxLenght() {
    return CONTENT_MAX_LENGHT;
  }

  @Override
  protected boolean showErrorTip(String content) {
    // Returns true for every content value.
    return true;
  }
}
