/*
 * Implements each channel call as one blocking-style call to ApiUtil.requestHttps, passing the
 * request message and the response class so the helper can parse the reply into that type. No
 * state is kept, so one instance can serve every call.
 */
package com.zentano.pcrtc.base.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcRtc;

public class RtcCallApiImpl implements IRtcCallApi {
    @Override
    public PcRtc.CreateRtcChannelResponse createRtcChannel(PcRtc.CreateRtcChannelRequest request) {
        // Each method differs only in the response class passed; a request paired with the wrong
        // response class would be parsed as that other message type.
        return ApiUtil.requestHttps(request, PcRtc.CreateRtcChannelResponse.class);

    }

    @Override
    public PcRtc.CancelRtcChannelResponse cancelRtcChannel(PcRtc.CancelRtcChannelRequest request) {
        return ApiUtil.requestHttps(request, PcRtc.CancelRtcChannelResponse.class);
    }

    @Override
    public PcRtc.AnswerRtcChannelResponse answerRtcChannel(PcRtc.AnswerRtcChannelRequest request) {
        return ApiUtil.requestHttps(request, PcRtc.AnswerRtcChannelResponse.class);
    }

    @Override
    public PcRtc.CloseRtcChannelResponse closeRtcChannel(PcRtc.CloseRtcChannelRequest request) {
        return ApiUtil.requestHttps(request, PcRtc.CloseRtcChannelResponse.class);
    }

    @Override
    public PcRtc.GetRtcTokenResponse getRtcToken(PcRtc.GetRtcTokenRequest request) {
        return ApiUtil.requestHttps(request, PcRtc.GetRtcTokenResponse.class);
    }
}
