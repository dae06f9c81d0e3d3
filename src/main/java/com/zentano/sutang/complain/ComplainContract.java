package com.zentano.sutang.complain;

import com.zentano.pcuikit.mvp.IBaseView;

/**
 * Pairs the block-list actions that the presenter performs for a user id with the view callbacks
 * for the initial state and for each change.
 */
public interface ComplainContract {

    interface IPresenter {

        void blackUser(long toId);

        void leftBlackUser(long toId);

        void initBlack(long toId);

    }

    interface IView extends IBaseView {

        void updateBlackStateSuccess(boolean black);

        void updateBlackStateFailed(int code);

        void initBlackSuccess(boolean black);

        void initBlackFailed(int code);
    }

}
