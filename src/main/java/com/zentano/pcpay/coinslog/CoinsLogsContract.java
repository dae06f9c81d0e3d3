/*
 * Pairs a view with a presenter. The view receives first-page and later-page log results with a
 * has-more flag, failures with an error code, and an empty state. The presenter is asked for coin
 * or diamond logs by an integer type.
 */
package com.zentano.pcpay.coinslog;

import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface CoinsLogsContract {
    interface IView extends IBaseView {
        void getCoinsLogsSuccess(List<PcTypes.CoinsLogItem> coinsItemList, List<PcTypes.DiamondsLogItem> diamods, boolean hasMore);

        void getCoinsLogsFailed(int errCode);

        void getCoinsLogsMoreSuccess(List<PcTypes.CoinsLogItem> coinsItemList, List<PcTypes.DiamondsLogItem> diamods, boolean hasMore);

        void getCoinsLogsMoreFailed(int errCode);

        void getCoinsLogsEmpty();
    }

    interface IPresenter {
        void getCoinsLogs(int type);
        void getDiamonLogs(int type);
    }
}
