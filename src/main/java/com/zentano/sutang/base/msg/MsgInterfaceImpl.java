/*
 * Turns seller-related message actions into single-shot Observables that emit 0 and complete on
 * success. sendGreetingMsg goes through the IMsgApi field, while reportCheckSellerPage calls
 * ApiUtil.requestHttps directly with a tracking request. Both attach the base request and the
 * seller id. Both stop without emitting when RxResponseHelper rejects the response or its base
 * response.
 */
package com.zentano.sutang.base.msg;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcTracking;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class MsgInterfaceImpl implements IMsgInterface {
    /**
     * Built in the constructor; only sendGreetingMsg uses it.
     */
    private IMsgApi mMsgApi;

    public MsgInterfaceImpl() {
        mMsgApi = new MsgApiImpl();
    }

    @Override
    public Observable<Integer> sendGreetingMsg(final long sellerId) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // Unlike reportCheckSellerPage, this path does not call checkNetWork before
                // building and sending the request.
                PcMsg.SendGreetingMsgRequest.Builder builder = PcMsg.SendGreetingMsgRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setSellerId(sellerId);
                PcMsg.SendGreetingMsgRequest request = builder.build();
                PcMsg.SendGreetingMsgResponse response = mMsgApi.sendGreetingMsg(request);
                // The || short-circuit keeps getBaseResponse from being read when checkResponse
                // fails. Reaching onNext means both checks passed, and the emitted 0 carries no
                // data beyond that.
                if (!RxResponseHelper.checkResponse(response, emitter) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(0);
                emitter.onComplete();
            }
        });
    }

    @Override
    public Observable<Integer> reportCheckSellerPage(final long sellerId) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // With no network, the method returns before the tracking report is sent and emits
                // nothing itself.
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                PcTracking.ReportCheckSellerPageRequest.Builder builder =
                    PcTracking.ReportCheckSellerPageRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setSellerId(sellerId);
                PcTracking.ReportCheckSellerPageResponse response =
                    ApiUtil.requestHttps(builder.build(), PcTracking.ReportCheckSellerPageResponse.class);
                if (!RxResponseHelper.checkResponse(response, emitter) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(0);
                emitter.onComplete();
            }

        });
    }
}
