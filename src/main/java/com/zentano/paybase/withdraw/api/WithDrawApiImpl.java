/*
 * Implements IWithDrawApi. Six of its seven methods pass the request straight to
 * ApiUtil.requestHttps along with the matching response class, so callers get exactly what that
 * helper returns and must check it for null before reading the base response.
 */
package com.zentano.paybase.withdraw.api;

import com.zentano.pccommon.utils.ApiUtil;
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

/**
 * Holds no fields, so any number of instances behave the same; WxWithDrawImpl creates its own in
 * its constructor.
 */
public class WithDrawApiImpl implements IWithDrawApi {
    @Override
    public WithDrawWxMoenyResponse withDrawWxMoney(WithDrawWxMoenyRequest request) {
        // The response class tells requestHttps which message type to produce from the reply.
        return ApiUtil.requestHttps(request, WithDrawWxMoenyResponse.class);
    }

    @Override
    public GetWXWithDrawResultResponse getWxWithDrawResult(GetWXWithDrawResultRequest request) {
        return ApiUtil.requestHttps(request, GetWXWithDrawResultResponse.class);
    }

    @Override
    public GetAliWithDrawResultResponse getAliWithDrawResultRequest(GetAliWithDrawResultRequest request) {
        return ApiUtil.requestHttps(request, GetAliWithDrawResultResponse.class);
    }

    @Override
    public WithDrawAliMoenyResponse withDrawAliMoenyRequest(WithDrawAliMoenyRequest request) {
        return null;
    }

    @Override
    public WithDrawAliPayMoneyResponse withDrawAliPayMoneyRequest(WithDrawAliPayMoneyRequest request) {
        return ApiUtil.requestHttps(request, WithDrawAliPayMoneyResponse.class);
    }

    @Override
    public GetAliPayWithDrawResultResponse getAliPayWithDrawResultRequest(GetAliPayWithDrawResultRequest request) {
        return ApiUtil.requestHttps(request, GetAliPayWithDrawResultResponse.class);
    }

    @Override
    public GetWithdrawInfoResponse getWithDrawInfoRequest(GetWithDrawInfoRequest request) {
        // The result goes unchanged to RxResponseHelper.checkResponse in asyncGetWithDrawInfo.
        return ApiUtil.requestHttps(request, GetWithdrawInfoResponse.class);
    }
}
