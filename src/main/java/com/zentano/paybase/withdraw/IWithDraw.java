/*
 * Contract for one withdraw channel: two methods report through an OnOperationCallback, while the
 * rest return RxJava Observables of the matching withdraw responses. WithDrawStrategy calls only
 * the two callback methods.
 */
package com.zentano.paybase.withdraw;

import android.support.annotation.NonNull;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pcproto.PcWithdraw;

import io.reactivex.Observable;

public interface IWithDraw {

    void asyncWithDrawMoney(long money, long coins, OnOperationCallback callback);

    void asyncGetWithDrawResult(long orderId, OnOperationCallback callback);

    /**
     * orderId is a String here, while asyncGetWithDrawResult takes a long.
     */
    Observable<PcWithdraw.GetAliPayWithdrawBountyResultResponse> getAliPayWithdrawBountyResult(@NonNull String orderId);

    Observable<PcWithdraw.GetWithdrawInfoResponse> asyncGetWithDrawInfo();

    Observable<PcWithdraw.GetWithdrawBountyInfoResponse> getWithdrawBountyInfo();

    Observable<PcWithdraw.WithdrawAliPayBountyResponse> getWithdrawAliPayBounty(@NonNull String account, @NonNull String realName,
                                                                     long money, @NonNull String remark);

    Observable<PcWithdraw.WithDrawAliPayMoneyResponse> asyncwithDrawAliPayMoney(String account, String realName, long coins,
                                                                     long rmb, double decCents, double rate,
                                                                     String remark,int coins_dec_type);
}
