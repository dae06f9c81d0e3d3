/*
 * Declares the five calls that create, cancel, answer and close a real-time call channel and fetch
 * a call token, each taking one protobuf request and returning its matching response.
 */
package com.zentano.pcrtc.base.api;

import com.zentano.pcproto.PcRtc;

public interface IRtcCallApi {

    PcRtc.CreateRtcChannelResponse createRtcChannel(PcRtc.CreateRtcChannelRequest request);

    PcRtc.CancelRtcChannelResponse cancelRtcChannel(PcRtc.CancelRtcChannelRequest request);

    PcRtc.AnswerRtcChannelResponse answerRtcChannel(PcRtc.AnswerRtcChannelRequest request);

    PcRtc.CloseRtcChannelResponse closeRtcChannel(PcRtc.CloseRtcChannelRequest request);

    PcRtc.GetRtcTokenResponse getRtcToken(PcRtc.GetRtcTokenRequest request);
}
