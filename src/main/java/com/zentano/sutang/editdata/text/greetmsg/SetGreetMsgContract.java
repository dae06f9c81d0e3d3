/*
 * Pairs a greeting view, which adds nothing to IBaseEditView, with a presenter that takes the
 * message to send.
 */
package com.zentano.sutang.editdata.text.greetmsg;

import com.zentano.sutang.editdata.IBaseEditView;

public interface SetGreetMsgContract {
    interface ISetGreetMsgView extends IBaseEditView {

    }

    interface ISetGreetMsgPresenter {
        void setGreetMsg(String greetMsg);
    }
}
