package com.zentano.sutang.home.fragment.anchor;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.List;

/**
 * Contract between the anchor list view and its presenter.
 */
public interface AnchorContract {
    /**
     * View callbacks. isJust marks that the loaded data is the latest.
     */
    interface IHomeView extends IBaseView {
        /**
         * 加载失败
         *
         * @param errorNo 错误码
         */
        void loadFailed(int errorNo);

        /**
         * 首次加载成功
         *
         * @param userList 用户
         * @param isJust   加载后是最新
         */
        void onLoadSuccess(List<UserEntity> userList, boolean isJust);

        /**
         * 加载更多成功
         *
         * @param userList 更多
         * @param isJust   加载后是最新
         */

        void onLoadMoreSuccess(List<UserEntity> userList, boolean isJust);

        /**
         * 显示用户总在线人数
         */
        void showAllOnlineCount(long allOnlineCount);
    }

    /**
     * Presenter actions: first load, paging, pull-to-refresh and the online count.
     */
    interface IPresenter {
        /**
         * 初始化数据
         */
        void init();

        /**
         * 首次加载
         */
        void firstLoad();

        /**
         * 加载更多
         */
        void loadMore();

        /**
         * 下拉刷新
         */
        void refresh();

        /**
         * 获取全部在线人数
         */
        void getAllOnlineCount();
    }
}
