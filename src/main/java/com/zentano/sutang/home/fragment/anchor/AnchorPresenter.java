/*
 * Loads the recommended users of one seller type for AnchorFragment and polls the total online
 * count. init starts a single-thread scheduler that fetches the count at once and then every
 * Constants.HOME_UPDATE_DATA_TIME milliseconds, and it shows whatever list PcUserManager already
 * holds while that manager's listener delivers a later result. refresh resets mPage to 0 and
 * loadMore increments it. Both fetch through HomeModel, and onGetDataMap unpacks the response map
 * and routes it to onLoadSuccess or onLoadMoreSuccess. onDetachView stops the timer.
 */
package com.zentano.sutang.home.fragment.anchor;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.home.HomeModel;
import com.zentano.sutang.util.Constants;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AnchorPresenter extends BasePresenter<AnchorContract.IHomeView> implements AnchorContract.IPresenter {

    private static final String TAG = "AnchorPresenter";
    private TimerTask mTimerTask;
    private HomeModel mHomeModel = new HomeModel();
    /**
     * Last page requested; 0 after refresh and rolled back when a loadMore fails.
     */
    private int mPage;
    private PcUserrec.SellerType mSellerType;

    public AnchorPresenter(PcUserrec.SellerType sellerType) {
        this.schedulerProvider = new SchedulerProvider();
        this.mSellerType = sellerType;
        Logger.i(TAG + "::sellerType = " + sellerType);
    }

    private ScheduledExecutorService executor;

    /**
     * The null check stops a second init from starting a second scheduler; cancelTimer clears it
     * again.
     */
    private void updateDataTimely() {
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
        // The TimerTask is used only as a Runnable on the executor thread; applySchedulers decides
        // where the result is delivered.
        executor.scheduleAtFixedRate(mTimerTask, 0, Constants.HOME_UPDATE_DATA_TIME, TimeUnit.MILLISECONDS);
    }

    @Override
    public void init() {
        updateDataTimely();
        firstLoad();
    }

    //get real online count
    @Override
    public void getAllOnlineCount() {
        mHomeModel.getOnlineCount()
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<Long>(view) {
                    @Override
                    public void onNext(final Long count) {
                        // Negative counts are ignored, so the view keeps its last value.
                        if (view == null || count < 0) {
                            return;
                        }
                        view.showAllOnlineCount(count);
                    }
                });
    }

    //show the list already available, the listener delivers the loaded result
    @Override
    public void firstLoad() {
        PcUserrec.SellerType sellerType = mSellerType;
        // A non-null return is shown at once; the listener's result goes through firstLoadResult,
        // so the view can receive onLoadSuccess from both paths.
        List<UserEntity> userList = PcUserManager.getInstance().getRecUserList(sellerType, new PcUserManager.IRecUserListener() {
            @Override
            public void onRecUsersCallback(List<UserEntity> list, boolean isHaveMore) {
                firstLoadResult(list, isHaveMore);
            }
        });
        if (userList == null || view == null) {
            return;
        }
        view.onLoadSuccess(userList, PcUserManager.getInstance().isHasMoreRecUser(sellerType));
    }

    //pull down to refresh
    @Override
    public void refresh() {
        mPage = 0;
        //update global online count
        getAllOnlineCount();
        //update page list
        mHomeModel.getRecUsers(mPage, mSellerType, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onSuccessResult(Map<String, Object> map) {
                onGetDataMap(map, true);
            }

            @Override
            public void onOperationFinish(int code, String msg) {
                //error occurs
                if (code != 0 && view != null) {
                    view.loadFailed(code);
                }
            }
        });
    }

    private void firstLoadResult(List<UserEntity> list, boolean isHasMore) {
        if (view == null) {
            return;
        }
        if (list == null) {
            // A null list becomes -1 when offline and -2 otherwise, which picks the network tip or
            // the empty tip in loadFailed.
            int errorCode = ApiUtil.isNetworkConnected() ? -2 : -1;
            view.loadFailed(errorCode);
        } else {
            view.onLoadSuccess(list, isHasMore);
        }
    }

    @Override
    public void loadMore() {
        // Pre-increment, so the first loadMore after refresh asks for page 1.
        final int page = ++mPage;
        mHomeModel.getRecUsers(page, mSellerType, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onSuccessResult(Map<String, Object> map) {
                onGetDataMap(map, false);
            }

            @Override
            public void onOperationFinish(int code, String msg) {
                // Rolls back only if nothing has moved mPage since. Example: if page 2 fails while
                // mPage is still 2, it returns to 1 and the next loadMore retries page 2. If a
                // refresh has reset mPage to 0 in the meantime, it stays 0.
                if (code != 0 && mPage == page) {
                    mPage = page - 1;
                }
            }
        });
    }

    /**
     * Expects "data" to be a map holding a Boolean "hasMore" and a List of UserEntity under
     * "list", and the casts throw ClassCastException on other types. A missing map or missing data
     * reports onLoadSuccess(null, false) even for load-more, which shows the empty or network tip.
     */
    private void onGetDataMap(Map<String, Object> map, boolean isRefresh) {
        if (map == null) {
            //no data, show empty state
            if (view != null) {
                view.onLoadSuccess(null, false);
            }
            return;
        }
        Object data = map.get("data");
        if (data == null) {
            //no data, show empty state
            if (view != null) {
                view.onLoadSuccess(null, false);
            }
            return;
        }
        //normal，deal data
        Map<String, Object> listMap = (Map<String, Object>) data;
        Object hasMoreObj = listMap.get("hasMore");
        boolean hasMore = false;
        if (hasMoreObj != null) {
            hasMore = (boolean) hasMoreObj;
        }
        Object listObj = listMap.get("list");
        final List<UserEntity> list = listObj != null ? ((List<UserEntity>) listObj) : null;
        if (view == null) {
            return;
        }
        if (isRefresh) {
            view.onLoadSuccess(list, hasMore);
        } else {
            view.onLoadMoreSuccess(list, hasMore);
        }
    }

    /**
     * shutdown stops further runs without interrupting one in progress; nulling executor lets
     * updateDataTimely start again.
     */
    private void cancelTimer() {
        if (executor != null) {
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
        cancelTimer();
        super.onDetachView();
    }
}
