/*
 * Drives the home screen: it loads the recommended-user list page by page and polls the
 * online-user count on a timer. init starts the timer and the first load. firstLoad can answer
 * straight from the user manager's list and through a later callback. refresh and loadMore go to
 * HomeModel and share onGetDataMap to unpack the result map. mPage tracks the last page requested,
 * and onDetachView stops the timer.
 */
package com.zentano.sutang.home;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomePresenter extends BasePresenter<HomeContract.IHomeView> implements HomeContract.IPresenter {
    private static final String TAG = "HomePresenter";
    private HomeModel mHomeModel = new HomeModel();
    /**
     * Index of the last page requested: 0 after refresh, incremented by loadMore and stepped back
     * when that load fails.
     */
    private int mPage;

    public HomePresenter() {
        schedulerProvider = new SchedulerProvider();
    }

    private TimerTask mTimerTask;
    private ScheduledExecutorService executor;
    private void updateDataTimely() {
        // The executor also marks the timer as running, so repeated init calls do not start a
        // second poller until cancelTimer clears it.
        if (executor != null) {
            return;
        }
        executor = Executors.newScheduledThreadPool(1);
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                getAllOnlineCount();
            }
        };
        // Runs immediately, then every 600000 ms (10 minutes).
        executor.scheduleAtFixedRate(mTimerTask, 0, 10 * 60 * 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void init() {
        updateDataTimely();

        firstLoad();
    }

    @Override
    public void getAllOnlineCount() {
        mHomeModel.getOnlineCount()
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.<Long>bindLifecycle(view))
                .subscribe(new BaseObserver<Long>(view) {
                    @Override
                    public void onNext(Long value) {
                        // Negative counts are dropped, and so is any result arriving after the
                        // view is gone.
                        if (view == null || value < 0) {
                            return;
                        }
                        view.showAllOnlineCount(value);
                    }
                });
    }
    @Override
    public void firstLoad() {
        // The returned list, when not null, is shown right away with the manager's has-more flag.
        // The listener delivers a result later through firstLoadResult, so the view may receive
        // onLoadSuccess twice.
        List<UserEntity> list = PcUserManager.getInstance().getRecUserList(new PcUserManager.IRecUserListener() {
            @Override
            public void onRecUsersCallback(List<UserEntity> userList, boolean more) {
                firstLoadResult(userList, more);
            }
        });
        if (list != null && view != null) {
            view.onLoadSuccess(list, PcUserManager.getInstance().isHasMoreRecUser());
        }
    }

    @Override
    public void refresh() {
        // A refresh restarts paging at page 0 and also re-reads the online count.
        mPage = 0;
        getAllOnlineCount();

        mHomeModel.getRecUsers(mPage, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int errCode, String errMsg) {
                // Only a non-zero error code is reported; a success arrives through
                // onSuccessResult.
                if (errCode != 0 && view != null) {
                    view.loadFailed(errCode);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                onGetDataMap(result, true);
            }
        });
    }

    private void firstLoadResult(List<UserEntity> list, boolean more) {
        if (view == null) {
            return;
        }
        if (list == null) {
            // A null list becomes -2 when the network is up and -1 when it is down; the fragment
            // shows the network tip only for -1.
            view.loadFailed(ApiUtil.isNetworkConnected() ? -2 : -1);
        } else {
            view.onLoadSuccess(list, more);
        }
    }

    @Override
    public void loadMore() {
        // Captures the requested page so the failure handler can tell whether a newer request has
        // already moved mPage.
        final int page = ++mPage;
        mHomeModel.getRecUsers(page, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int errCode, String errMsg) {
                // Steps the counter back only if no later loadMore or refresh changed it, so the
                // failed page is asked for again next time. Example: mPage 2 becomes 3; if page 3
                // fails while mPage is still 3, it returns to 2.
                if (errCode != 0 && mPage == page) {
                    mPage = page - 1;
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                onGetDataMap(result, false);
            }
        });
    }

    /**
     * Expects a map with a "data" map holding a Boolean "hasMore" and a List of UserEntity under
     * "list". A missing map or "data" reports an empty full load, even when the request was a
     * loadMore.
     */
    private void onGetDataMap(Map<String, Object> map, boolean isRefresh) {
        if (map == null) {
            if (view != null) {
                view.onLoadSuccess(null, false);
            }
            return;
        }

        Object dataObj = map.get("data");
        if (dataObj == null) {
            if (view != null) {
                view.onLoadSuccess(null, false);
            }
            return;
        }

        // The casts are unchecked; values of any other type throw ClassCastException here.
        Map<String, Object> dataMap = (Map<String, Object>) dataObj;
        boolean hasMore = false;
        Object hasMoreObj = dataMap.get("hasMore");
        if (hasMoreObj != null) {
            hasMore = (boolean) hasMoreObj;
        }
        List<UserEntity> list = null;
        Object listObj = dataMap.get("list");
        if (listObj != null) {
            list = (List<UserEntity>) listObj;
        }

        // Parsing finishes before the view check, but nothing is delivered once the view has been
        // detached.
        if (view == null) {
            return;
        }
        if (isRefresh) {
            view.onLoadSuccess(list, hasMore);
        } else {
            view.onLoadMoreSuccess(list, hasMore);
        }
    }

    private void cancelTimer() {
        if (executor != null) {
            // shutdown stops further periodic runs; clearing the field lets a later init start a
            // new timer.
            executor.shutdown();
            executor = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    public void onDetachView() {
        // The timer is stopped before the base class detaches the view.
        cancelTimer();
        super.onDetachView();
    }
}
