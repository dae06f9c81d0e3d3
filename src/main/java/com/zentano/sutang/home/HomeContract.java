/*
 * Sets out the MVP contract for the home list: the presenter offers the first load, refresh,
 * paging and an online-count query, and the view receives loaded users, paged results, failure
 * message resources and that count.
 */
package com.zentano.sutang.home;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.List;

public interface HomeContract {
    interface IHomeView extends IBaseView {

        void onLoadSuccess(List<UserEntity> recUserList,boolean isRefresh);

        void onLoadMoreSuccess(List<UserEntity> recUserList,boolean hasMore);

        void loadFailed(int resId);

        void showAllOnlineCount(long onlineCount);
    }

    interface IPresenter{

        void init();

        void firstLoad();

        void refresh();

        void loadMore();

        void getAllOnlineCount();
    }
}
