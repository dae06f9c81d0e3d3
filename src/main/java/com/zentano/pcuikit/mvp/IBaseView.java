/*
 * View contract for MVP presenters: dialog show and dismiss, plus an RxLifecycle binding
 * transformer.
 */
package com.zentano.pcuikit.mvp;

import com.trello.rxlifecycle2.LifecycleTransformer;

public interface IBaseView {

    void showDialog();

    void dismissDialog();

    /**
     * add RxLifecycle
     * @return
     */
    LifecycleTransformer bindLifecycle();

}
