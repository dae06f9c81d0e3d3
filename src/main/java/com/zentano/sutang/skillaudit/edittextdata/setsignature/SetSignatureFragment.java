/*
 * Fragment form of the signature editor with a 20-character cap. It enables OK for any text and
 * returns false from showErrorTip. Submitted text goes to SetSignaurePresenter when a presenter
 * exists.
 */
package com.zentano.sutang.skillaudit.edittextdata.setsignature;

import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.edittextdata.BaseTextDataFragment;

public class SetSignatureFragment extends BaseTextDataFragment<SetSignaurePresenter, SetSignatureContract.ISignaureView> implements SetSignatureContract.ISignaureView {
    private static final int CONTENT_MAX_LENGHT = 20;

    @Override
    protected SetSignaurePresenter initPresenter() {
        return new SetSignaurePresenter();
    }

    @Override
    protected String titleText() {
        return getString(R.string.update_signature_title);
    }

    @Override
    protected boolean okBtnEnable(String text) {
        // Any signature within the cap may be submitted.
        return true;
    }

    @Override
    protected boolean showErrorTip(String text) {
        // Unlike the activity, which returns true for every text, this returns false for every
        // text.
        return false;
    }

    @Override
    public void onSubmitData(String text) {
        // The null check makes submission do nothing when no presenter was created.
        if (presenter != null) {
            presenter.setSignature(text);
        }
    }

    @Override
    protected SetSignatureContract.ISignaureView createView() {
        return this;
    }

    @Override
    protected int maxLenght() {
        return CONTENT_MAX_LENGHT;
    }
}
