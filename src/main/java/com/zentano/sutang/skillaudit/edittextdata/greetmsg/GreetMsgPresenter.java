/*
 * Presenter for the greeting screen; it adds nothing to BasePresenter.
 */
package com.zentano.sutang.skillaudit.edittextdata.greetmsg;

import com.zentano.pcuikit.mvp.BasePresenter;

public class GreetMsgPresenter extends BasePresenter<SetGreetMsgContract.ISetGreetMsgView> implements
        SetGreetMsgContract.ISetGreetMsgPresenter {

}
