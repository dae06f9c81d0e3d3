/*
 * Loads the current union's members and revokes pending invitations through IUnionInterface,
 * passing results to the attached view. Each call reads the union id from UnionManager anew and
 * does nothing if it is zero or negative. Both requests run on SchedulerProvider's schedulers and
 * are bound to the view's lifecycle. Both sort errors the same way: a BaseError with code -1 goes
 * to errorNetwork, and any other failure goes to that request's own error callback.
 */
package com.zentano.sutang.union.member;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.union.IUnionInterface;
import com.zentano.sutang.base.union.UnionInterfaceImpl;
import com.zentano.sutang.union.UnionManager;

import java.util.List;

public class MemberPresenter extends BasePresenter<MemberContract.IMemberView> implements MemberContract.IMemberPresenter {
    private IUnionInterface unionInterface;

    /**
     * schedulerProvider is set here because both requests compose its applySchedulers; without it
     * they could not be built.
     */
    public MemberPresenter() {
        unionInterface = new UnionInterfaceImpl();
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void getMembers() {
        long unionId = UnionManager.getInstance().getUnionId();
        // A union id of zero or below means there is no union to query, so no request is made and
        // the view gets neither a success nor an error call.
        if (unionId <= 0){
            return;
        }
        unionInterface.getAllUnionSeller(unionId)
                .compose(schedulerProvider.<List<UnionMemberEntity>>applySchedulers())
                .compose(RxLifeCycleHelper.<List<UnionMemberEntity>>bindLifecycle(view))
                .subscribe(new BaseObserver<List<UnionMemberEntity>>(view) {
                    @Override
                    public void onNext(List<UnionMemberEntity> models) {
                        // view is checked because the response can arrive when no view is
                        // attached.
                        if (view != null){
                            view.onGetMembersSuccess(models);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // BaseObserver's own error handling runs before the view is told which
                        // message to show.
                        super.onError(e);
                        if (view == null){
                            return;
                        }

                        if (e instanceof BaseError){
                            // A BaseError with code -1 shows the operation-failed dialog; a
                            // BaseError with any other code, or any other exception, shows the
                            // load-failed toast.
                            if (-1 == ((BaseError) e).code){
                                view.errorNetwork();
                            }else{
                                view.onGetMembersError();
                            }
                        }else{
                            view.onGetMembersError();
                        }
                    }
                });
    }

    @Override
    public void revoke(final long unionId) {
        // unionId1 is the union the invitation belongs to, while the parameter unionId holds the
        // user id the activity passed; both go to revokeInvitation in that order.
        long unionId1 = UnionManager.getInstance().getUnionId();
        if (unionId1 <= 0){
            return;
        }
        unionInterface.revokeInvitation(unionId1, unionId)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (view != null){
                            // The emitted Boolean is not inspected; any value counts as success,
                            // and the id passed in is returned so the adapter can remove that
                            // member's row.
                            view.onRevokeSuccess(unionId);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null){
                            return;
                        }

                        // Same split as loading: code -1 goes to errorNetwork, and every other
                        // failure goes to onRevokeError with the id that was being revoked.
                        if (e instanceof BaseError){
                            if (-1 == ((BaseError) e).code){
                                view.errorNetwork();
                            }else{
                                view.onRevokeError(unionId);
                            }
                        }else{
                            view.onRevokeError(unionId);
                        }
                    }
                });
    }
}
