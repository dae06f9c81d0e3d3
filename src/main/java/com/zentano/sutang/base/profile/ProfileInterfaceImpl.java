/*
 * Sends the user's profile and seller requests to the server and turns the replies into results
 * for the app. Each public method builds a protobuf request stamped with ApiUtil.getBaseRequest(),
 * sends it with a blocking call, and checks the reply before reporting. checkSeller runs on the
 * shared thread service and returns a ThreadResult through a callback. The other methods return
 * cold Observables: each subscription checks the network, sends a new request, checks for a null
 * reply and then its base response, and only then emits one value and completes. After the server
 * accepts a new city, birthday, height, weight or label set, that value is copied into
 * PcUserManager's current user and written to the user database through insertUerToDb.
 */
package com.zentano.sutang.base.profile;

import android.text.TextUtils;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pcproto.PcBase.BaseResponse;
import com.zentano.pcproto.PcProfile.ApplyBeSellerRequest;
import com.zentano.pcproto.PcProfile.ApplyBeSellerResponse;
import com.zentano.pcproto.PcProfile.ApplyContent;
import com.zentano.pcproto.PcProfile.Bind;
import com.zentano.pcproto.PcProfile.BindAccountRequest;
import com.zentano.pcproto.PcProfile.BindAccountResponse;
import com.zentano.pcproto.PcProfile.GetAllCitiesRequest;
import com.zentano.pcproto.PcProfile.GetAllCitiesResponse;
import com.zentano.pcproto.PcProfile.GetAllLablesRequest;
import com.zentano.pcproto.PcProfile.GetAllLablesResponse;
import com.zentano.pcproto.PcProfile.GetBindAccountsRequest;
import com.zentano.pcproto.PcProfile.GetBindAccountsResponse;
import com.zentano.pcproto.PcProfile.GetSellerDetailRequest;
import com.zentano.pcproto.PcProfile.GetSellerDetailResponse;
import com.zentano.pcproto.PcProfile.GetSellerRtcDurationRequest;
import com.zentano.pcproto.PcProfile.GetSellerRtcDurationResponse;
import com.zentano.pcproto.PcProfile.GetUserServicesRequest;
import com.zentano.pcproto.PcProfile.GetUserServicesResponse;
import com.zentano.pcproto.PcProfile.IsSellerRequest;
import com.zentano.pcproto.PcProfile.IsSellerResponse;
import com.zentano.pcproto.PcProfile.ReportImeiRequest;
import com.zentano.pcproto.PcProfile.ReportImeiResponse;
import com.zentano.pcproto.PcProfile.SetAgeRequest;
import com.zentano.pcproto.PcProfile.SetAgeResponse;
import com.zentano.pcproto.PcProfile.SetBirthRequest;
import com.zentano.pcproto.PcProfile.SetBirthResponse;
import com.zentano.pcproto.PcProfile.SetCityRequest;
import com.zentano.pcproto.PcProfile.SetCityResponse;
import com.zentano.pcproto.PcProfile.SetHeightRequest;
import com.zentano.pcproto.PcProfile.SetHeightResponse;
import com.zentano.pcproto.PcProfile.SetLablesRequest;
import com.zentano.pcproto.PcProfile.SetLablesResponse;
import com.zentano.pcproto.PcProfile.SetServicePriceRequest;
import com.zentano.pcproto.PcProfile.SetServicePriceResponse;
import com.zentano.pcproto.PcProfile.SetWeightRequest;
import com.zentano.pcproto.PcProfile.SetWeightResponse;
import com.zentano.pcproto.PcProfile.UnBindAccountRequest;
import com.zentano.pcproto.PcProfile.UnBindAccountResponse;
import com.zentano.pcproto.PcTracking.ReportUsedTimeRequest;
import com.zentano.pcproto.PcTracking.ReportUsedTimeResponse;
import com.zentano.pcproto.PcTypes.City;
import com.zentano.pcproto.PcTypes.PriceItem;
import com.zentano.pcproto.PcTypes.Province;
import com.zentano.pcproto.PcTypes.UserLabel;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.YinboConfig;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.SellerDetailEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.pcyinboentity.error.BaseError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileInterfaceImpl implements IProfileInterface {
    /**
     * Transport for every call here except getSellerRtcDuration and reportUsedTime, which go
     * through ApiUtil.requestHttps instead.
     */
    private IProfileApi profileApi;

    /**
     * Each instance builds its own ProfileApiImpl, so nothing about the transport is shared
     * between instances through this field.
     */
    public ProfileInterfaceImpl() {
        profileApi = new ProfileApiImpl();
    }


    /**
     * Asks the server whether the current user is a seller, off the caller's thread. The result
     * goes back as a ThreadResult whose constructor arguments are a code, a message and data.
     */
    @Override
    public void checkSeller(OnOperationCallback callback) {
        // The callback is handed to the lookup. When no thread service comes back, this method
        // returns here and never builds the task.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(true, true, callback) {
            @Override
            public ThreadResult onExecute() {
                // A non-null result from the base task ends the work before any request is built,
                // and that result is passed on unchanged.
                ThreadResult baseResult = super.onExecute();
                if (baseResult != null) {
                    return baseResult;
                }
                IsSellerRequest.Builder builder = IsSellerRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                IsSellerRequest request = builder.build();
                IsSellerResponse response = profileApi.checkSeller(request);
                // With a null response, the task returns a non-zero code with null data, so a
                // caller can tell this case from a real success.
                if (response == null) {
                    return new ThreadResult(-2, null, null);
                }

                BaseResponse baseResponse = response.getBaseResponse();
                // A reply the base check rejects passes the server's own code and message through,
                // with no data.
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                // Success is code 0 with the whole IsSellerResponse as data, so the caller reads
                // the seller answer from the response itself.
                return new ThreadResult(0, null, response);
            }
        });
    }

    /**
     * Sends a seller application. The returned Observable does nothing until it is subscribed, and
     * each subscription sends the application again.
     */
    @Override
    public Observable<Boolean> applyBeSeller(final ApplyContent content) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // The network check comes first so no request is built while offline. When it
                // returns false, subscribe stops without emitting anything here.
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                // A null content is rejected with BaseError(-2, null) before a request is built.
                // Otherwise the protobuf builder's setContent would throw on the null.
                if (content == null) {
                    e.onError(new BaseError(-2, null));
                    return;
                }
                ApplyBeSellerRequest.Builder builder = ApplyBeSellerRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setContent(content);
                ApplyBeSellerRequest request = builder.build();
                ApplyBeSellerResponse response = profileApi.applyBeSeller(request);

                // The short-circuit || matters. checkBaseResponse, and with it
                // response.getBaseResponse(), runs only after checkResponse has passed the reply.
                // Either check returning false ends subscribe with no value emitted.
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                // Success is reported as a single true. A failed call never emits false; it ends
                // through the emitter instead.
                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Fetches the accounts bound to the current user and emits the reply's bind list once.
     */
    @Override
    public Observable<List<Bind>> getBindAccounts() {
        return Observable.create(new ObservableOnSubscribe<List<Bind>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Bind>> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                GetBindAccountsRequest.Builder builder = GetBindAccountsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                GetBindAccountsRequest request = builder.build();
                GetBindAccountsResponse response = profileApi.getBindAccounts(request);

                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                // A protobuf repeated-field getter returns a read-only list, so a subscriber that
                // needs to edit it must copy it first.
                e.onNext(response.getBindsList());
                e.onComplete();
            }
        });
    }

    /**
     * Binds a third-party account. The three credential strings are optional, and each is sent
     * only when it has text.
     */
    @Override
    public Observable<Boolean> bindAccount(final int platform, final String accessToken, final String openid, final String code) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                BindAccountRequest.Builder builder = BindAccountRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // setPlatformValue takes the raw number, so the int is sent as it is, even if it
                // has no named enum constant.
                builder.setPlatformValue(platform);

                // TextUtils.isEmpty is true for both null and "". An absent credential leaves its
                // field unset instead of making the protobuf builder throw, so any mix of token,
                // openid and code can be sent.
                if (!TextUtils.isEmpty(accessToken)) {
                    builder.setAccessToken(accessToken);
                }

                if (!TextUtils.isEmpty(openid)) {
                    builder.setOpenid(openid);
                }

                if (!TextUtils.isEmpty(code)) {
                    builder.setCode(code);
                }

                BindAccountRequest request = builder.build();
                BindAccountResponse response = profileApi.bindAccount(request);

                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Removes the binding for the given platform number and emits true once the server accepts it.
     */
    @Override
    public Observable<Boolean> unBindAccount(final int platform) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                UnBindAccountRequest.Builder builder = UnBindAccountRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setPlatformValue(platform);
                UnBindAccountRequest request = builder.build();
                UnBindAccountResponse response = profileApi.unbindAccount(request);

                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Fetches the user's services and emits them as UserServiceEntity objects instead of protobuf
     * messages.
     */
    @Override
    public Observable<List<UserServiceEntity>> getUserServices() {
        return Observable.create(new ObservableOnSubscribe<List<UserServiceEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<List<UserServiceEntity>> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                GetUserServicesRequest.Builder builder = GetUserServicesRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                GetUserServicesRequest request = builder.build();
                GetUserServicesResponse response = profileApi.getUserServices(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                e.onNext(UserServiceEntity.createFromProtoList(true, response.getServicesList()));
                e.onComplete();
            }
        });
    }

    /**
     * Sets the price of one service and emits true on success. A null price makes the protobuf
     * builder throw inside subscribe, and Observable.create sends that exception to the subscriber
     * as an error.
     */
    @Override
    public Observable<Boolean> setServicePrice(final int serviceId, final PriceItem price) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                SetServicePriceRequest.Builder builder = SetServicePriceRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setServiceId(serviceId);
                builder.setPrice(price);
                SetServicePriceRequest request = builder.build();
                SetServicePriceResponse response = profileApi.setServicePrice(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Reports device identifiers for the current user. The Observable is untyped, but on success
     * the value it emits is Boolean true.
     */
    @Override
    public Observable reportImei(final String imei, final String androidId, final String mac, final boolean isVisitor, final String channelName) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                // A user id of zero or less stops the report before any request. For example, with
                // userId 0 the subscriber gets BaseError(1006, "") and nothing is sent.
                if (ApiUtil.getBaseRequest().getUserId() <= 0) {
                    e.onError(new BaseError(1006, ""));
                    return;
                }
                ReportImeiRequest.Builder builder = ReportImeiRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                // Each device identifier is optional. A null or empty one is left out of the
                // request, so any of them may be missing.
                if (!TextUtils.isEmpty(imei)) {
                    builder.setImei(imei);
                }
                if (!TextUtils.isEmpty(androidId)) {
                    builder.setAndroidid(androidId);
                }
                if (!TextUtils.isEmpty(mac)) {
                    builder.setMac(mac);
                }

                // channelName has no emptiness check. A null value throws from the protobuf
                // builder and reaches the subscriber as an error.
                builder.setIsVisitor(isVisitor);
                builder.setChannelName(channelName);
                ReportImeiRequest request = builder.build();
                ReportImeiResponse response = profileApi.reportImei(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(true);
                e.onComplete();
            }
        });

    }

    /**
     * Fetches the seller's RTC duration through ApiUtil.requestHttps, which is given the response
     * class to parse into, and emits the reply's duration number.
     */
    @Override
    public Observable<Integer> getSellerRtcDuration() {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                GetSellerRtcDurationRequest.Builder builder = GetSellerRtcDurationRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                GetSellerRtcDurationRequest request = builder.build();
                GetSellerRtcDurationResponse response = ApiUtil.requestHttps(request, GetSellerRtcDurationResponse.class);

                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                e.onNext(response.getDuration());
                e.onComplete();
            }
        });
    }

    /**
     * Reports a usage time in seconds through ApiUtil.requestHttps instead of profileApi.
     */
    @Override
    public Observable<Integer> reportUsedTime(final long seconds) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                ReportUsedTimeRequest.Builder builder = ReportUsedTimeRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setSeconds(seconds);
                ReportUsedTimeRequest request = builder.build();
                ReportUsedTimeResponse response = ApiUtil.requestHttps(request, ReportUsedTimeResponse.class);

                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                // Instead of a fixed value, this emits the base response code that has already
                // passed checkBaseResponse, so subscribers see whichever accepted code the server
                // returned.
                e.onNext(response.getBaseResponse().getCodeValue());
                e.onComplete();
            }
        });
    }

    /**
     * Fetches every label the server offers and emits them as LabelEntity objects.
     */
    @Override
    public Observable<List<LabelEntity>> getAllLabels() {
        return Observable.create(new ObservableOnSubscribe<List<LabelEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<List<LabelEntity>> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                GetAllLablesRequest.Builder builder = GetAllLablesRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                GetAllLablesRequest request = builder.build();
                GetAllLablesResponse response = profileApi.getAllLabels(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                UserLabel lables = response.getLables();
                // The label list sits inside a UserLabel message, and its labels are converted one
                // by one by LabelEntity.
                e.onNext(lables != null ? LabelEntity.createFromLabelList(lables.getLabelsList()) : null);
                e.onComplete();
            }
        });
    }

    /**
     * Fetches all provinces with their cities and emits them as an untyped Map of two parallel
     * lists.
     */
    @Override
    public Observable<Map> getAllCities() {
        return Observable.create(new ObservableOnSubscribe<Map>() {
            @Override
            public void subscribe(ObservableEmitter<Map> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                GetAllCitiesRequest.Builder builder = GetAllCitiesRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                GetAllCitiesRequest request = builder.build();
                GetAllCitiesResponse response = profileApi.getAllCities(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                // The lists are built side by side. provinceLists.get(i) is a province, and
                // cityLists.get(i) holds that province's cities.
                List<Province> provincesList = response.getProvincesList();
                List<CityBean> provinceLists = new ArrayList<>();
                List<List<CityBean>> cityLists = new ArrayList<>();
                if (provincesList != null && !provincesList.isEmpty()) {
                    for (Province province : provincesList) {
                        // A null province is skipped before it is added to either list, so the two
                        // lists stay the same length and aligned by index.
                        if (province == null) {
                            continue;
                        }
                        CityBean provinceBean = new CityBean();
                        provinceBean.cityId = province.getId();
                        provinceBean.name = province.getName();
                        provinceLists.add(provinceBean);
                        List<City> citiesList = province.getCitiesList();
                        List<CityBean> cityBeans = new ArrayList<>();
                        if (citiesList != null && !citiesList.isEmpty()) {
                            for (City city : citiesList) {
                                if (city == null) {
                                    continue;
                                }
                                CityBean cityBean = new CityBean();
                                cityBean.cityId = city.getId();
                                cityBean.name = city.getName();
                                cityBeans.add(cityBean);
                            }
                        }
                        // A province with no usable cities gets one CityBean built from "" so that
                        // no inner list is empty. For example, province A with cities x and y and
                        // province B with none give province [A, B] and city [[x, y], [""]].
                        if (cityBeans.isEmpty()) {
                            cityBeans.add(new CityBean(""));
                        }
                        cityLists.add(cityBeans);
                    }
                }

                // The keys "province" and "city" are what subscribers read. 16 is only the initial
                // capacity. An empty reply still emits both keys with empty lists.
                Map map = new HashMap(16);
                map.put("province", provinceLists);
                map.put("city", cityLists);
                e.onNext(map);
                e.onComplete();
            }
        });
    }

    /**
     * Saves the user's province and city on the server, then updates the local copy of the user.
     */
    @Override
    public Observable<Boolean> setCity(final String province, final String city) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                SetCityRequest.Builder builder = SetCityRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Null strings make the protobuf builder throw, and Observable.create hands that
                // exception to the subscriber as an error.
                builder.setProvince(province);
                builder.setCity(city);
                SetCityRequest request = builder.build();
                SetCityResponse response = profileApi.setCity(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                // The local user is changed only after the server accepts the change. With no
                // current user, only the server copy is updated, and true is still emitted.
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                if (user != null) {
                    user.province = province;
                    user.city = city;
                    // Writes the updated cached user to the database. Without this step the change
                    // would live only in memory.
                    insertUerToDb(user);
                }

                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Sends the new age to the server and emits true once the server accepts it.
     */
    @Override
    public Observable<Boolean> setAge(final int age) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                SetAgeRequest.Builder builder = SetAgeRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setAge(age);
                SetAgeRequest request = builder.build();
                SetAgeResponse response = profileApi.setAge(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(true);
                e.onComplete();


            }
        });
    }

    /**
     * Saves the birthday string on the server. On success it copies the string into the current
     * user and persists that user.
     */
    @Override
    public Observable<Boolean> setBirthday(final String birthday) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                SetBirthRequest.Builder builder = SetBirthRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setBirth(birthday);
                SetBirthRequest request = builder.build();
                SetBirthResponse response = profileApi.setBirthday(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                if (user != null) {
                    user.birth = birthday;
                    insertUerToDb(user);
                }
                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Saves the height on the server. On success it copies the value into the current user and
     * persists that user.
     */
    @Override
    public Observable<Boolean> setHeight(final int height) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                SetHeightRequest.Builder builder = SetHeightRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setHeight(height);
                SetHeightRequest request = builder.build();
                SetHeightResponse response = profileApi.setHeight(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                if (user != null) {
                    user.height = height;
                    insertUerToDb(user);
                }
                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Saves the weight on the server. On success it copies the value into the current user and
     * persists that user.
     */
    @Override
    public Observable<Boolean> setWeight(final int weight) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                SetWeightRequest.Builder builder = SetWeightRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setWeight(weight);
                SetWeightRequest request = builder.build();
                SetWeightResponse response = profileApi.setWeight(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                if (user != null) {
                    user.weight = weight;
                    insertUerToDb(user);
                }
                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Sends the chosen labels, converted to a UserLabel message by LabelEntity.toUserLabel, and
     * mirrors them onto the current user.
     */
    @Override
    public Observable<Boolean> setLables(final List<LabelEntity> labels) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                SetLablesRequest.Builder builder = SetLablesRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setLabels(LabelEntity.toUserLabel(labels));
                SetLablesRequest request = builder.build();
                SetLablesResponse response = profileApi.setLables(request);

                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                if (user != null) {
                    // This stores the caller's own list object on the user, so later changes the
                    // caller makes to that list also show in the cached user.
                    user.labelList = labels;
                    insertUerToDb(user);
                }
                e.onNext(true);
                e.onComplete();
            }
        });
    }

    /**
     * Fetches the seller's details and emits them as a SellerDetailEntity built from the reply's
     * seller detail message.
     */
    @Override
    public Observable<SellerDetailEntity> getSellerDetail() {
        return Observable.create(new ObservableOnSubscribe<SellerDetailEntity>() {
            @Override
            public void subscribe(ObservableEmitter<SellerDetailEntity> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                GetSellerDetailRequest.Builder builder = GetSellerDetailRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                GetSellerDetailRequest request = builder.build();
                GetSellerDetailResponse response = profileApi.getSellerDetail(request);
                if (!RxResponseHelper.checkResponse(response, e) || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }

                e.onNext(SellerDetailEntity.createFromProto(response.getSellerDetail()));
                e.onComplete();
            }
        });
    }

    /**
     * Writes one user to the user database. It returns quietly when the user is null or no
     * database service is registered, so a save that does not happen is never reported to the
     * caller.
     */
    private void insertUerToDb(UserEntity user) {
        if (user == null) {
            return;
        }
        IDatabaseService databaseService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (databaseService == null) {
            return;
        }
        IPcDatabase database = databaseService.getDatabase(YinboConfig.USER_DB_NAME);
        // The insert API takes a list, so the single user is wrapped in a list with capacity 1.
        List<UserEntity> list = new ArrayList<>(1);
        list.add(user);
        // Replace on conflict lets a stored row for the same user be overwritten with the updated
        // fields instead of failing.
        database.insert(list, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
    }
}
