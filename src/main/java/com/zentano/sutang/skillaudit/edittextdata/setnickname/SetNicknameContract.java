/*
 * MVP contract for the nickname screens: the view adds nothing to IBaseView and the presenter
 * takes one nickname string.
 */
package com.zentano.sutang.skillaudit.edittextdata.setnickname;

import com.zentano.pcuikit.mvp.IBaseView;

public interface SetNicknameContract {
    interface INicknameView extends IBaseView {

    }

    interface INicknamePresenter {
        void setNickname(String nickname);
    }
}
