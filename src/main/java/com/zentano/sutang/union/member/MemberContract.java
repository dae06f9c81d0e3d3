/*
 * Pairs the member screen's two requests, loading members and revoking an invitation, with the
 * view callbacks reporting each request's success or failure.
 */
package com.zentano.sutang.union.member;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;

import java.util.List;

public interface MemberContract {
    interface IMemberPresenter {
        void getMembers();
        /**
         * The activity passes the invited user's id here, and the same value comes back in
         * onRevokeSuccess or onRevokeError.
         */
        void revoke(long unionId);
    }

    interface IMemberView extends IBaseView{
        void onGetMembersSuccess(List<UnionMemberEntity> entities);
        void onRevokeSuccess(long unionId);
        void errorNetwork();
        void onRevokeError(long unionId);
        void onGetMembersError();
    }
}
