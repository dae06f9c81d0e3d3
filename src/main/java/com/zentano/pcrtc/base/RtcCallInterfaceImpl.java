/*
 * Implements the call operations in two styles. Cancel, answer, close and token calls hand a task
 * to the common thread service. In that task, beforeExecute notifies the callback, onExecute sends
 * the request through rtcCallApi and packs the outcome into a ThreadResult of code, message and
 * response, and onFinish passes code and message to the callback. The other calls return
 * Observables whose subscribe body sends one request per subscription, through rtcCallApi for
 * channel creation and ApiUtil.requestHttps otherwise, then emits a single value and completes.
 * Every request is stamped with ApiUtil's base request.
 */
package com.zentano.pcrtc.base;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.base.api.IRtcCallApi;
import com.zentano.pcrtc.base.api.RtcCallApiImpl;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * 音视频通话
 */

public class RtcCallInterfaceImpl implements IRtcCallInterface {

    private static final String TAG = "RtcCallInterfaceImpl";

    /**
     * Sender for the create, cancel, answer, close and token requests; set once in the constructor
     * and shared by every call on this instance.
     */
    private IRtcCallApi rtcCallApi;
    private BaseSchedulerProvider mSchedulerProvider;

    /**
     * Each instance builds its own RtcCallApiImpl, so separate instances share no api object.
     */
    public RtcCallInterfaceImpl() {
        rtcCallApi = new RtcCallApiImpl();
    }

    @Override
    public Observable<PcRtc.CreateRtcChannelResponse> createRtcChannel(final long toUid) {
        // The body runs once per subscriber and passes the server's response on unchanged when
        // both checks pass, so callers get the full response.
        return Observable.create(new ObservableOnSubscribe<PcRtc.CreateRtcChannelResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcRtc.CreateRtcChannelResponse> emitter) throws Exception {
                // When the helper reports no network the body stops here; the emitter was handed
                // to the helper, which decides what the subscriber sees.
                if (!RxResponseHelper.checkNetWork(emitter))
                    return;

                PcRtc.CreateRtcChannelRequest.Builder builder = PcRtc.CreateRtcChannelRequest.newBuilder();
                builder.setToUid(toUid);
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                PcRtc.CreateRtcChannelRequest request = builder.build();
                // Unlike the other Observable calls in this class, creation goes through
                // rtcCallApi rather than ApiUtil.requestHttps.
                PcRtc.CreateRtcChannelResponse response = rtcCallApi.createRtcChannel(request);
                // The && keeps getBaseResponse from being called on a null response; a failed
                // check leaves emitting to the helper, and no value is sent here.
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(response);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Callback-driven: the method returns at once and the outcome arrives through callback later;
     * onFinish skips a null callback.
     */
    @Override
    public void cancelRtcChannel(@NonNull final String channelName, @NonNull final PcRtc.RtcCancelType type, final OnOperationCallback callback) {
        // Without a thread service the call returns silently, and the callback hears nothing, not
        // even the before-operation notice.
        IThreadService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (service == null) {
            return;
        }
        Logger.i("RtcCallInterfaceImpl::cancelRtcChannel");
        service.execute(new ThreadTask<PcRtc.CancelRtcChannelResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcRtc.CancelRtcChannelResponse> onExecute() {
                // Offline maps to code -1 without touching the api, and onFinish forwards -1 with
                // a null message.
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<PcRtc.CancelRtcChannelResponse>(-1, null, null);
                }
                PcRtc.CancelRtcChannelRequest.Builder builder = PcRtc.CancelRtcChannelRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Protobuf string setters reject null, so an empty or null name leaves the field
                // at its default instead of throwing.
                if (!TextUtils.isEmpty(channelName)) {
                    builder.setChannelName(channelName);
                }
                builder.setType(type);
                PcRtc.CancelRtcChannelRequest request = builder.build();
                PcRtc.CancelRtcChannelResponse response = rtcCallApi.cancelRtcChannel(request);
                // -2 marks a missing response object from the api and is kept apart from -1, so
                // the callback can tell offline from an empty reply.
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                // When the base response fails ApiUtil's check, the server's own code and message
                // are handed on; for example, a reply with code 5 and message m reaches the
                // callback as (5, m).
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                // Success is code 0 with the response attached, but onFinish forwards only code
                // and message, so the response body goes no further.
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<PcRtc.CancelRtcChannelResponse> result) {
                if (callback == null) {
                    return;
                }

                // Passes on code and message; which of the callback's methods that reaches is
                // decided inside ApiUtil.
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
            }
        });
    }

    @Override
    public void answerRtcChannel(final String channelName, final OnOperationCallback callback) {
        // Same task shape as cancelRtcChannel, with codes -1 offline, -2 for no response, the
        // server's code on a rejected base response, and 0 on success.
        IThreadService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (service == null) {
            return;
        }
        service.execute(new ThreadTask() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }
                PcRtc.AnswerRtcChannelRequest.Builder builder = PcRtc.AnswerRtcChannelRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Set without an emptiness guard, so a null channelName makes the protobuf setter
                // throw inside onExecute instead of reaching the server.
                builder.setChannelName(channelName);
                PcRtc.AnswerRtcChannelRequest request = builder.build();
                PcRtc.AnswerRtcChannelResponse response = rtcCallApi.answerRtcChannel(request);
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult result) {
                if (callback == null) {
                    return;
                }

                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
            }
        });
    }

    @Override
    public void closeRtcChannel(final int duration, final String channelName, final int deplete, final OnOperationCallback callback) {
        // Closes the channel with the given duration and deplete values; outcome codes follow the
        // same -1, -2, server code, 0 scheme as the other task-based calls.
        IThreadService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (service == null) {
            return;
        }
        service.execute(new ThreadTask() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }
                PcRtc.CloseRtcChannelRequest.Builder builder = PcRtc.CloseRtcChannelRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // channelName is set unguarded here too, unlike in cancelRtcChannel; duration and
                // deplete go through as given, zero included.
                builder.setChannelName(channelName);
                builder.setDuration(duration);
                builder.setDeplete(deplete);
                PcRtc.CloseRtcChannelRequest request = builder.build();
                PcRtc.CloseRtcChannelResponse response = rtcCallApi.closeRtcChannel(request);
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult result) {
                if (callback == null) {
                    return;
                }

                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
            }
        });
    }

    @Override
    public void getRtcToken(final String channelName, final OnOperationCallback callback) {
        // The one task-based call whose callback gets response data: after the usual
        // code-and-message report, a successful result is also delivered as a map.
        IThreadService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (service == null) {
            return;
        }
        Logger.i("RtcCallInterfaceImpl::getRtcToken");
        // Typed as GetRtcTokenResponse, so onFinish can read the token fields without a cast.
        service.execute(new ThreadTask<PcRtc.GetRtcTokenResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcRtc.GetRtcTokenResponse> onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }
                PcRtc.GetRtcTokenRequest.Builder builder = PcRtc.GetRtcTokenRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setChannelName(channelName);
                PcRtc.GetRtcTokenRequest request = builder.build();
                PcRtc.GetRtcTokenResponse response = rtcCallApi.getRtcToken(request);
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<PcRtc.GetRtcTokenResponse> result) {
                if (callback == null) {
                    return;
                }

                // Runs first for every outcome, so on success the callback is notified through
                // callbackFinishOperation and then again through onSuccessResult below.
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);

                // Failed results stop after the code-and-message report; only a result that
                // isRetSuccess accepts goes on to read the token response.
                if (!result.isRetSuccess())
                    return;
                PcRtc.GetRtcTokenResponse tokenResponse = result.getResult();
                // Keys are code, state, token and createdAt; state is the enum's numeric value,
                // and code repeats the result's return code.
                Map<String, Object> map = new HashMap<>(16);
                map.put("code", result.getRetCode());
                map.put("state", tokenResponse.getStateValue());
                map.put("token", tokenResponse.getToken());
                map.put("createdAt", tokenResponse.getCreatedAt());
                // Receives the map rather than the protobuf object, so callers read fields by
                // these string keys.
                callback.onSuccessResult(map);
            }
        });
    }

    @Override
    public Observable<Integer> noticeVideoCallState(final long toId,
                                                    final String channelName,
                                                    final PcMsg.VideoCallState state,
                                                    final long duration,
                                                    final PcTypes.CoinsType coinsType,
                                                    final long recharge) {
        // Emits the constant 0 on success rather than the server's code, so subscribers only learn
        // that the report went through.
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // Uses ApiUtil's plain network check and reports offline itself as BaseError code
                // -1 with no message, instead of going through RxResponseHelper.
                if (!ApiUtil.isNetworkConnected()) {
                    emitter.onError(new BaseError(-1, null));
                    return;
                }
                PcMsg.NoticeVideoCallStateRequest.Builder builder = PcMsg.NoticeVideoCallStateRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setToId(toId);
                // channelName and state are set without guards, so a null value makes the setter
                // throw, which Observable.create delivers as onError.
                builder.setChannelName(channelName);
                builder.setState(state);
                builder.setDuration(duration);
                // coinsType is optional: null leaves the field at its protobuf default instead of
                // making the setter throw.
                if (coinsType != null) {
                    builder.setCoinsType(coinsType);
                }
                builder.setRecharge(recharge);

                // requestHttps returns the typed response directly, so the subscribe body waits
                // for the server before checking it.
                PcMsg.NoticeVideoCallStateResponse response = ApiUtil.requestHttps(builder.build(), PcMsg.NoticeVideoCallStateResponse.class);
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(0);
                    emitter.onComplete();
                }
            }
        });
    }

    @Override
    public Observable<Integer> receiptVideoCallState(final String channelName,
                                                     final PcMsg.VideoCallState state) {
        // Acknowledges a call state for the channel; like noticeVideoCallState, it emits 0 on
        // success and a -1 error when offline.
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                if (!ApiUtil.isNetworkConnected()) {
                    emitter.onError(new BaseError(-1, null));
                    return;
                }
                PcMsg.ReceiptVideoCallStateRequest.Builder builder = PcMsg.ReceiptVideoCallStateRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setChannelName(channelName);
                builder.setState(state);

                PcMsg.ReceiptVideoCallStateResponse response = ApiUtil.requestHttps(builder.build(), PcMsg.ReceiptVideoCallStateResponse.class);
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(0);
                    emitter.onComplete();
                }
            }
        });
    }

    @Override
    public Observable<PcRtc.GetPriceAndBalanceResponse> getPriceAndBalance(final long toUid) {
        // Emits the whole price-and-balance response for the call to toUid once both response
        // checks pass.
        return Observable.create(new ObservableOnSubscribe<PcRtc.GetPriceAndBalanceResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcRtc.GetPriceAndBalanceResponse> emitter) throws Exception {
                PcRtc.GetPriceAndBalanceRequest.Builder builder = PcRtc.GetPriceAndBalanceRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setToUid(toUid);
                PcRtc.GetPriceAndBalanceResponse response = ApiUtil.requestHttps(builder.build(), PcRtc.GetPriceAndBalanceResponse.class);
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(response);
                    emitter.onComplete();
                }
            }
        });
    }

    @Override
    public Observable<Integer> reNoticeUpdateNewDial(final long toId, final String channelName, final int unit, final int price, final long balance) {
        // Sends the new price item and balance for the dial to toId, and emits the server's base
        // response code once the checks pass.
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                if (!ApiUtil.isNetworkConnected()) {
                    emitter.onError(new BaseError(-1, null));
                    return;
                }
                PcRtc.ReNoticeUpdateNewDialRequest.Builder builder = PcRtc.ReNoticeUpdateNewDialRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setToId(toId);
                // The channel is optional here: an empty or null name is left unset rather than
                // rejected.
                if (!TextUtils.isEmpty(channelName)) {
                    builder.setChannelName(channelName);
                }
                // unit and price travel together as one PriceItem; for example, unit 60 and price
                // 100 become a single nested item set on the request.
                PcTypes.PriceItem.Builder priceBuilder = PcTypes.PriceItem.newBuilder();
                priceBuilder.setUnit(unit);
                priceBuilder.setPrice(price);
                builder.setPrice(priceBuilder.build());
                builder.setBalance(balance);
                PcRtc.ReNoticeUpdateNewDialResponse response = ApiUtil.requestHttps(builder.build(), PcRtc.ReNoticeUpdateNewDialResponse.class);
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(response.getBaseResponse().getCodeValue());
                    emitter.onComplete();
                }
            }
        });
    }

    @Override
    public Observable<Integer> reportVideoDuration(@NonNull final String channelName, final int duration) {
        // Reports how long the call has lasted; the emitted value is the base response's code, not
        // a fixed 0 as in noticeVideoCallState.
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                if (!ApiUtil.isNetworkConnected()) {
                    emitter.onError(new BaseError(-1, null));
                    return;
                }
                PcRtc.ReportVideoDurationRequest.Builder builder = PcRtc.ReportVideoDurationRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // The name is still checked despite the NonNull annotation, so an empty string
                // leaves the field unset.
                if (!TextUtils.isEmpty(channelName)) {
                    builder.setChannelName(channelName);
                }
                builder.setDuration(duration);
                PcRtc.ReportVideoDurationResponse response = ApiUtil.requestHttps(builder.build(), PcRtc.ReportVideoDurationResponse.class);
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(response.getBaseResponse().getCodeValue());
                    emitter.onComplete();
                }
            }
        });
    }

    @Override
    public Observable<PcCoins.CheckBalanceResponse> getUserBalance(final long userId) {
        // Emits the full balance response after the same -1 offline check used by
        // noticeVideoCallState.
        return Observable.create(new ObservableOnSubscribe<PcCoins.CheckBalanceResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.CheckBalanceResponse> emitter) throws Exception {
                if (!ApiUtil.isNetworkConnected()) {
                    emitter.onError(new BaseError(-1, null));
                    return;
                }
                PcCoins.CheckBalanceRequest.Builder builder = PcCoins.CheckBalanceRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCoins.CheckBalanceResponse response = ApiUtil.requestHttps(builder.build(), PcCoins.CheckBalanceResponse.class);
                // A failed check leaves the subscriber to whatever the helper emits; nothing is
                // emitted here.
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(response);
                    emitter.onComplete();
                }
            }
        });
    }

}
