/*
 * Pairs the add-member presenter's two actions with the view callbacks they end in. A lookup ends
 * in onGetSellerSuccess, onLookupError or errorNetwork; an invitation ends in
 * onSendInvitationSuccess, onSendInvitationError, errorNetwork or unionIsNull.
 */
package com.zentano.sutang.union.addmember;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;

public interface AddMemberContract {
    interface IAddMemberPresenter {
        void lookupSellerByUsername(String username);
        void sendInvitation(long sellerId);
    }

    interface IAddMemberView extends IBaseView {
        void onGetSellerSuccess(String username, UnionMemberEntity unionMember);
        void onSendInvitationSuccess(long sellerId);
        void errorNetwork();
        void onSendInvitationError();
        void onLookupError(String username);
        void unionIsNull();
    }
}
