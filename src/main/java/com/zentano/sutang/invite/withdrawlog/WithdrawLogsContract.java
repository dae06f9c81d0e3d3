/*
 * Defines the two sides of the withdrawal-log screen: the presenter fetches a page by index, and
 * the view receives a first page with total money, a further page, an empty result, or a failure
 * code for the first page or a later one.
 */
package com.zentano.sutang.invite.withdrawlog;

import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

/**
 * 分享收益-提现记录
 */
public interface WithdrawLogsContract {

    /**
     * 获取提现记录
     */
    interface IPresenter {
        void getBountyLogs(int page);
    }

    /**
     * 获取提现记录
     */
    interface IView extends IBaseView {
        void showBountyLogs(List<PcTypes.BountyLogItem> logList, long totalMoney, boolean hasMore);

        void showBountyLogsMore(List<PcTypes.BountyLogItem> logList, boolean hasMore);

        void getBountyLogsEmpty();

        void getBountyLogsFailed(int errCode);

        void getBountyLogsMoreFailed(int errCode);
    }

}
