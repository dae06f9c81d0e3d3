/*
 * Builds and sends home-screen requests for recommended users, the online count and recommended
 * customers. Every request carries the common base request from ApiUtil. getRecUsers runs on the
 * shared thread service and returns its outcome through an OnOperationCallback as a ThreadResult.
 * The other two return RxJava Observables that issue the request when subscribed and report
 * failures through the emitter. homeApi, created once in the constructor, serves the first two
 * calls.
 */
package com.zentano.sutang.home;

import android.support.annotation.IntRange;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcOnline;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.sutang.base.home.HomeApiImp;
import com.zentano.sutang.base.home.IHomeApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeModel {
    /**
     * Created in the constructor and used by getRecUsers and getOnlineCount; getRecommendCustomer
     * goes through ApiUtil instead.
     */
    private IHomeApi homeApi;
    public HomeModel() {
        homeApi = new HomeApiImp();
    }

    /**
     * The result reaches callback as a ThreadResult: code 0 with a map holding "hasMore" and, when
     * parsed, "list"; -2 when no response arrives; otherwise the server code and message.
     */
    public void getRecUsers(final int page, final PcUserrec.SellerType sellerType, OnOperationCallback callback) {
        // With no thread service, the method returns without running the task.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(true, false, callback) {
            @Override
            public ThreadResult onExecute() {
                // A non-null result from the base task ends the task early, and that result is
                // passed on unchanged.
                ThreadResult threadResult = super.onExecute();
                if (threadResult != null) {
                    return threadResult;
                }

                PcUserrec.GetRecUsersRequest.Builder builder = PcUserrec.GetRecUsersRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setPage(page);
                // A null sellerType leaves the type unset, so the request goes out with the
                // field's default.
                if (sellerType != null) {
                    builder.setType(sellerType);
                }
                PcUserrec.GetRecUsersRequest request =  builder.build();
                PcUserrec.GetRecUsersResponse response =  homeApi.getRecUsers(request);
                if (response == null) {
                    // A null response from homeApi is reported as code -2 with no message or data.
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    // A rejected base response forwards the server's code and message with no
                    // data.
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                // Sized for the two keys this map can hold.
                Map<String, Object> extra = new HashMap<>(2);
                List<UserEntity> users = null;
                if (ApiUtil.checkResponse(response.getBaseResponse())) {
                     users = UserEntity.createFromSellerList(false, response.getSellersList());
                }
                // "hasMore" is always present, while "list" is added only when a user list was
                // built, so readers of the map must allow for its absence.
                extra.put("hasMore", response.getHasMore());
                if (users != null) {
                    extra.put("list", users);
                }
                return new ThreadResult<>(0, null, extra);
            }
        });
    }

    /**
     * Each subscription runs the request again inside subscribe and emits the count once before
     * completing.
     */
    public Observable<Long> getOnlineCount() {
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                // When the network check fails, nothing more is sent from this method.
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                PcOnline.GetOnlineCountRequest.Builder builder = PcOnline.GetOnlineCountRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcOnline.GetOnlineCountRequest request= builder.build();
                PcOnline.GetOnlineCountResponse response =  homeApi.getOnlineCount(request);
                // The response is checked for presence first, then its base response; either
                // failure stops here without emitting a value.
                if (!RxResponseHelper.checkResponse(response, emitter)
                    || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(response.getCount());
                emitter.onComplete();
            }
        });
    }

    /**
     * page is annotated as non-negative; a null type leaves the request's type field unset.
     */
    public Observable<PcUserrec.GetRecommendCustomerResponse> getRecommendCustomer(@IntRange(from = 0) final int page,
                                                                                   final PcUserrec.CustomerType type) {
        return Observable.create(new ObservableOnSubscribe<PcUserrec.GetRecommendCustomerResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcUserrec.GetRecommendCustomerResponse> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                // A user id of zero or less fails the stream with BaseError code 1006 before any
                // request is built.
                if (ApiUtil.getBaseRequest().getUserId() <= 0) {
                    emitter.onError(new BaseError(1006, null));
                    return;
                }
                PcUserrec.GetRecommendCustomerRequest.Builder builder = PcUserrec.GetRecommendCustomerRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setPage(page);
                if (type != null) {
                    builder.setType(type);
                }

                // Sent through ApiUtil.requestHttps, which takes the expected response class,
                // rather than through homeApi.
                PcUserrec.GetRecommendCustomerResponse response = ApiUtil.requestHttps(builder.build(), PcUserrec.GetRecommendCustomerResponse.class);
                if (!RxResponseHelper.checkResponse(response, emitter)
                    || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                // The whole response is emitted, so subscribers read the customer data from it
                // themselves.
                emitter.onNext(response);
                emitter.onComplete();
            }
        });
    }
}
