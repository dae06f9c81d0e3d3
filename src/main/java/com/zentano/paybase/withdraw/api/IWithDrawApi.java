/*
 * Declares one synchronous call per withdrawal request type, each taking a built request and
 * returning its matching response type; WxWithDrawImpl calls it from inside Observable bodies.
 */
package com.zentano.paybase.withdraw.api;

import com.zentano.pcproto.PcWithdraw.GetAliPayWithDrawResultRequest;
import com.zentano.pcproto.PcWithdraw.GetAliPayWithDrawResultResponse;
import com.zentano.pcproto.PcWithdraw.GetAliWithDrawResultRequest;
import com.zentano.pcproto.PcWithdraw.GetAliWithDrawResultResponse;
import com.zentano.pcproto.PcWithdraw.GetWXWithDrawResultRequest;
import com.zentano.pcproto.PcWithdraw.GetWXWithDrawResultResponse;
import com.zentano.pcproto.PcWithdraw.GetWithDrawInfoRequest;
import com.zentano.pcproto.PcWithdraw.GetWithdrawInfoResponse;
import com.zentano.pcproto.PcWithdraw.WithDrawAliMoenyRequest;
import com.zentano.pcproto.PcWithdraw.WithDrawAliMoenyResponse;
import com.zentano.pcproto.PcWithdraw.WithDrawAliPayMoneyRequest;
import com.zentano.pcproto.PcWithdraw.WithDrawAliPayMoneyResponse;
import com.zentano.pcproto.PcWithdraw.WithDrawWxMoenyRequest;
import com.zentano.pcproto.PcWithdraw.WithDrawWxMoenyResponse;

public interface IWithDrawApi {
    WithDrawWxMoenyResponse withDrawWxMoney(WithDrawWxMoenyRequest request);

    GetWXWithDrawResultResponse getWxWithDrawResult(GetWXWithDrawResultRequest request);

    GetAliWithDrawResultResponse getAliWithDrawResultRequest(GetAliWithDrawResultRequest request);

    WithDrawAliMoenyResponse withDrawAliMoenyRequest(WithDrawAliMoenyRequest request);

    /**
     * Called by WxWithDrawImpl.asyncwithDrawAliPayMoney, which treats a null return as a failed
     * response.
     */
    WithDrawAliPayMoneyResponse withDrawAliPayMoneyRequest(WithDrawAliPayMoneyRequest request);

    GetAliPayWithDrawResultResponse getAliPayWithDrawResultRequest(GetAliPayWithDrawResultRequest request);

    /**
     * Called by WxWithDrawImpl.asyncGetWithDrawInfo with a request holding only the base request.
     */
    GetWithdrawInfoResponse getWithDrawInfoRequest(GetWithDrawInfoRequest request);
}
