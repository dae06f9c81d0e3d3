/*
 * Loads the label catalogue and saves a user's labels through ProfileInterfaceImpl. Each call is
 * an Rx chain that applies the scheduler provider's threading, binds to the view's lifecycle and
 * reports to the view through callbacks. Every callback checks view for null first and skips the
 * report when it is null.
 */
package com.zentano.sutang.skillaudit.edittextdata.setlabels;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.profile.IProfileInterface;
import com.zentano.sutang.base.profile.ProfileInterfaceImpl;

import java.util.List;

public class SetLabelsPresenter extends BasePresenter<ISetLabelsContract.ISetLabelsView> implements
        ISetLabelsContract.ISetLabelsPresenter {

    private IProfileInterface profileInterface;

    /**
     * Creates its own profile interface and fills the inherited schedulerProvider, which both
     * request chains need before they run.
     */
    public SetLabelsPresenter() {
        this.profileInterface = new ProfileInterfaceImpl();
        this.schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void getAllLables() {
        // Fetches every label, switches threads with applySchedulers and ties the subscription to
        // the view's lifecycle before subscribing.
        profileInterface.getAllLabels()
                .compose(schedulerProvider.<List<LabelEntity>>applySchedulers())
                .compose(RxLifeCycleHelper.<List<LabelEntity>>bindLifecycle(view))
                .subscribe(new BaseObserver<List<LabelEntity>>(view) {
                    @Override
                    public void onNext(List<LabelEntity> entity) {
                        if (view != null) {
                            view.getAllLablesSuccess(entity);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // BaseObserver's own error handling runs first, and the view is told about
                        // the failure afterwards.
                        super.onError(e);
                        if (view != null) {
                            // A BaseError forwards its code and message; any other Throwable is
                            // reported as code -2 with a null message.
                            if (e instanceof BaseError) {
                                view.getAllLablesFail(((BaseError) e).code, ((BaseError) e).message);
                            } else {
                                view.getAllLablesFail(-2, null);
                            }
                        }
                    }
                });
    }

    /**
     * Saves the given labels and passes the returned boolean to setLabelResult.
     */
    public void setUserLabel(List<LabelEntity> data) {
        profileInterface.setLables(data)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean s) {
                        if (view != null) {
                            view.setLabelResult(s);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view != null) {
                            // Any error is reported as false, so the view cannot tell a failed
                            // call apart from a false result.
                            view.setLabelResult(false);
                        }
                    }
                });
    }
}
