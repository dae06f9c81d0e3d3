/*
 * Runs the seller lookup and invitation requests through IUnionInterface, moves each onto the
 * provider's schedulers and binds it to the view's lifecycle, then routes the outcome to the view.
 * Both requests share one error rule: a BaseError with code -1 goes to errorNetwork, and any other
 * failure goes to that request's own error callback. sendInvitation takes the union id from the
 * UnionManager singleton, so a union must be set there before an invitation can be sent.
 */
package com.zentano.sutang.union.addmember;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.entity.UnionEntity;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.union.IUnionInterface;
import com.zentano.sutang.base.union.UnionInterfaceImpl;
import com.zentano.sutang.union.UnionManager;

/**
 * use case
 * add member to union.
 *
 */
public class AddMemberPresenter extends BasePresenter<AddMemberContract.IAddMemberView> implements AddMemberContract.IAddMemberPresenter {

    private IUnionInterface unionInterface;

    public AddMemberPresenter() {
        unionInterface = new UnionInterfaceImpl();
        // schedulerProvider comes from BasePresenter and is set here because both request chains
        // compose its applySchedulers.
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void lookupSellerByUsername(String username) {
        unionInterface.lookupSellerByUsername(username)
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<UnionMemberEntity>(view) {
                    @Override
                    public void onNext(UnionMemberEntity baseResponse) {
                        // The view can be null when the reply arrives, so it is checked first. The
                        // username is handed back so the view can show what was searched.
                        if (view != null) {
                            view.onGetSellerSuccess(username, baseResponse);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // super.onError runs the BaseObserver handling before the view check, so
                        // that handling still happens when there is no view.
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            // Only code -1 counts as a network failure. A BaseError with any other
                            // code, or a non-BaseError exception, ends in onLookupError with the
                            // searched username.
                            if (-1 == ((BaseError) e).code) {
                                view.errorNetwork();
                            } else {
                                view.onLookupError(username);
                            }
                        } else {
                            view.onLookupError(username);
                        }
                    }
                });
    }

    @Override
    public void sendInvitation(long sellerId) {
        // With no union held there is no union id to invite into, so no request is made and the
        // view is told through unionIsNull.
        UnionEntity unionEntity = UnionManager.getInstance().getUnion();
        if (unionEntity == null) {
            if (view != null) {
                view.unionIsNull();
            }
            return;
        }
        // The invitation pairs the held union's id with the seller's user id, for example union 2
        // and seller 42.
        unionInterface.sendInvitation(unionEntity.unionId, sellerId)
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean baseResponse) {
                        if (view != null) {
                            // The seller id is passed back so the view can tell which invitation
                            // succeeded.
                            view.onSendInvitationSuccess(sellerId);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            // This is the same split as in the lookup: code -1 means network, and
                            // everything else is an invitation failure.
                            if (-1 == ((BaseError) e).code) {
                                view.errorNetwork();
                            } else {
                                view.onSendInvitationError();
                            }
                        } else {
                            view.onSendInvitationError();
                        }
                    }
                });
    }
}
