/*
 * Wraps three gift and wallet requests as RxJava Observables: the gift list, a diamond trade for a
 * gift, count and receiving user in a channel, and the wallet balance. Each subscribe body checks
 * the network through RxResponseHelper, builds a protobuf request stamped with ApiUtil's base
 * request, and sends it with ApiUtil.requestHttps. It emits once and completes only when the
 * response and its base response both pass the helper checks. The class holds no state, so one
 * instance can serve any number of subscriptions.
 */
package com.zentano.pcrtc.base;

import android.text.TextUtils;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcyinboentity.error.BaseError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class GiftImpl implements IGiftInterface {

    @Override
    public Observable<PcCfg.GetGiftsResponse> asyncGetGifts() {
        // Observable.create defers the work, so each subscriber triggers its own request on
        // whatever thread it subscribes on.
        return Observable.create(new ObservableOnSubscribe<PcCfg.GetGiftsResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCfg.GetGiftsResponse> emitter) throws Exception {
                // A false result ends the body without emitting anything here; the helper is given
                // the emitter, so any error the subscriber sees comes from it.
                if (!RxResponseHelper.checkNetWork(emitter)) return;

                PcCfg.GetGiftsRequest.Builder builder = PcCfg.GetGiftsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                PcCfg.GetGiftsResponse response = ApiUtil.requestHttps(builder.build(), PcCfg.GetGiftsResponse.class);
                // The && means getBaseResponse is only read once the response has passed its own
                // check. If either check fails, nothing is emitted here and completion is never
                // signalled by this body.
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(response);
                    emitter.onComplete();
                }
            }
        });
    }

    @Override
    public Observable<Integer> asyncTradeDiamonds(final String channelName, final long giftId, final long diamonds, final int number, final long toUserId) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                // An empty or null channel name is rejected before any request is built, with
                // BaseError code -2.
                if (TextUtils.isEmpty(channelName)) {
                    emitter.onError(new BaseError(-2, "channelName is empty!"));
                    return;
                }

                PcCoins.TradeDiamondsRequest.Builder builder = PcCoins.TradeDiamondsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setChannelName(channelName);
                builder.setGiftId(giftId);
                builder.setDiamonds(diamonds);
                builder.setNumber(number);
                builder.setToUserId(toUserId);

                PcCoins.TradeDiamondsResponse response = ApiUtil.requestHttps(builder.build(), PcCoins.TradeDiamondsResponse.class);
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    // The subscriber receives the base response's numeric code rather than the
                    // response object.
                    emitter.onNext(response.getBaseResponse().getCodeValue());
                    emitter.onComplete();
                }

            }
        });
    }

    @Override
    public Observable<PcCoins.CheckBalanceResponse> asyncCheckBalance() {
        return Observable.create(new ObservableOnSubscribe<PcCoins.CheckBalanceResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.CheckBalanceResponse> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) return;

                PcCoins.CheckBalanceRequest.Builder builder = PcCoins.CheckBalanceRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                PcCoins.CheckBalanceResponse response = ApiUtil.requestHttps(builder.build(), PcCoins.CheckBalanceResponse.class);
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(response);
                    emitter.onComplete();
                }
            }
        });
    }

}
