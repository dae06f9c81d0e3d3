/*
 * Asynchronous profile contract, mostly returning RxJava Observables. Setters emit a Boolean and
 * list queries emit entity or protobuf lists. checkSeller alone reports through an
 * OnOperationCallback instead of an Observable.
 */
package com.zentano.sutang.base.profile;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.SellerDetailEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

public interface IProfileInterface {

    Observable<SellerDetailEntity> getSellerDetail();

    void checkSeller(final OnOperationCallback operationCallback);

    Observable<Boolean> applyBeSeller(PcProfile.ApplyContent applyContent);

    Observable<List<PcProfile.Bind>> getBindAccounts();

    Observable<Boolean> bindAccount(int thirdAccountType, String code, String state, String openId);

    Observable<Boolean> unBindAccount(int thirdAccountType);

    Observable<List<UserServiceEntity>> getUserServices();

    Observable<Boolean> setServicePrice(int serviceId, PcTypes.PriceItem priceItem);

    /**
     * Neither getSellerRtcDuration nor reportUsedTime has a matching method in IProfileApi.
     */
    Observable<Integer> getSellerRtcDuration();

    Observable<Integer> reportUsedTime(final long duration);

    /**
     * Returns a raw Observable, so this signature does not fix the emitted type.
     */
    Observable reportImei(String imei, String imsi, String brand, boolean isRooted, String releaseVersion);

    /**
     * The Map is raw; its key and value types are left to the implementation.
     */
    Observable<Map> getAllCities();

    Observable<Boolean> setCity(String province, String city);

    Observable<Boolean> setAge(int age);

    Observable<Boolean> setBirthday(String birthday);

    Observable<Boolean> setHeight(int height);

    Observable<Boolean> setWeight(int weight);

    Observable<Boolean> setLables(List<LabelEntity> labels);

    Observable<List<LabelEntity>> getAllLabels();
}
