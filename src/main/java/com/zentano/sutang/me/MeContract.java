/*
 * Declares the view and presenter roles for the "me" page. Each presenter method starts a check or
 * request, and the view methods are the callbacks through which MePresenter reports results,
 * errors and network failures.
 */
package com.zentano.sutang.me;

import android.support.annotation.NonNull;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UnionEntity;
import com.zentano.pcyinboentity.entity.UserEntity;

/**
 * Contract for the me page
 */

public interface MeContract {
    interface IView extends IBaseView {
        void onCheckVerifyCallback(boolean isVerify);

        /**
         * Receives the cached current user; MePresenter skips this call when no user is cached.
         */
        void onCheckSellerCallback(@NonNull UserEntity userEntity);

        void onGetUnionMemberInfo(UnionEntity unionEntity);

        void onRefuseUnionSuccess();

        void onAcceptUnionSuccess();

        /**
         * MePresenter calls this when accepting an invitation fails with code 1049, after clearing
         * the cached union.
         */
        void onUnionInvitationRevoke();

        void onGetUnionMemberInfoError();

        void onAcceptUnionError();

        void onRefuseError();

        void unionIsNull();

        void checkBalanceFailed(int errorCode);

        void showBalance(long coins, long diamonds, String imgIconUrl);

        void errorNetwork();

        void showSellerBalance(long coins, long diamonds);

        void getWithdrawInfoFailed(int code);

    }

    interface IPresenter {
        void checkVerify();

        void checkSeller();

        void checkUnion();

        void refuseUnion();

        void acceptUnion();

        void getBalance();

        void getWithdrawInfo();

    }
}
