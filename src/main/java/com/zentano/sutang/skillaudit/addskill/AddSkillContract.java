/*
 * Pairs the skill-setting view with its presenter: the presenter loads skills and saves the
 * selection, and the view gets the list, the error callbacks and nextStep.
 */
package com.zentano.sutang.skillaudit.addskill;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UserServiceEntity;

import java.util.List;

public interface AddSkillContract {

    interface IAddSkillView extends IBaseView {
        void onGetSkillListSuccess(List<UserServiceEntity> list);

        void onServerError();

        void errorNetwork();

        void nextStep();
    }

    interface IAddSkillPresenter {
        void init();

        void saveSelectedToLocal(List<UserServiceEntity> list);
    }
}
