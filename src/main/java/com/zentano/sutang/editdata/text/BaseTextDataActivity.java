/*
 * Runs a one-field text editor screen that subclasses shape by supplying the title, description,
 * length cap and validation rules. parseIntent keeps the starting text in mContent, and
 * initContentView binds the views and applies the cap. initViewListener then wires cancel, finish,
 * focus, text and Enter handling, and initData fills the labels and prefills the field; both of
 * these use the views that initContentView binds. Each edit re-runs the subclass's showErrorTip
 * and okBtnEnable, and the enabled state of Finish then serves as the flag for a valid, changed
 * entry that both Enter and back handling read. Submission goes to onSubmitData, and the presenter
 * answers through onUpdateSuccess, errorNetwork or onServerError.
 */
package com.zentano.sutang.editdata.text;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BottomTipDialog;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.IBaseEditView;
import com.zentano.sutang.skillaudit.edittextdata.OnSubmitListener;

public abstract class BaseTextDataActivity<P extends BasePresenter<V>, V extends IBaseEditView> extends BasePresenterActivity<P, V> implements IBaseEditView, OnSubmitListener {

    public static final String INTENT_RESULT_CONTENT = "INTENT_RESULT_CONTENT";

    /**
     * Extra holding the text to prefill; it is also kept in mContent so that subclasses can reject
     * unchanged input.
     */
    protected static final String INTENT_CONTENT_TEXT = "INTENT_CONTENT_TEXT";

    /**
     * Starting count for the counter label; for example, the greeting screen starts by formatting
     * process_count with 0 and 20.
     */
    private static final int CONTENT_INIT_LENGHT = 0;

    protected TextView vCancel;

    protected TextView vTitle;

    protected TextView vDesc;

    protected EditText vName;

    protected View vNameLine;

    protected TextView vNameNum;

    protected TextView vErrorTip;

    protected TextView vFinish;

    /**
     * Original text from the intent; it stays null when the intent or the extra is absent.
     */
    protected String mContent;

    /**
     * Cached result of maxLenght(), used both by the input filter and as the limit in the counter.
     */
    protected int mMaxContentLenght;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_text_data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        // A null intent leaves mContent null, so the field starts empty.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        mContent = intent.getStringExtra(INTENT_CONTENT_TEXT);
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // Hides the inherited header, because this layout has its own title, cancel and finish
        // views.
        headerLayout.setVisibility(View.GONE);

        vCancel = findViewById(R.id.vCancel);
        vTitle = findViewById(R.id.vTitle);
        vDesc = findViewById(R.id.vDesc);
        vName = findViewById(R.id.vName);
        vNameLine = findViewById(R.id.vNameLine);
        vNameNum = findViewById(R.id.vNameNum);
        vErrorTip = findViewById(R.id.vErrorTip);
        vFinish = findViewById(R.id.vFinish);

        // The LengthFilter cuts typed or pasted text at mMaxContentLenght characters, while
        // setMaxEms only sets the field's width in ems.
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
                // The text is trimmed before it is submitted, but the watcher checks the untrimmed
                // text, so spaces count toward the limit and the checks yet are dropped on send.
                String content = vName.getText().toString().trim();
                onSubmitData(content);
            }
        });

        // Highlights the underline while the field has focus and restores the hint color when it
        // loses focus.
        vName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
                // The counter uses the raw length, so with a limit of 8, typing "abc" formats
                // process_count with 3 and 8.
                vNameNum.setText(getString(R.string.process_count, s.length(), mMaxContentLenght));

                // showErrorTip returns true when the text is acceptable, so true hides the tip.
                if (showErrorTip(s.toString())) {
                    vErrorTip.setVisibility(View.GONE);
                } else {
                    vErrorTip.setVisibility(View.VISIBLE);
                }

                // Every edit recomputes this enabled state, which is what Enter and onBack read.
                if (okBtnEnable(s.toString())) {
                    vFinish.setEnabled(true);
                } else {
                    vFinish.setEnabled(false);
                }

            }
        });

        vName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter acts, so a single press does not submit twice.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    showKeyboard(false);
                    String content = vName.getText().toString().trim();
                    // Enter submits only what Finish would: it rejects empty or unchanged text, and
                    // text that okBtnEnable has left Finish disabled for, and returns false so the
                    // key falls through to default handling.
                    if (TextUtils.isEmpty(content) || TextUtils.equals(mContent, content) || !vFinish.isEnabled()) {
                        return false;
                    }
                    onSubmitData(content);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        vTitle.setText(titleText());

        vDesc.setText(descText());

        vFinish.setText(finishText());

        if (!TextUtils.isEmpty(mContent)) {
            vName.setText(mContent);
            // Puts the cursor at the end of the prefilled text, so typing appends to it.
            vName.setSelection(vName.getText().length());
        }
        vName.setFocusable(true);
        vName.setFocusableInTouchMode(true);
        vName.requestFocus();
    }

    /**
     * Default success path for subclasses that do not override it: a toast, then the screen
     * closes.
     */
    @Override
    public void onUpdateSuccess() {
        ToastUtils.toastNormal(R.string.modify_success);
        exitActivity();
    }

    /**
     * An enabled Finish means a valid, changed entry exists, so leaving asks for confirmation
     * first; otherwise the screen exits at once.
     */
    protected void onBack() {
        if (vFinish.isEnabled()) {
            showBackTip();
        } else {
            exitActivity();
        }
    }

    protected abstract String titleText();

    protected abstract String descText();

    protected String finishText() {
        return getString(R.string.finish);
    }

    /**
     * Returns true when no error tip should show for s.
     */
    protected abstract boolean showErrorTip(String s);

    /**
     * Returns true when s may be submitted; the result drives Finish, the Enter check and the back
     * prompt.
     */
    protected abstract boolean okBtnEnable(String s);

    /**
     * Called once, in initContentView; the value is then cached in mMaxContentLenght.
     */
    protected abstract int maxLenght();

    /**
     * The dialog's positive button exits and discards the edit.
     */
    private void showBackTip() {
        BottomTipDialog tipDialog = new BottomTipDialog();
        tipDialog.setTitle(getString(R.string.exit_edit_tip));
        tipDialog.setOk(getString(R.string.common_exit));
        tipDialog.setCancel(getString(R.string.continue_edit));
        tipDialog.setPositiveButtonClickListener(new BottomTipDialog.OnPositiveButtonClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });
        tipDialog.show(getSupportFragmentManager(), "showBackTip");
    }

    /**
     * System back goes through the same unsaved-change check as Cancel.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Called by the presenters when a BaseError carries code -1.
     */
    @Override
    public void errorNetwork() {
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    /**
     * Called by the presenters for every other failure.
     */
    @Override
    public void onServerError() {
        ToastUtils.toastNormal(R.string.send_failed);
    }
}
