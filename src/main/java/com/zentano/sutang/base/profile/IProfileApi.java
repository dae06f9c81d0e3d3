/*
 * Synchronous contract for the profile endpoints. It covers seller status and application,
 * third-party account binding, user services and pricing, and device reporting. It also covers the
 * city and label lists and the personal fields city, age, birthday, height, weight and labels.
 * Each method maps one request message to its response, and ProfileApiImpl implements all of them
 * over HTTPS.
 */
package com.zentano.sutang.base.profile;

import com.zentano.pcproto.PcProfile;

public interface IProfileApi {

    PcProfile.IsSellerResponse checkSeller(PcProfile.IsSellerRequest request);

    PcProfile.ApplyBeSellerResponse applyBeSeller(PcProfile.ApplyBeSellerRequest request);

    PcProfile.GetBindAccountsResponse getBindAccounts(PcProfile.GetBindAccountsRequest request);

    PcProfile.BindAccountResponse bindAccount(PcProfile.BindAccountRequest request);

    PcProfile.UnBindAccountResponse unbindAccount(PcProfile.UnBindAccountRequest request);

    PcProfile.GetUserServicesResponse getUserServices(PcProfile.GetUserServicesRequest request);

    PcProfile.SetServicePriceResponse setServicePrice(PcProfile.SetServicePriceRequest request);

    PcProfile.ReportImeiResponse reportImei(PcProfile.ReportImeiRequest request);

    PcProfile.GetAllCitiesResponse getAllCities(PcProfile.GetAllCitiesRequest request);

    /**
     * The request and response message names here are spelled GetAllLables, unlike the method
     * name.
     */
    PcProfile.GetAllLablesResponse getAllLabels(PcProfile.GetAllLablesRequest request);

    PcProfile.SetCityResponse setCity(PcProfile.SetCityRequest request);

    PcProfile.SetAgeResponse setAge(PcProfile.SetAgeRequest request);

    /**
     * setBirthday sends SetBirthRequest, whose message name differs from the method name.
     */
    PcProfile.SetBirthResponse setBirthday(PcProfile.SetBirthRequest request);

    PcProfile.SetHeightResponse setHeight(PcProfile.SetHeightRequest request);

    PcProfile.SetWeightResponse setWeight(PcProfile.SetWeightRequest request);

    PcProfile.SetLablesResponse setLables(PcProfile.SetLablesRequest request);

    PcProfile.GetSellerDetailResponse getSellerDetail(PcProfile.GetSellerDetailRequest request);
}
