/*
 * Implements IProfileApi by passing each built protobuf request straight to ApiUtil.requestHttps
 * together with the response class to return. There is no network check, validation or error
 * handling here. Checking the result and its base response falls to callers, in the way
 * CfgInterfaceImpl and MsgInterfaceImpl do with RxResponseHelper. Each method returns the response
 * directly, so the caller waits for it, as it would inside an Observable's subscribe.
 */
package com.zentano.sutang.base.profile;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcProfile;

public class ProfileApiImpl implements IProfileApi {
    /**
     * Maps to the IsSeller message pair; the matching checkSeller in IProfileInterface reports
     * through a callback rather than an Observable.
     */
    @Override
    public PcProfile.IsSellerResponse checkSeller(PcProfile.IsSellerRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.IsSellerResponse.class);
    }

    @Override
    public PcProfile.ApplyBeSellerResponse applyBeSeller(PcProfile.ApplyBeSellerRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.ApplyBeSellerResponse.class);
    }

    @Override
    public PcProfile.GetBindAccountsResponse getBindAccounts(PcProfile.GetBindAccountsRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetBindAccountsResponse.class);
    }

    /**
     * bindAccount and unbindAccount differ only in message types, and each request is sent exactly
     * as the caller built it.
     */
    @Override
    public PcProfile.BindAccountResponse bindAccount(PcProfile.BindAccountRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.BindAccountResponse.class);
    }

    @Override
    public PcProfile.UnBindAccountResponse unbindAccount(PcProfile.UnBindAccountRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.UnBindAccountResponse.class);
    }

    @Override
    public PcProfile.GetUserServicesResponse getUserServices(PcProfile.GetUserServicesRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetUserServicesResponse.class);
    }

    @Override
    public PcProfile.SetServicePriceResponse setServicePrice(PcProfile.SetServicePriceRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetServicePriceResponse.class);
    }

    /**
     * The device report carries whatever fields the caller put in ReportImeiRequest; nothing is
     * added or checked here.
     */
    @Override
    public PcProfile.ReportImeiResponse reportImei(PcProfile.ReportImeiRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.ReportImeiResponse.class);
    }

    @Override
    public PcProfile.GetAllCitiesResponse getAllCities(PcProfile.GetAllCitiesRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetAllCitiesResponse.class);
    }

    /**
     * getAllLabels, setLables and setBirthday use message names that differ from their method
     * names, so match the message class, not the method name, when editing.
     */
    @Override
    public PcProfile.GetAllLablesResponse getAllLabels(PcProfile.GetAllLablesRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetAllLablesResponse.class);
    }

    @Override
    public PcProfile.SetCityResponse setCity(PcProfile.SetCityRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetCityResponse.class);
    }

    @Override
    public PcProfile.SetAgeResponse setAge(PcProfile.SetAgeRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetAgeResponse.class);
    }

    @Override
    public PcProfile.SetBirthResponse setBirthday(PcProfile.SetBirthRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetBirthResponse.class);
    }

    @Override
    public PcProfile.SetHeightResponse setHeight(PcProfile.SetHeightRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetHeightResponse.class);
    }

    @Override
    public PcProfile.SetWeightResponse setWeight(PcProfile.SetWeightRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetWeightResponse.class);
    }

    @Override
    public PcProfile.SetLablesResponse setLables(PcProfile.SetLablesRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetLablesResponse.class);
    }

    /**
     * Returns the raw GetSellerDetailResponse; IProfileInterface exposes the result as a
     * SellerDetailEntity, which is built outside this class.
     */
    @Override
    public PcProfile.GetSellerDetailResponse getSellerDetail(PcProfile.GetSellerDetailRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetSellerDetailResponse.class);
    }
}
