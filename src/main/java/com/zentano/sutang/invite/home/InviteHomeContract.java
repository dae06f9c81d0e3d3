/*
 * Pairs the invite home screen with its presenter: two fetch requests, each answered by a success
 * callback carrying data or a failure callback with an error code.
 */
package com.zentano.sutang.invite.home;

import com.zentano.pcproto.PcCfg;
import com.zentano.pcuikit.mvp.IBaseView;

/**
 * Each request in IPresenter has a matching success and failure method in IView.
 */
public interface InviteHomeContract {

    interface IView extends IBaseView{
        void showShareDetail(PcCfg.GetShareDetailResponse rsp);
        void getShareDetailFailed(int code);

        void showTotalWithdrawAmount(long money);
        void getTotalWithdrawAmountFailed(int code);
    }

    interface IPresenter {
        void getShareDetail();
        //get total withdarw amount
        void getWithdrawBountyInfo();
    }
}
