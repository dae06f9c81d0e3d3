/*
 * Pairs a nickname view, which adds nothing to IBaseEditView, with a presenter that takes the
 * nickname to send.
 */
package com.zentano.sutang.editdata.text.setnickname;

import com.zentano.sutang.editdata.IBaseEditView;

public interface SetNicknameContract {
    interface INicknameView extends IBaseEditView {

    }

    interface INicknamePresenter {
        void setNickname(String content);
    }
}
