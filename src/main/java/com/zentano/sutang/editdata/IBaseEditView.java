/*
 * Callbacks for an edit screen: one success, plus server versus network failure.
 */
package com.zentano.sutang.editdata;

import com.zentano.pcuikit.mvp.IBaseView;

public interface IBaseEditView extends IBaseView {
    void onUpdateSuccess();

    void onServerError();

    void errorNetwork();
}
