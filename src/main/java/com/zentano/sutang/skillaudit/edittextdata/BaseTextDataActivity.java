/*
 * Base screen for editing one text field of the seller application. Subclasses supply the title,
 * description, length limit, validity checks and an optional example image. The intent selects the
 * mode: in result mode, finish returns the trimmed text to the caller through setResult; otherwise
 * it passes the text to onSubmitData. A text watcher updates the counter, error tip and finish
 * button on every edit, and the finish button's enabled state also decides whether leaving asks
 * for confirmation.
 */
package com.zentano.sutang.skillaudit.edittextdata;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcuikit.activity.BaseBottomActionActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BottomTipDialog;
import com.zentano.sutang.R;

/**
 * 申请接单-文本资料编辑页面基类
 */
public abstract class BaseTextDataActivity<P extends BasePresenter<V>, V extends IBaseView>
        extends BaseBottomActionActivity<P, V>
        implements OnSubmitListener {
    /**
     * Intent key for the boolean that selects result mode; an absent extra means false.
     */
    protected static final String INTENT_FOR_RESULT = "INTENT_FOR_RESULT";
    /**
     * Intent key for the text used to prefill the editor.
     */
    protected static final String INTENT_CONTENT_TEXT = "INTENT_CONTENT_TEXT";
    /**
     * Key under which result mode returns the trimmed text; it is public so the launching screen
     * can read it.
     */
    public static final String INTENT_RESULT_CONTENT = "intent_result_content";

    protected String mContent;
    protected boolean mForResult;

    /**
     * Count shown in the counter before the watcher first runs.
     */
    private static final int CONTENT_INIT_LENGHT = 0;
    protected int mMaxContentLenght;

    protected TextView vCancel, vTitle, vDesc, vNameNum, vErrorTip, vExampleText;
    protected EditText vName;
    protected View vNameLine, vFinish;
    protected ImageView vExampleImg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        Intent intent = getIntent();
        // Without an intent the screen stays in submit mode with no prefilled text.
        if (intent == null) return;
        mForResult = intent.getBooleanExtra(INTENT_FOR_RESULT, false);
        mContent = intent.getStringExtra(INTENT_CONTENT_TEXT);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_text_data_apply_seller;
    }

    @Override
    protected void initContentView() {
        // The listener and data setup both use the views looked up here, so this must run before
        // them.
        super.initContentView();

        vCancel = (TextView) findViewById(R.id.vCancel);
        vTitle = (TextView) findViewById(R.id.vTitle);
        vDesc = (TextView) findViewById(R.id.vDesc);
        vName = (EditText) findViewById(R.id.vName);
        vNameLine = findViewById(R.id.vNameLine);
        vFinish = findViewById(R.id.vFinish);
        vNameNum = (TextView) findViewById(R.id.vNameNum);
        vErrorTip = (TextView) findViewById(R.id.vErrorTip);
        vExampleText = (TextView) findViewById(R.id.vExampleText);
        vExampleImg = (ImageView) findViewById(R.id.vExampleImg);

        // The subclass's cap is read once. The LengthFilter then truncates typed or pasted text;
        // with a cap of 20, a 25-character paste keeps only its first 20 characters.
        mMaxContentLenght = maxLenght();
        vName.setMaxEms(mMaxContentLenght);
        vName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxContentLenght) {
        }});

        vNameNum.setText(getString(R.string.process_count, CONTENT_INIT_LENGHT, mMaxContentLenght));
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onBack();
            }
        });

        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Leading and trailing spaces are trimmed before returning or submitting, so the
                // counter can show more characters than are sent.
                String content = vName.getText().toString().trim();
                if (mForResult) {
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_RESULT_CONTENT, content);
                    // The result is set before the activity exits, so the caller receives
                    // RESULT_OK together with the text.
                    BaseTextDataActivity.this.setResult(RESULT_OK, intent);
                    BaseTextDataActivity.this.exitActivity();
                } else {
                    BaseTextDataActivity.this.onSubmitData(content);
                }
            }
        });

        vName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The underline shows one color while the field has focus and a hint color
                // otherwise.
                if (hasFocus) {
                    vNameLine.setBackgroundResource(R.color.sutang_color_2_50);
                } else {
                    vNameLine.setBackgroundResource(R.color.text_hint_default);
                }
            }
        });

        vName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                vNameNum.setText(getString(R.string.process_count, s.length(), mMaxContentLenght));
                // A true result from showErrorTip hides the error tip, and false shows it.
                if (showErrorTip(s.toString())) {
                    vErrorTip.setVisibility(View.GONE);
                } else {
                    vErrorTip.setVisibility(View.VISIBLE);
                }
                // The finish button is enabled only while okBtnEnable accepts the current text;
                // onBack relies on this state.
                if (okBtnEnable(s.toString())) {
                    vFinish.setEnabled(true);
                } else {
                    vFinish.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        vTitle.setText(titleText());
        vDesc.setText(descText());
        // Prefilled text is placed with the cursor at its end; null or empty content leaves the
        // field untouched.
        if (!TextUtils.isEmpty(mContent)) {
            vName.setText(mContent);
            vName.setSelection(vName.getText().length());
        }

        // An examImage of 0 hides both the caption and the image; any other value is loaded as the
        // example, resized to 280 by 96 dp.
        if (examImage() == 0) {
            vExampleText.setVisibility(View.GONE);
            vExampleImg.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().load(examImage())
                    .resize(ScreenUtils.dp2Px(280), ScreenUtils.dp2Px(96))
                    .into(vExampleImg);
            vExampleText.setVisibility(View.VISIBLE);
            vExampleImg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // System back takes the same confirmation path as the cancel button.
        onBack();
    }


    protected void onBack() {
        // An enabled finish button is treated as input worth confirming before leaving; when it is
        // disabled, the screen closes at once.
        if (vFinish.isEnabled()) {
            showBackTip();
        } else {
            exitActivity();
        }
    }

    /**
     * Only the dialog's positive "exit" button closes the activity; the continue-editing choice
     * leaves the screen open.
     */
    private void showBackTip() {
        new BottomTipDialog()
                .setTitle(getString(R.string.exit_edit_tip))
                .setOk(getString(R.string.common_exit))
                .setCancel(getString(R.string.continue_edit))
                .setPositiveButtonClickListener(new BottomTipDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitActivity();
                    }
                })
                .show(getSupportFragmentManager(), "showBackTip");
    }

    protected abstract String descText();

    protected abstract String titleText();

    /**
     * Return true when the content needs no error tip.
     */
    protected abstract boolean showErrorTip(String content);

    /**
     * Maximum character count, read once during initContentView.
     */
    protected abstract int maxLenght();

    protected abstract boolean okBtnEnable(String content);

    /**
     * Drawable resource for the example image; the default of 0 hides the example section.
     */
    protected int examImage() {
        return 0;
    }
}
