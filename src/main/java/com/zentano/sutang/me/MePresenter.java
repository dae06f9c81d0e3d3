/*
 * Drives the "me" page: each presenter method fetches or changes data and reports back through
 * MeContract.IView callbacks. Verification goes through a callback helper, and the seller check
 * reads the cached user synchronously. Union, balance and withdraw calls run as RxJava streams
 * composed with the scheduler transformer and bound to the view's lifecycle. Accept and refuse
 * read the invitation from the UnionManager singleton and update that shared state on success or
 * revocation. Since the view can detach mid-request, every callback that uses it checks it for
 * null first.
 */
package com.zentano.sutang.me;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UnionEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.union.IUnionInterface;
import com.zentano.sutang.base.union.UnionInterfaceImpl;
import com.zentano.sutang.base.vertify.UserVerifyImpl;
import com.zentano.sutang.union.UnionManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Map;

/**
 * Presenter for the me page
 */

public class MePresenter extends BasePresenter<MeContract.IView> implements MeContract.IPresenter {
    /**
     * Performs the verification request for checkVerify and reports back through
     * OnOperationCallback.
     */
    private UserVerifyImpl mUserVerifyImpl = new UserVerifyImpl();
    /**
     * Supplies the union info, accept and refuse observables used by the union methods.
     */
    private IUnionInterface mUnionInterface = new UnionInterfaceImpl();
    private static final String TAG = "MePresenter";

    public MePresenter() {
        // Sets the inherited schedulerProvider that every Rx chain below composes in, so it must
        // be assigned before any request method runs.
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void checkVerify() {
        mUserVerifyImpl.checkVerifyUser(new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onSuccessResult(Map<String, Object> resultsMap) {
                boolean isVerify;
                // The verification flag arrives under the "data" key. A missing value counts as
                // not verified, and a present value must be a Boolean for the unboxing cast to
                // succeed.
                Object obj = resultsMap.get("data");
                if (obj != null) {
                    isVerify = (boolean) obj;
                } else {
                    isVerify = false;
                }
                if (view != null) {
                    view.onCheckVerifyCallback(isVerify);
                }
            }

            // The state code and error message are not used, so onCheckVerifyCallback is the
            // view's only signal from this check.
            @Override
            public void onOperationFinish(int stateCode, String errorMessage) {
            }
        });
    }

    @Override
    public void checkSeller() {
        // Reads the cached user without a network call; when no user is cached the view receives
        // no callback at all.
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity != null) {
            if (view != null) {
                view.onCheckSellerCallback(userEntity);
            }
        }
    }

    @Override
    public void checkUnion() {
        // As in every request below, the scheduler transformer is applied before the lifecycle
        // binding, and the observer is constructed with the view.
        mUnionInterface.getUnionInfo()
            .compose(schedulerProvider.<UnionEntity>applySchedulers())
            .compose(RxLifeCycleHelper.<UnionEntity>bindLifecycle(view))
            .subscribe(new BaseObserver<UnionEntity>(view) {
                @Override
                public void onNext(UnionEntity unionEntity) {
                    if (view != null) {
                        view.onGetUnionMemberInfo(unionEntity);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // The base handling runs first, even when the view has already detached; only
                    // the view callbacks below depend on an attached view.
                    super.onError(e);
                    if (view == null) {
                        return;
                    }
                    // Errors that are not BaseError, and BaseError with any code other than -1,
                    // both end in onGetUnionMemberInfoError.
                    if (e instanceof BaseError) {
                        BaseError baseError = (BaseError) e;
                        // -1 marks a network failure
                        if (-1 == baseError.code) {
                            view.errorNetwork();
                        } else {
                            view.onGetUnionMemberInfoError();
                        }
                    } else {
                        view.onGetUnionMemberInfoError();
                    }
                }
            });
    }

    @Override
    public void refuseUnion() {
        // Refusing requires a cached invitation with a positive union id. A null union, or an id
        // of 0 or below, makes the view report unionIsNull, and no request is sent.
        UnionEntity union = UnionManager.getInstance().getUnion();
        if (union == null || union.unionId <= 0) {
            if (view != null) {
                view.unionIsNull();
            }
            return;
        }
        mUnionInterface.refuseInvitation(union.unionId)
            .compose(schedulerProvider.<Boolean>applySchedulers())
            .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
            .subscribe(new BaseObserver<Boolean>(view) {
                @Override
                public void onNext(Boolean aBoolean) {
                    if (view != null) {
                        // The dialog is dismissed and the cached union cleared before
                        // onRefuseUnionSuccess, so the view sees no union when it reacts; the
                        // clear runs only while a view is attached.
                        view.dismissDialog();
                        UnionManager.getInstance().clear();
                        view.onRefuseUnionSuccess();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (view == null) {
                        return;
                    }
                    // The dialog is dismissed before the error is classified, for network and
                    // other failures alike.
                    view.dismissDialog();
                    if (e instanceof BaseError) {
                        BaseError baseError = (BaseError) e;
                        // -1 marks a network failure
                        if (-1 == baseError.code) {
                            view.errorNetwork();
                        } else {
                            view.onRefuseError();
                        }
                    } else {
                        view.onRefuseError();
                    }
                }
            });
    }

    @Override
    public void acceptUnion() {
        // Same precondition as refuseUnion: a cached union with a positive id is required,
        // otherwise the view gets unionIsNull and no request is sent.
        UnionEntity union = UnionManager.getInstance().getUnion();
        if (union == null || union.unionId <= 0) {
            if (view != null) {
                view.unionIsNull();
            }
            return;
        }
        mUnionInterface.acceptInvitation(union.unionId)
            .compose(schedulerProvider.<Boolean>applySchedulers())
            .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
            .subscribe(new BaseObserver<Boolean>(view) {
                @Override
                public void onNext(Boolean aBoolean) {
                    if (view != null) {
                        view.dismissDialog();
                        // The union is read again from UnionManager instead of reusing the local
                        // one, and its state is set to 1 in the shared cache before the view is
                        // told, so later readers of UnionManager see the change.
                        UnionEntity current = UnionManager.getInstance().getUnion();
                        if (current != null) {
                            current.state = 1;
                        }
                        view.onAcceptUnionSuccess();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (view == null) {
                        return;
                    }
                    view.dismissDialog();
                    if (e instanceof BaseError) {
                        BaseError baseError = (BaseError) e;
                        // -1 marks a network failure, 1049 a revoked invitation
                        if (-1 == baseError.code) {
                            view.errorNetwork();
                        } else if (1049 == baseError.code) {
                            // Clearing here means the revoked invitation is no longer held by
                            // UnionManager when onUnionInvitationRevoke runs.
                            UnionManager.getInstance().clear();
                            view.onUnionInvitationRevoke();
                        } else {
                            view.onAcceptUnionError();
                        }
                    } else {
                        view.onAcceptUnionError();
                    }
                }
            });
    }

    @Override
    public void getBalance() {
        // Building the request inside Observable.create means the synchronous HTTPS call runs only
        // when the stream is subscribed, under the schedulers applied below.
        Observable.create(new ObservableOnSubscribe<PcCoins.CheckBalanceResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.CheckBalanceResponse> e) throws Exception {
                // The network check is handed the emitter; when it returns false, this code emits
                // nothing further and sends no request.
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                PcCoins.CheckBalanceRequest.Builder builder = PcCoins.CheckBalanceRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCoins.CheckBalanceResponse response = ApiUtil.requestHttps(builder.build(), PcCoins.CheckBalanceResponse.class);
                // The && short-circuits, so getBaseResponse is read only after the response passes
                // checkResponse; onNext and onComplete are emitted only when both checks pass.
                if (RxResponseHelper.checkResponse(response, e) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    e.onNext(response);
                    e.onComplete();
                }

            }
        }).compose(schedulerProvider.<PcCoins.CheckBalanceResponse>applySchedulers())
            .compose(RxLifeCycleHelper.<PcCoins.CheckBalanceResponse>bindLifecycle(view))
            .subscribe(new BaseObserver<PcCoins.CheckBalanceResponse>(view) {
                @Override
                public void onNext(PcCoins.CheckBalanceResponse checkBalanceResponse) {
                    Logger.i(TAG + "::onNext");
                    if (view == null || checkBalanceResponse == null) {
                        return;
                    }
                    // Recharge maps to coins, diamond recharge to diamonds, and the personal page
                    // icon to the image URL argument of showBalance.
                    view.showBalance(checkBalanceResponse.getRecharge(), checkBalanceResponse.getDiamondRecharge(), checkBalanceResponse.getPersonalPageIcon());
                }

                @Override
                public void onError(Throwable e) {
                    Logger.i(TAG + "::onError");
                    super.onError(e);
                    // Only BaseError failures reach checkBalanceFailed with their code; any other
                    // throwable gets only the base handling.
                    if (view != null && e instanceof BaseError) {
                        view.checkBalanceFailed(((BaseError) e).code);
                    }
                }
            });
    }

    @Override
    public void getWithdrawInfo() {
        Observable.create(new ObservableOnSubscribe<PcWithdraw.GetWithdrawInfoResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcWithdraw.GetWithdrawInfoResponse> e) throws Exception {
                // Unlike getBalance, no network check runs before this request; otherwise the
                // build, send and two-step response check follow the same pattern.
                PcWithdraw.GetWithDrawInfoRequest.Builder builder = PcWithdraw.GetWithDrawInfoRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcWithdraw.GetWithdrawInfoResponse withdrawInfoResponse = ApiUtil.requestHttps(builder.build(), PcWithdraw.GetWithdrawInfoResponse.class);
                if (RxResponseHelper.checkResponse(withdrawInfoResponse, e) && RxResponseHelper.checkBaseResponse(withdrawInfoResponse.getBaseResponse(), e)) {
                    e.onNext(withdrawInfoResponse);
                    e.onComplete();
                }
            }
        }).compose(schedulerProvider.<PcWithdraw.GetWithdrawInfoResponse>applySchedulers())
            .compose(RxLifeCycleHelper.<PcWithdraw.GetWithdrawInfoResponse>bindLifecycle(view))
            .subscribe(new BaseObserver<PcWithdraw.GetWithdrawInfoResponse>(view) {
                @Override
                public void onNext(PcWithdraw.GetWithdrawInfoResponse getWithdrawInfoResponse) {
                    // Coins and diamonds from the withdraw info are shown as the seller balance.
                    if(view != null){
                        view.showSellerBalance(getWithdrawInfoResponse.getCoins(), getWithdrawInfoResponse.getDiamonds());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (view == null) {
                        return;
                    }
                    // Errors that are not BaseError produce no view callback here; a BaseError
                    // passes its code to getWithdrawInfoFailed.
                    if (e instanceof BaseError) {
                        view.getWithdrawInfoFailed(((BaseError) e).code);
                    }
                }
            });
    }
}
