/*
 * Reads the stored registration gender (GENDER_NONE when never set) and passes it to the attached
 * view's initGender; does nothing without a view.
 */
package com.zentano.pclogin.register.gender;

import com.zentano.pclogin.register.RegisterDataHelper;
import com.zentano.pcuikit.mvp.BasePresenter;

public class GenderPresenter extends BasePresenter<IGenderContract.IGenderView> implements IGenderContract.IGenderPresenter {

    @Override
    public void initGender(){
        int gender = RegisterDataHelper.getGender();

        if (view != null) {
            view.initGender(gender);
        }

    }
}
