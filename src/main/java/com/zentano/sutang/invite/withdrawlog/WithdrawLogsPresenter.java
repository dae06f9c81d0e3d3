/*
 * Fetches one page of withdrawal statements and flattens them into the single item list that the
 * adapter draws. Each statement becomes a month header item followed by that month's logs. The
 * result is routed to the view by page index: page 0 replaces the list or reports empty, and other
 * pages are appended. Failures that are BaseError go to the first-page or later-page failure
 * callback.
 */
package com.zentano.sutang.invite.withdrawlog;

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

/**
 * 分享收益-提现记录,presenter
 */
public class WithdrawLogsPresenter extends BasePresenter<WithdrawLogsContract.IView> implements WithdrawLogsContract.IPresenter {
    private IInviteInterface mInterface;

    public WithdrawLogsPresenter() {
        mInterface = new InviteImpl();
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * Uses a request source and scheduler provider supplied by the caller instead of creating
     * them.
     */
    public WithdrawLogsPresenter(IInviteInterface anInterface, SchedulerProvider schedulerProvider) {
        mInterface = anInterface;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void getBountyLogs(final int page) {
        mInterface.getBountyLogs(page)
                .compose(schedulerProvider.<PcCoins.GetBountyLogsResponse>applySchedulers())
                .subscribe(new BaseObserver<PcCoins.GetBountyLogsResponse>(view) {
                    @Override
                    public void onNext(PcCoins.GetBountyLogsResponse getBountyLogsResponse) {
                        // A view that has gone by the time the response arrives ends the callback
                        // with no view call.
                        if (view == null) {
                            return;
                        }
                        List<PcTypes.BountyLogItem> bountyLogItemList = new ArrayList<>();
                        List<PcCoins.BountyStatement> bountyStatementList = getBountyLogsResponse.getStatementsList();
                        // An empty first page shows the empty state. An empty later page is sent
                        // as an empty list with hasMore false, so the adapter queues no callback
                        // and paging stops.
                        if (bountyStatementList == null || bountyStatementList.isEmpty()) {
                            if (page == 0) {
                                view.getBountyLogsEmpty();
                            } else {
                                view.showBountyLogsMore(bountyLogItemList, false);
                            }
                            return;
                        }
                        // Example: two statements holding three and two logs give seven items:
                        // header, three logs, header, two logs. Null statements are skipped
                        // entirely.
                        for (PcCoins.BountyStatement statement : bountyStatementList) {
                            if (statement == null) {
                                continue;
                            }
                            //配置一个月份item
                            PcTypes.BountyLogItem.Builder builder = PcTypes.BountyLogItem.newBuilder();
                            // The month key becomes a string through concatenation, and the
                            // adapter reads it back through getOrderId for the header text. The
                            // Undefined type marks the item as a header row.
                            builder.setOrderId(statement.getMonthKey() + "");
                            builder.setType(PcTypes.CoinsLogType.CoinsLogTypeUndefined);
                            bountyLogItemList.add(builder.build());
                            bountyLogItemList.addAll(statement.getLogsList());
                        }
                        if (page == 0) {
                            // This can only be empty when every statement was null, because each
                            // non-null statement adds at least its header.
                            if (bountyLogItemList.isEmpty()) {
                                view.getBountyLogsEmpty();
                            } else {
                                view.showBountyLogs(bountyLogItemList, getBountyLogsResponse.getTotalMoney(), getBountyLogsResponse.getHasMore());
                            }
                        } else {
                            view.showBountyLogsMore(bountyLogItemList, getBountyLogsResponse.getHasMore());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        // Other Throwables reach only super.onError. On a later page this leaves
                        // the adapter's queue empty, so no more pages are requested until a
                        // refresh.
                        if (e instanceof BaseError) {
                            if (page == 0) {
                                view.getBountyLogsFailed(((BaseError) e).code);
                            } else {
                                view.getBountyLogsMoreFailed(((BaseError) e).code);
                            }
                        }
                    }
                });

    }
}
