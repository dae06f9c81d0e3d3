/*
 * Defines the MVP contract for the invited-person log screen. The presenter takes a type and page.
 * View callbacks split first-page results, empty results and failures from later-page results and
 * failures. The two type codes are the values passed as invitedPersonType.
 */
package com.zentano.sutang.invite.invitedperson;

import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface InvitedPersonContract {

    interface IPresenter {
        /**
         * 获取已邀请的客户和货币
         * @param invitedPersonType 邀请的类型
         * @param page 第几页
         */
        void getInvitedCustomerLogs(int invitedPersonType, int page);
    }

    interface IView extends IBaseView {

        void showInvitedCustomerLogs(List<PcTypes.BountyLogItem> logsList, int totalInvited, long totalAmount, boolean hasMore );

        void showInvitedCustomerLogsEmpty();

        void getInvitedCustomerLogsFailed(int code);

        void showInvitedCustomerLogsMore(List<PcTypes.BountyLogItem> logsList, boolean hasMore);

        void getInvitedCustomerLogsMoreFailed(int code);
    }

    /**
     * The fragment uses TYPE_LOCAL_TYCONN when its arguments have no type.
     */
    int  TYPE_LOCAL_TYCONN = 0;
    int  TYPE_ANCHOR = 1;
}
