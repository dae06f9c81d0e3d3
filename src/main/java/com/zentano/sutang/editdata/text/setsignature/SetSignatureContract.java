/*
 * Pairs the signature presenter's single request with a view that reuses IBaseEditView unchanged.
 */
package com.zentano.sutang.editdata.text.setsignature;

import com.zentano.sutang.editdata.IBaseEditView;

public interface SetSignatureContract {

  interface ISignaurePresenter {

    void setSignature(String signature);
  }

  interface ISignaureView extends IBaseEditView {

  }
}
