/*
 * Declares the contract between the presenter and the view for editing audit profile data. Each
 * presenter update method has a matching view callback for the same field. applyBeSeller and
 * getCities report their outcomes through separate success, no-data and error callbacks on the
 * view.
 */
package com.zentano.sutang.skillaudit.editdata;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.sutang.skillaudit.data.SkillAuditData;

import java.util.List;

public interface EditDataContract {

    interface IEditDataPresenter {
        void applyBeSeller();

        void updateUser();

        void updateNickname(String nickname);

        void updateSignature(String signature);

        void updateAge(int age);

        void updateGreetMsg(String greetMsg);

        void updateBirthday(String birthday);

        void updateHeight(int height);

        void updateWeight(int weight);

        void updateLocation(String province, String city);

        void updateLabels(List<LabelEntity> labels);

        void getCities(boolean isFilter);
    }


    interface IEditDataView extends IBaseView {

        void noDataToApplyBeSeller();

        /**
         * isParseNameSuccess is the Boolean emitted by the apply request, passed through
         * unchanged.
         */
        void onApplySuccess(Boolean isParseNameSuccess);

        void onNicknameChagned(String nickname);

        void onSignatureChagned(String signature);

        void onAgeChagned(int age);

        void onGreetMsgChagned(String greetMsg);

        void onBirthdayChanged(String birthday);

        void onHeightChanged(int height);

        void onWeightChanged(int weight);

        void onLocationChanged(String province, String city);

        void onLabelsChanged(List<LabelEntity> labels);

        void onUpdateUser(SkillAuditData data);

        /**
         * isFilter echoes the flag given to getCities, so the view can tell which request this
         * result answers.
         */
        void onGetCitiesSuccess(boolean isFilter, List<CityBean> provinceList,
                                List<List<CityBean>> cityList);

        void onGetCitiesError();

        /**
         * errorNetwork is used for a BaseError with code -1; onServerError covers every other
         * failure of the apply request.
         */
        void errorNetwork();

        void onServerError();

    }
}
