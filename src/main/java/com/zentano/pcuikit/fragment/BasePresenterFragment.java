/*
 * Adds a presenter to the UI fragment. onCreateView obtains the presenter and the view from the
 * subclass factories and attaches them before the base layout is inflated. onDestroyView detaches
 * the presenter before the superclass tears the view down. The fragment itself implements
 * IBaseView with empty dialog methods, and bindLifecycle hands out RxFragment's bindToLifecycle so
 * streams can end with this fragment's lifecycle.
 */
package com.zentano.pcuikit.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;
import com.trello.rxlifecycle2.LifecycleTransformer;

public abstract class BasePresenterFragment<P extends BasePresenter<V>, V extends IBaseView> extends BaseUiFragment implements IBaseView {

    protected P presenter;
    protected V view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        presenter = initPresenter();
        view = createView();
        // If either factory returns null, the presenter is kept but never attached to a view.
        if(presenter!=null && view!=null){
            presenter.onAttachView(view);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Detaching first lets the presenter drop the view while it still exists; the field is
        // nulled because the next onCreateView builds a new presenter.
        if(presenter!=null){
            presenter.onDetachView();
            presenter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void showDialog() {

    }

    @Override
    public void dismissDialog() {

    }

    @Override
    public LifecycleTransformer bindLifecycle() {
        return bindToLifecycle();
    }

    protected abstract P initPresenter();

    protected abstract V createView();
}
