/*
 * Fragment version of the single-field text editor. It binds the counter, error tip and finish
 * button from layout_text_data and caps input at the subclass's maxLenght. On finish it passes the
 * trimmed text to onSubmitData. Unlike the activity version it has no result mode, no back
 * confirmation and no example image, and its finish button always submits.
 */
package com.zentano.sutang.skillaudit.edittextdata;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;

/**
 * 申请接单-文本资料编辑页面基类
 */
public abstract class BaseTextDataFragment<P extends BasePresenter<V>, V extends IBaseView> extends
        BasePresenterFragment<P, V> implements OnSubmitListener {
    protected String mContent;
    protected boolean mForResult;

    private static final int CONTENT_INIT_LENGHT = 0;
    protected int mMaxContentLenght;

    protected TextView vNameNum, vErrorTip;
    protected EditText vName;
    protected View vFinish;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_text_data;
    }

    @Override
    protected void initContentView(View v) {
        super.initContentView(v);

        vName = (EditText) v.findViewById(R.id.vName);
        vFinish = v.findViewById(R.id.vFinish);
        vNameNum = (TextView) v.findViewById(R.id.vNameNum);
        vErrorTip = (TextView) v.findViewById(R.id.vErrorTip);

        // The cap is read from the subclass once, and the LengthFilter cuts longer input, so the
        // counter never shows a count above the cap.
        mMaxContentLenght = maxLenght();
        vName.setMaxEms(mMaxContentLenght);
        vName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxContentLenght) {
        }});

        vNameNum.setText(getString(R.string.process_count, CONTENT_INIT_LENGHT, mMaxContentLenght));
    }

    @Override
    protected void initViewListener(View v) {
        super.initViewListener(v);
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Text is trimmed before submitting, so surrounding spaces count on the counter
                // but are not sent.
                String content = vName.getText().toString().trim();
                BaseTextDataFragment.this.onSubmitData(content);
            }
        });
        vName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                vNameNum.setText(getString(R.string.process_count, s.length(), mMaxContentLenght));
                // True from showErrorTip hides the error tip, and false shows it.
                if (showErrorTip(s.toString())) {
                    vErrorTip.setVisibility(View.GONE);
                } else {
                    vErrorTip.setVisibility(View.VISIBLE);
                }
                // okBtnEnable alone decides whether the current text can be submitted.
                if (okBtnEnable(s.toString())) {
                    vFinish.setEnabled(true);
                } else {
                    vFinish.setEnabled(false);
                }
            }
        });
    }

    protected abstract String titleText();

    protected abstract boolean showErrorTip(String content);

    protected abstract int maxLenght();

    protected abstract boolean okBtnEnable(String content);

    /**
     * Nothing is loaded here; the screen is driven only by user input.
     */
    @Override
    protected void loadData() {
    }
}
