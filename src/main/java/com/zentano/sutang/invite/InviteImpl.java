/*
 * Implements the invite-area calls as cold RxJava Observables, each sending one HTTPS request per
 * subscription. Every method follows the same sequence inside subscribe. It checks the network,
 * builds a protobuf request from the shared base request plus any page, phone or code fields,
 * sends it with ApiUtil.requestHttps, then validates the response and its BaseResponse through
 * RxResponseHelper. Each helper receives the emitter, and a failed check makes subscribe return
 * without emitting a value; on success one item is emitted and then onComplete, with the two SMS
 * calls emitting the BaseResponse code value instead of the response. Nothing here switches
 * threads, so the request runs on whichever thread subscribes.
 */
package com.zentano.sutang.invite;

import android.text.TextUtils;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcSms;
import com.zentano.pcproto.PcWithdraw;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class InviteImpl implements IInviteInterface {
    @Override
    public Observable<PcCfg.GetShareDetailResponse> getShareDetail() {
        // Observable.create defers all work until subscription, so calling getShareDetail alone
        // sends nothing, and two subscribers cause two separate requests.
        return Observable.create(new ObservableOnSubscribe<PcCfg.GetShareDetailResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCfg.GetShareDetailResponse> e) throws Exception {
                // check netWork
                if (!RxResponseHelper.checkNetWork(e)) {
                    // Returning here ends subscribe with no onNext or onComplete from this method;
                    // telling the subscriber about the failure is left to the helper, which was
                    // handed the emitter.
                    return;
                }

                PcCfg.GetShareDetailRequest.Builder builder = PcCfg.GetShareDetailRequest.newBuilder();
                // Every request carries the common base request from ApiUtil; the share detail
                // request needs no other field.
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                // requestHttps hands back the parsed response directly, so this subscribe call
                // waits for the request to finish before continuing.
                PcCfg.GetShareDetailResponse response = ApiUtil.requestHttps(builder.build(), PcCfg.GetShareDetailResponse.class);
                // check response
                if (!RxResponseHelper.checkResponse(response, e)) {
                    // This check runs before getBaseResponse() is read, so a response the helper
                    // rejects is never dereferenced below.
                    return;
                }
                // check response.BaseResponse
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    // Passing means the server-level status in BaseResponse was accepted; only
                    // then is the payload emitted.
                    return;
                }
                // Exactly one item followed by completion, so subscribers can treat this like a
                // single-result call.
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<PcCfg.GetUserShareBillResponse> getUserShareBill() {
        // Same pipeline as getShareDetail with a different request type; the bill request also
        // carries only the base request.
        return Observable.create(new ObservableOnSubscribe<PcCfg.GetUserShareBillResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCfg.GetUserShareBillResponse> e) throws Exception {
                // check netWork
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                PcCfg.GetUserShareBillRequest.Builder builder = PcCfg.GetUserShareBillRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                PcCfg.GetUserShareBillResponse response = ApiUtil.requestHttps(builder.build(), PcCfg.GetUserShareBillResponse.class);
                // check response
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                // check response.BaseResponse
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<PcCoins.GetInvitedCustomerLogsResponse> getInvitedCustomerLogs(final int page) {
        return Observable.create(new ObservableOnSubscribe<PcCoins.GetInvitedCustomerLogsResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.GetInvitedCustomerLogsResponse> e) throws Exception {
                // check netWork
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                PcCoins.GetInvitedCustomerLogsRequest.Builder builder = PcCoins.GetInvitedCustomerLogsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // page is copied into the request as given; this class does no range check, so a
                // negative value is sent unchanged.
                builder.setPage(page);

                // Customer log responses pass the same two checks and are emitted whole, so the
                // caller reads the entries and any paging fields from the response object.
                PcCoins.GetInvitedCustomerLogsResponse response = ApiUtil.requestHttps(builder.build(), PcCoins.GetInvitedCustomerLogsResponse.class);
                // check response
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                // check response.BaseResponse
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<PcCoins.GetInvitedAnchorLogsResponse> getInvitedAnchorLogs(final int page) {
        return Observable.create(new ObservableOnSubscribe<PcCoins.GetInvitedAnchorLogsResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.GetInvitedAnchorLogsResponse> e) throws Exception {
                // check netWork
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                PcCoins.GetInvitedAnchorLogsRequest.Builder builder = PcCoins.GetInvitedAnchorLogsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Anchor logs are paged exactly like customer logs: same page field, same
                // validation chain.
                builder.setPage(page);

                PcCoins.GetInvitedAnchorLogsResponse response = ApiUtil.requestHttps(builder.build(), PcCoins.GetInvitedAnchorLogsResponse.class);
                // check response
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                // check response.BaseResponse
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<Integer> sendCode(final String phone) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                // check netWork
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                PcSms.SendCodeRequest.Builder builder = PcSms.SendCodeRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // TextUtils.isEmpty treats null and "" alike, so in either case the phone field is
                // left unset in the request rather than set to an empty value.
                if(!TextUtils.isEmpty(phone)) {
                    builder.setPhone(phone);
                }

                PcSms.SendCodeResponse response = ApiUtil.requestHttps(builder.build(), PcSms.SendCodeResponse.class);
                // check response
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                // check response.BaseResponse
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                // The emitted value is BaseResponse's numeric code, read only after
                // checkBaseResponse passed, so only codes that helper accepts reach onNext.
                e.onNext(response.getBaseResponse().getCodeValue());
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<Integer> compareVerificationCode(final String phone, final String code) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                // check netWork
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                PcSms.CompareVerificationCodeRequest.Builder builder = PcSms.CompareVerificationCodeRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // The interface marks phone @NonNull, but this body still tolerates a null or
                // empty phone or code by omitting those fields.
                if(!TextUtils.isEmpty(phone)) {
                    builder.setPhone(phone);
                }
                // For example, a non-empty phone with code null sends a request holding only the
                // base request and the phone.
                if(!TextUtils.isEmpty(code)) {
                    builder.setCode(code);
                }

                PcSms.CompareVerificationCodeResponse response = ApiUtil.requestHttps(builder.build(), PcSms.CompareVerificationCodeResponse.class);
                // check response
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                // check response.BaseResponse
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                // As in sendCode, the caller receives the code value, not the response message.
                e.onNext(response.getBaseResponse().getCodeValue());
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<PcWithdraw.GetWithdrawBountyInfoResponse> getWithdrawBountyInfo() {
        return Observable.create(new ObservableOnSubscribe<PcWithdraw.GetWithdrawBountyInfoResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcWithdraw.GetWithdrawBountyInfoResponse> e) throws Exception {
                // check netWork
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                // The withdraw bounty info request carries only the base request, like the two
                // share calls.
                PcWithdraw.GetWithdrawBountyInfoRequest.Builder builder = PcWithdraw.GetWithdrawBountyInfoRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                PcWithdraw.GetWithdrawBountyInfoResponse response = ApiUtil.requestHttps(builder.build(), PcWithdraw.GetWithdrawBountyInfoResponse.class);
                // check response
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                // check response.BaseResponse
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<PcCoins.GetBountyLogsResponse> getBountyLogs(final int page) {
        return Observable.create(new ObservableOnSubscribe<PcCoins.GetBountyLogsResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.GetBountyLogsResponse> e) throws Exception {
                // check netWork
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                PcCoins.GetBountyLogsRequest.Builder builder = PcCoins.GetBountyLogsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Bounty log pages use the same unchecked page forwarding as the two invite log
                // calls.
                builder.setPage(page);

                PcCoins.GetBountyLogsResponse response = ApiUtil.requestHttps(builder.build(), PcCoins.GetBountyLogsResponse.class);
                // check response
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                // check response.BaseResponse
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(response);
                // Completion follows the single onNext, ending the stream after one page.
                e.onComplete();
            }
        });
    }
}
