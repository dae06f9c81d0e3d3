/*
 * Declares the invite-area backend calls, each returned as an RxJava Observable of its typed
 * response, with page arguments selecting one page of log entries.
 */
package com.zentano.sutang.invite;

import android.support.annotation.NonNull;

import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcWithdraw;

import io.reactivex.Observable;

public interface IInviteInterface {
    Observable<PcCfg.GetShareDetailResponse> getShareDetail();

    Observable<PcCfg.GetUserShareBillResponse> getUserShareBill();

    Observable<PcCoins.GetInvitedCustomerLogsResponse> getInvitedCustomerLogs(int page);

    Observable<PcCoins.GetInvitedAnchorLogsResponse> getInvitedAnchorLogs(int page);

    /**
     * Both SMS calls emit an Integer result code rather than a response object.
     */
    Observable<Integer> sendCode(String phone);

    Observable<Integer> compareVerificationCode(@NonNull String phone, String code);

    Observable<PcWithdraw.GetWithdrawBountyInfoResponse> getWithdrawBountyInfo();

    Observable<PcCoins.GetBountyLogsResponse> getBountyLogs(int page);
}
