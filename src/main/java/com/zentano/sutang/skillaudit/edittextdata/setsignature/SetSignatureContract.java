/*
 * MVP contract for the signature screens: the view adds nothing to IBaseView and the presenter
 * takes one signature string.
 */
package com.zentano.sutang.skillaudit.edittextdata.setsignature;

import com.zentano.pcuikit.mvp.IBaseView;

public interface SetSignatureContract {
    interface ISignaureView extends IBaseView {

    }

    interface ISignaurePresenter {
        void setSignature(String signature);
    }
}
