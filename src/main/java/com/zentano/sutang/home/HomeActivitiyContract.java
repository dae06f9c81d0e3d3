/*
 * Declares the MVP contract for the home screen. IPresenter lists requests the screen can start:
 * usage-time and device-id reporting, dial-user lookup, unread-message count, kicked logout,
 * upgrade check and client-id reporting. IView extends IBaseView with callbacks that hand results,
 * failure codes and permission requests back to the screen.
 */
package com.zentano.sutang.home;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.zentano.pccommon.bean.CallItem;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UserEntity;

public interface HomeActivitiyContract {
    interface IPresenter  {
        void reportUserUseTime(long time);
        /**
         * The item is annotated non-null; success and failure results come back through IView
         * methods that take the same CallItem type.
         */
        void getDialUser(long userId, @NonNull CallItem item, boolean isUseSolution);

        void checkAndReportImei();

        void reportImei(String imei, String androidId, String mac);

        void logoutKicked();

        void getUnreadMsgCount();

        void beSellerSuccess();

        void checkAndShowUpgrade(AppCompatActivity context, String url);

        /**
         * 上报clientId
         *
         * @param clientId clientId
         */
        void reportCId(String clientId);
    }

    interface IView extends IBaseView {
        void getDialUserSuccess(@NonNull UserEntity userInfo, @NonNull CallItem callItem);

        /**
         * Failures carry a numeric code and a non-null message for display or branching.
         */
        void getDialUserFailed(int code, @NonNull String message);

        void getCancelDialUserSuccess(@NonNull UserEntity userInfo, @NonNull String channel);

        void getCancelDialUserFailed(int code, @NonNull String channel);

        void reportImei();

        void onKickedLogout();

        /**
         * The view performs the permission check, and the outcome reaches the caller through the
         * supplied result callback.
         */
        void checkPermissions(String [] permissions, PermissionsUtil.IPermissionsResult permissionsResult);

        void updateMsgUnreadCount(long count);

        void updateMsgUnreadCountFailed(int code);



    }
}
