/*
 * Presenter for the nickname screens, bound to INicknameView through BasePresenter; setNickname
 * receives the text submitted from the nickname activity or fragment.
 */
package com.zentano.sutang.skillaudit.edittextdata.setnickname;

import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuser.PcUserInterfaceImp;

public class SetNicknamePresenter extends BasePresenter<SetNicknameContract.INicknameView> implements SetNicknameContract.INicknamePresenter {

    private PcUserInterfaceImp userInterfaceImp;

    @Override
    public void setNickname(String nickname) {
    }
}
