/*
 * Loads and saves the seller's service prices through the profile interface. init starts two
 * independent requests, the service list and the seller call duration. Neither waits for the
 * other, so their results can reach the view in either order. Every request composes the same
 * schedulers and lifecycle binding and routes a BaseError through processError, which picks the
 * network or server error callback. saveSelected sends one service's price and, for a logged-in
 * seller, patches the cached user's service list before reporting success.
 */
package com.zentano.sutang.skillmanage;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.PriceEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.cfg.CfgInterfaceImpl;
import com.zentano.sutang.base.cfg.ICfgInterface;
import com.zentano.sutang.base.profile.IProfileInterface;
import com.zentano.sutang.base.profile.ProfileInterfaceImpl;

import java.util.List;

public class SkillManagePresenter
        extends BasePresenter<SkillManageContract.ISkillView>
        implements SkillManageContract.ISkillManagePresenter {
    private ICfgInterface mCfgInterface;
    private IProfileInterface mProfileInterface;

    public SkillManagePresenter() {
        this.mCfgInterface = new CfgInterfaceImpl();
        mProfileInterface = new ProfileInterfaceImpl();
        // schedulerProvider is inherited and must be set here, since every request below composes
        // with it.
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void init() {
        getSkillList();
        getRtcDuration();
    }

    @Override
    public void saveSelected(final UserServiceEntity userServiceEntity) {
        // One service and its price are sent per call; userServiceEntity and its service must be
        // non-null.
        mProfileInterface.setServicePrice(userServiceEntity.service.serviceId,PriceEntity.toProto(
                userServiceEntity.price))
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean isSuccess) {
                        // The cached user is patched only for a logged-in seller; the view is told
                        // of success either way.
                        UserEntity user = PcUserManager.getInstance().getCurrentUser();
                        if (user != null && user.isSeller() && user.isLogin()) {
                            PcUserManager.getInstance().getUserById(user.userId, true);
                            List<UserServiceEntity> userServiceList = user.userServiceList;
                            if (userServiceList != null && userServiceList.size() > 0) {
                                for (int i=0; i<userServiceList.size(); i++) {
                                    UserServiceEntity service = userServiceList.get(i);
                                    // Matches by ServiceEntity.equals and replaces only the first
                                    // match. Example: list [A, B] and a saved B2 equal to B
                                    // becomes [A, B2]. A null service field in a list entry would
                                    // throw here.
                                    if (service != null && service.service.equals(userServiceEntity.service)) {
                                        userServiceList.set(i,userServiceEntity);
                                        break;
                                    }
                                }
                                user.userServiceList = userServiceList;
                            }
                        }
                        if (view != null) {
                            view.onSaveSkillSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        // A BaseError is split by code in processError; any other error goes
                        // straight to onServerError.
                        if (t instanceof BaseError) {
                            processError((BaseError) t);
                        } else {
                            if (view != null) {
                                view.onServerError();
                            }
                        }
                    }
                });
    }

    private void getSkillList() {
        mProfileInterface.getUserServices()
                .compose(schedulerProvider.<List<UserServiceEntity>>applySchedulers())
                .compose(RxLifeCycleHelper.<List<UserServiceEntity>>bindLifecycle(view))
                .subscribe(new BaseObserver<List<UserServiceEntity>>(view) {
                    @Override
                    public void onNext(List<UserServiceEntity> list) {
                        if (view != null) {
                            view.onGetSkillListSuccess(list);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        if (t instanceof BaseError) {
                            processError((BaseError) t);
                        } else {
                            if (view != null) {
                                view.onServerError();
                            }
                        }
                    }
                });
    }

    private void getRtcDuration() {
        mProfileInterface.getSellerRtcDuration()
                .compose(schedulerProvider.<Integer>applySchedulers())
                .compose(RxLifeCycleHelper.<Integer>bindLifecycle(view))
                .subscribe(new BaseObserver<Integer>(view) {
                    @Override
                    public void onNext(Integer duration) {
                        if (view != null) {
                            view.onGetSellerRtcDurationSuccess(duration);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        if (t instanceof BaseError) {
                            processError((BaseError) t);
                        } else {
                            if (view != null) {
                                view.onServerError();
                            }
                        }
                    }
                });
    }

    /**
     * Shared by all three requests; does nothing once the view is gone.
     */
    private void processError(BaseError error) {
        if (view == null) {
            return;
        }
        // code -1 marks a network failure
        if (error.code == -1) {
            view.errorNetwork();
        } else {
            view.onServerError();
        }
    }
}
