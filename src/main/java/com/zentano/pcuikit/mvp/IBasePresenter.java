package com.zentano.pcuikit.mvp;

/**
 * V is the view type bound in onAttachView and released in onDetachView.
 */
public interface IBasePresenter<V extends IBaseView> {

    /**
     * attach view to presenter
     */
    void onAttachView(V view);

    /**
     * detach
     */
    void onDetachView();

}
