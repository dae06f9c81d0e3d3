/*
 * Presenter for the signature screens, bound to ISignaureView through BasePresenter; setSignature
 * receives the submitted text.
 */
package com.zentano.sutang.skillaudit.edittextdata.setsignature;

import com.zentano.pcuikit.mvp.BasePresenter;

public class SetSignaurePresenter extends BasePresenter<SetSignatureContract.ISignaureView> implements SetSignatureContract.ISignaurePresenter {

    @Override
    public void setSignature(String signature) {
    }
}
