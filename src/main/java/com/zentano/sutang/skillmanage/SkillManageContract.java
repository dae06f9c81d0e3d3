/*
 * Pairs the skill screen's presenter calls, load all and save one service, with the view callbacks
 * for list, save, call duration and error results.
 */
package com.zentano.sutang.skillmanage;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UserServiceEntity;

import java.util.List;

public interface SkillManageContract {

    interface ISkillManagePresenter {
        void init();
        void saveSelected(UserServiceEntity userServiceEntity);
    }

    interface ISkillView extends IBaseView {

        void onGetSkillListSuccess(List<UserServiceEntity> list);

        void onSaveSkillSuccess();

        void onServerError();

        void errorNetwork();

        void onGetSellerRtcDurationSuccess(int duration);
    }
}
