/*
 * Pairs the seller profile-editing view's callbacks with the presenter requests that trigger them.
 * Each presenter update call is answered by the matching on...Changed view call, getCities by
 * onGetCitiesSuccess or onGetCitiesError, and getSellerDetail by updateSellerDetail.
 */
package com.zentano.sutang.editdata;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.SellerDetailEntity;

import java.util.List;

public interface SellerEditDataContract {
    interface IEditDataView extends IBaseView {
        void onAgeChagned(int age);
        void onBirthdayChanged(String birthday);
        void onWeightChanged(int weight);
        void onHeightChanged(int height);
        void onLocationChanged(String province, String city);
        void onLabelsChanged(List<LabelEntity> labels);
        /**
         * refresh echoes the flag that was given to getCities.
         */
        void onGetCitiesSuccess(boolean refresh, List<CityBean> provinces, List<List<CityBean>> cities);
        void onGetCitiesError();
        /**
         * Receives null when loading the detail fails.
         */
        void updateSellerDetail(SellerDetailEntity detail);
    }

    interface IEditDataPresenter {
        void updateAge(int age);
        void updateBirthday(String birthday);
        void updateHeight(int height);
        void updateWeight(int weight);
        void updateLocation(String province, String city);
        void updateLabels(List<LabelEntity> labels);
        void getCities(boolean refresh);
        void getSellerDetail();
    }
}
