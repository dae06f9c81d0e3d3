/*
 * Wraps each subclass layout in a shared frame. onCreateView runs the parent chain first, then
 * inflates a base layout, puts the getLayoutId content into its container FrameLayout, and calls
 * initContentView, initViewListener and initData in that order. The container can also show one
 * exception view at a time, centered and with clicks routed to onExceptionViewClicked. A single
 * CommonDialog is reused to report failed operations. onBackPressed and dispatchTouchEvent are
 * no-op hooks.
 */
package com.zentano.pcuikit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;

public abstract class BaseUiFragment extends BaseLazyFragment {

    /**
     * Evaluated per instance, so it holds the runtime subclass's simple name, not BaseUiFragment.
     */
    public final String TAG = getClass().getSimpleName();
    private View baseRootView;
    protected ViewGroup rootView;
    protected FrameLayout containerView;
    protected View exceptionView;

    protected CommonDialog commonDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Called for its side effects (presenter attach, beforeCreateContentView); the view it
        // returns is ignored and baseRootView is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        initLayout(inflater, container);
        return baseRootView;
    }

    private void initLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container){
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        baseRootView = inflater.inflate(R.layout.base_fragment_layout, container, false);
        rootView = (ViewGroup) baseRootView.findViewById(R.id.root_view);
        // Inflated against the fragment's container for layout params, then placed inside the base
        // layout's container frame.
        View contentView = inflater.inflate(getLayoutId(), container, false);
        containerView = (FrameLayout) baseRootView.findViewById(R.id.container);
        containerView.addView(contentView);
        // Views are set up before listeners are wired, and initData runs last, still inside
        // onCreateView.
        initContentView(contentView);
        initViewListener(contentView);
        initData();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected void initContentView(View view){

    }

    protected void initViewListener(View view){

    }

    protected void initData(){

    }

    protected void removeExceptionView(){
        // Does nothing before the layout exists or before any exception view was shown; the field
        // keeps pointing at the removed view.
        if(containerView != null && exceptionView != null){
            containerView.removeView(exceptionView);
        }
    }

    protected void showExceptionView(@LayoutRes int layout){
        Context context = getContext();
        // containerView is null until onCreateView has run, so calls made earlier show nothing.
        if(context == null || containerView == null){
            return;
        }
        // Removing the previous one first keeps at most one exception view in the container.
        removeExceptionView();
        exceptionView = View.inflate(context, layout, null);
        if(exceptionView == null){
            return;
        }
        // Added last to the FrameLayout, so it is drawn above the content, centered at its own
        // size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        containerView.addView(exceptionView, params);
        Logger.d("showExceptionView view "+exceptionView+" , containerView "+containerView.getWidth()
        +"    "+containerView.getHeight());
        exceptionView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                onExceptionViewClicked();
            }
        });
    }

    /**
     * Takes a ready-made view instead of a layout id; if the container does not exist yet, nothing
     * is shown and exceptionView is left unchanged.
     */
    protected void showExceptionView(View view) {
        if(view == null) {
            return;
        }
        removeExceptionView();
        if (containerView != null){
            exceptionView = view;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            containerView.addView(view, params);
            view.setOnClickListener(new CustomClickListener() {
                @Override
                public void onSingleClick(View view) {
                    onExceptionViewClicked();
                }
            });
        }
    }

    protected void onExceptionViewClicked(){}

    /**
     * One dialog instance is reused; the isAdded check skips showing it again while it is already
     * added.
     */
    protected void showOperationFailedDialog(){
        if(commonDialog != null){
            if(!commonDialog.isAdded()){
                commonDialog.show(getActivity().getSupportFragmentManager(), "operationFailed");
            }
        }else{
            // Built only on the first call, with a fixed image, top padding of 112 dp converted to
            // pixels, message and button text.
            commonDialog = new CommonDialog()
                    .setContentTop(getResources().getDrawable(R.drawable.tips_no_net_work))
                    .setContentTopPadding(ScreenUtils.dp2Px(112))
                    .setContent(getString(R.string.operation_failed))
                    .setOk(getString(R.string.got_it));
            commonDialog.show(getActivity().getSupportFragmentManager(), "operationFailed");
        }
    }

    public void onBackPressed(){

    }

    /**
     * Returns false by default; subclasses override it to claim the event.
     */
    public boolean dispatchTouchEvent(MotionEvent event){
        return false;
    }
}
