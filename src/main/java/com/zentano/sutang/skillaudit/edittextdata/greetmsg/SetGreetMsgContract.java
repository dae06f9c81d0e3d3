/*
 * Pairs the greeting screen's view and presenter types; neither declares methods.
 */
package com.zentano.sutang.skillaudit.edittextdata.greetmsg;

import com.zentano.pcuikit.mvp.IBaseView;

public interface SetGreetMsgContract {
    public interface ISetGreetMsgView extends IBaseView {

    }

    public interface ISetGreetMsgPresenter {
    }
}
