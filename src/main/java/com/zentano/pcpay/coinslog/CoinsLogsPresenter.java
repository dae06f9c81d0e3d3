/*
 * Fetches coin or diamond account logs page by page from the recharge interface and turns each
 * response into a flat list for the view. Each request passes through the provider's schedulers
 * and the lifecycle helper bound to the view, then into a BaseObserver. The observer expands the
 * server's monthly statements into a header item followed by that month's log items. The page
 * index picks the callback: page 0 goes to the success, empty or failed callbacks, and any later
 * page goes to the more-success or more-failed callbacks.
 */
package com.zentano.pcpay.coinslog;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.paybase.recharge.RechargeInterfaceImpl;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import java.util.ArrayList;
import java.util.List;

public class CoinsLogsPresenter
        extends BasePresenter<CoinsLogsContract.IView>
        implements CoinsLogsContract.IPresenter {

    private IRechargeCenterInterface rechargeCenterInterface;

    /**
     * Builds the real recharge interface and scheduler provider itself; the two-argument
     * constructor lets callers supply both instead.
     */
    public CoinsLogsPresenter() {

        rechargeCenterInterface = new RechargeInterfaceImpl();
        schedulerProvider = new SchedulerProvider();
    }

    public CoinsLogsPresenter(IRechargeCenterInterface rechargeCenterInterface,
                              BaseSchedulerProvider schedulerProvider) {
        this.rechargeCenterInterface = rechargeCenterInterface;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void getCoinsLogs(final int pageIndex) {

        // pageIndex is final so the anonymous observer can read it when it routes the result.
        rechargeCenterInterface.asyncGetCoinsLogs(pageIndex)
                .compose(schedulerProvider.<PcCoins.GetNewCoinsLogsResponse>applySchedulers())
                .compose(RxLifeCycleHelper.<PcCoins.GetNewCoinsLogsResponse>bindLifecycle(this.view))
                .subscribe(new BaseObserver<PcCoins.GetNewCoinsLogsResponse>(this.view) {
                    @Override
                    public void onNext(PcCoins.GetNewCoinsLogsResponse response) {
                        // The view can be gone by the time the response arrives, so nothing is
                        // delivered then.
                        if (view == null) {
                            return;
                        }
                        // A null response triggers no view callback at all.
                        if (response != null) {
                            // Builds a flat list with a header for each month followed by its
                            // logs. Example: statements with 3 and 2 logs give 7 items: header, 3
                            // logs, header, 2 logs.
                            List<PcTypes.CoinsLogItem> coinsLogItems = new ArrayList<>();
                            List<PcCoins.IncomeCoinsStatement> statementsList = response.getStatementsList();
                            if (statementsList != null && !statementsList.isEmpty()) {
                                for (PcCoins.IncomeCoinsStatement statement : statementsList) {
                                    // A null statement adds neither a header nor logs.
                                    if (statement == null) {
                                        continue;
                                    }
                                    // The header reuses CoinsLogItem: the month key as text in
                                    // orderId, type CoinsLogTypeUndefined, and the statement's
                                    // income in incomeChange.
                                    PcTypes.CoinsLogItem.Builder titleLogBuilder = PcTypes.CoinsLogItem.newBuilder();
                                    titleLogBuilder.setOrderId("" + statement.getMonthKey());
                                    titleLogBuilder.setType(PcTypes.CoinsLogType.CoinsLogTypeUndefined);
                                    titleLogBuilder.setIncomeChange(statement.getIncome());
                                    coinsLogItems.add(titleLogBuilder.build());
                                    coinsLogItems.addAll(statement.getLogsList());
                                }
                            } else {
                                // With no statements, page 0 is reported as empty. A later page
                                // reports an empty append with hasMore false, so the fragment
                                // stops offering load-more.
                                if (pageIndex == 0) {
                                    view.getCoinsLogsEmpty();
                                } else {
                                    view.getCoinsLogsMoreSuccess(coinsLogItems, null, false);
                                }
                                return;
                            }

                            // If every statement was null the list is still empty. Page 0 then
                            // reports empty as well, while a later page passes the empty list
                            // along with the server's hasMore.
                            if (pageIndex == 0) {
                                if (coinsLogItems.isEmpty()) {
                                    view.getCoinsLogsEmpty();
                                } else {
                                    view.getCoinsLogsSuccess(coinsLogItems, null, response.getHasMore());
                                }
                            } else {
                                view.getCoinsLogsMoreSuccess(coinsLogItems, null, response.getHasMore());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base handling runs first. Only a BaseError carries a code, so any
                        // other throwable reaches no view callback here.
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            if (pageIndex == 0) {
                                view.getCoinsLogsFailed(((BaseError) e).code);
                            } else {
                                view.getCoinsLogsMoreFailed(((BaseError) e).code);
                            }
                        }
                    }
                });
    }

    @Override
    public void getDiamonLogs(final int pageIndex) {

        // Same flow as getCoinsLogs, but for diamond statements: the coin list argument is always
        // null, and results go to the same view callbacks.
        rechargeCenterInterface.asyncGetDiamonLogs(pageIndex)
                .compose(schedulerProvider.<PcCoins.GetDiamondLogsResponse>applySchedulers())
                .compose(RxLifeCycleHelper.<PcCoins.GetDiamondLogsResponse>bindLifecycle(this.view))
                .subscribe(new BaseObserver<PcCoins.GetDiamondLogsResponse>(this.view) {
                    @Override
                    public void onNext(PcCoins.GetDiamondLogsResponse response) {
                        if (view == null) {
                            return;
                        }
                        if (response != null) {
                            List<PcTypes.DiamondsLogItem> diamondsLogItems = new ArrayList<>();
                            List<PcCoins.IncomeDiamondsStatement> statementsList = response.getStatementsList();
                            if (statementsList != null && !statementsList.isEmpty()) {
                                for (PcCoins.IncomeDiamondsStatement statement : statementsList) {
                                    if (statement == null) {
                                        continue;
                                    }
                                    // Month header built as in getCoinsLogs: month key as orderId,
                                    // the undefined coin log type, and the statement's income.
                                    PcTypes.DiamondsLogItem.Builder titleLogBuilder = PcTypes.DiamondsLogItem.newBuilder();
                                    titleLogBuilder.setOrderId("" + statement.getMonthKey());
                                    titleLogBuilder.setType(PcTypes.CoinsLogType.CoinsLogTypeUndefined);
                                    titleLogBuilder.setIncomeChange(statement.getIncome());
                                    diamondsLogItems.add(titleLogBuilder.build());
                                    diamondsLogItems.addAll(statement.getLogsList());
                                }
                            } else {
                                // Same empty-result rules as for coins: empty on page 0, otherwise
                                // an empty append with hasMore false.
                                if (pageIndex == 0) {
                                    view.getCoinsLogsEmpty();
                                } else {
                                    view.getCoinsLogsMoreSuccess(null, diamondsLogItems, false);
                                }
                                return;
                            }

                            if (pageIndex == 0) {
                                if (diamondsLogItems.isEmpty()) {
                                    view.getCoinsLogsEmpty();
                                } else {
                                    view.getCoinsLogsSuccess(null, diamondsLogItems, response.getHasMore());
                                }
                            } else {
                                view.getCoinsLogsMoreSuccess(null, diamondsLogItems, response.getHasMore());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        // A failure on page 0 goes to getCoinsLogsFailed and a failure on a later
                        // page goes to getCoinsLogsMoreFailed.
                        if (e instanceof BaseError) {
                            if (pageIndex == 0) {
                                view.getCoinsLogsFailed(((BaseError) e).code);
                            } else {
                                view.getCoinsLogsMoreFailed(((BaseError) e).code);
                            }
                        }
                    }
                });
    }
}
