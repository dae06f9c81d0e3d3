/*
 * Loads one page of invitation records for the view, choosing between an anchor-invite request and
 * a customer-invite request by the type argument. Each request is passed through the inherited
 * scheduler provider, and its response is handed to the view. Page 0 either reports an empty
 * result or shows the first list with the invite count, total money and more-flag, while later
 * pages are appended. Errors reach the view only when they are BaseError, split into first-page
 * and later-page callbacks. A type matching neither constant issues no request at all.
 */
package com.zentano.sutang.invite.invitedperson;

import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.invite.IInviteInterface;
import com.zentano.sutang.invite.InviteImpl;

import java.util.ArrayList;
import java.util.List;

public class InvitedPersonLogsPresenter extends BasePresenter<InvitedPersonContract.IView> implements InvitedPersonContract.IPresenter {
    /**
     * Source of the paged log requests; set by either constructor and dereferenced on every call
     * to getInvitedCustomerLogs.
     */
    private IInviteInterface mInterface;

    /**
     * Creates its own InviteImpl and SchedulerProvider, filling both fields the requests rely on.
     */
    public InvitedPersonLogsPresenter() {
        mInterface = new InviteImpl();
        // schedulerProvider is inherited from BasePresenter and must be set here, because every
        // request composes with it.
        schedulerProvider = new SchedulerProvider();
    }


    /**
     * Takes the request source and scheduler provider from the caller instead of creating them;
     * both are dereferenced on every request.
     */
    public InvitedPersonLogsPresenter(IInviteInterface mInterface, SchedulerProvider schedulerProvider) {
        this.mInterface = mInterface;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void getInvitedCustomerLogs(int type, final int page) {
        // page is final so the anonymous observers can read it later to tell a first-page response
        // from a later one.
        if (type == InvitedPersonContract.TYPE_ANCHOR) {
            mInterface.getInvitedAnchorLogs(page)
                    .compose(schedulerProvider.<PcCoins.GetInvitedAnchorLogsResponse>applySchedulers())
                    .subscribe(new BaseObserver<PcCoins.GetInvitedAnchorLogsResponse>(view) {
                        @Override
                        public void onNext(PcCoins.GetInvitedAnchorLogsResponse response) {
                            // The view may have gone by the time the response arrives, so a
                            // missing view or a missing response ends the callback without any
                            // view call.
                            if (view == null || response == null) {
                                return;
                            }
                            // Page 0 replaces what the view shows, and an empty first page shows
                            // the empty state instead of an empty list; a later page is passed on
                            // even with no items, together with its hasMore flag.
                            if (page == 0) {
                                if (response.getItemsList() == null || response.getItemsList().isEmpty()) {
                                    view.showInvitedCustomerLogsEmpty();
                                    return;
                                }
                                // The items are copied into a new ArrayList, so the view receives
                                // its own list rather than the response's list.
                                ArrayList inviteAnchorList = new ArrayList<>(response.getItemsList());
                                view.showInvitedCustomerLogs(inviteAnchorList, response.getInviteNum(), response.getTotalMoney(), response.getHasMore());
                            } else {
                                view.showInvitedCustomerLogsMore(response.getItemsList(), response.getHasMore());
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            // super.onError runs first for every error type, before the
                            // view-specific handling below.
                            super.onError(e);
                            if (view == null) {
                                return;
                            }
                            // Only BaseError carries a code to pass on; any other Throwable
                            // produces no view callback from this method.
                            if (e instanceof BaseError) {
                                if (page == 0) {
                                    view.getInvitedCustomerLogsFailed(((BaseError) e).code);
                                } else {
                                    view.getInvitedCustomerLogsMoreFailed(((BaseError) e).code);
                                }
                            }
                        }
                    });

        } else if (type == InvitedPersonContract.TYPE_LOCAL_TYCONN) {
            // Customer branch, with the same handling as the anchor branch but against the
            // customer-log request and response type.
            mInterface.getInvitedCustomerLogs(page)
                    .compose(schedulerProvider.<PcCoins.GetInvitedCustomerLogsResponse>applySchedulers())
                    .subscribe(new BaseObserver<PcCoins.GetInvitedCustomerLogsResponse>(view) {
                        @Override
                        public void onNext(PcCoins.GetInvitedCustomerLogsResponse response) {
                            if (view == null || response == null) {
                                return;
                            }
                            // Same first-page rule as the anchor branch: an empty first page shows
                            // the empty state, and any later page is appended with its hasMore
                            // flag.
                            if (page == 0) {
                                if (response.getItemsList() == null || response.getItemsList().isEmpty()) {
                                    view.showInvitedCustomerLogsEmpty();
                                    return;
                                }
                                ArrayList inviteAnchorList = new ArrayList<>(response.getItemsList());
                                view.showInvitedCustomerLogs(inviteAnchorList, response.getInviteNum(), response.getTotalMoney(), response.getHasMore());
                            } else {
                                view.showInvitedCustomerLogsMore(response.getItemsList(), response.getHasMore());
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            if (view == null) {
                                return;
                            }
                            // As in the anchor branch, a failure is routed by page, so a failed
                            // later page leaves the already shown first page in place.
                            if (e instanceof BaseError) {
                                if (page == 0) {
                                    view.getInvitedCustomerLogsFailed(((BaseError) e).code);
                                } else {
                                    view.getInvitedCustomerLogsMoreFailed(((BaseError) e).code);
                                }
                            }
                        }
                    });

        }
    }

    private void test(int type) {
        if (type == InvitedPersonContract.TYPE_ANCHOR) {
            List<PcTypes.BountyLogItem> bountyLogs = new ArrayList<>();
            PcTypes.BountyLogItem.Builder builder = PcTypes.BountyLogItem.newBuilder();
            builder.setLogTime("2019-07-29");
            builder.setMoney(8800L);
            PcTypes.User.Builder userBuilder = PcTypes.User.newBuilder();
            userBuilder.setNickname("小鱼儿");
            builder.setUser(userBuilder.build());
            bountyLogs.add(builder.build());
            builder.setMoney(2900L);
            builder.setLogTime("2019-06-23");
            userBuilder.setNickname("草莓");
            bountyLogs.add(builder.build());
            builder.setMoney(800L);
            builder.setLogTime("2019-03-25");
            userBuilder.setNickname("兔兔酱");
            bountyLogs.add(builder.build());
            view.showInvitedCustomerLogs(bountyLogs, 3, 12500L, false);
        } else {
            List<PcTypes.BountyLogItem> bountyLogs = new ArrayList<>();
            PcTypes.BountyLogItem.Builder builder = PcTypes.BountyLogItem.newBuilder();
            builder.setLogTime("2019-10-29");
            builder.setMoney(8800L);
            PcTypes.User.Builder userBuilder = PcTypes.User.newBuilder();
            userBuilder.setNickname("兔兔酱");
            builder.setUser(userBuilder.build());
            bountyLogs.add(builder.build());
            builder.setMoney(2900L);
            builder.setLogTime("2019-06-23");
            userBuilder.setNickname("草莓");
            bountyLogs.add(builder.build());
            builder.setMoney(800L);
            builder.setLogTime("2019-03-25");
            userBuilder.setNickname("兔兔酱");
            bountyLogs.add(builder.build());
            view.showInvitedCustomerLogs(bountyLogs, 3, 12500L, false);
        }

    }

}
