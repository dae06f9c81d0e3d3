/*
 * Implements every IUnionApi call as a one-line delegation to ApiUtil.requestHttps, passing the
 * request together with the class literal of the matching response message. The class holds no
 * fields or state of its own, and each method returns whatever requestHttps produces for its
 * pairing.
 */
package com.zentano.sutang.base.union;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcProfile;

/**
 * To add an operation, declare it in IUnionApi and implement it here, with a response class
 * literal that matches the declared return type.
 */
public class UnionApiImpl implements IUnionApi {
    @Override
    public com.zentano.pcproto.PcProfile.GetUnionInfoResponse getUnionInfo(PcProfile.GetUnionInfoRequest request) {
        // The request and response class must belong to the same operation; passing another
        // operation's response class would ask requestHttps for the wrong message type.
        return ApiUtil.requestHttps(request, PcProfile.GetUnionInfoResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetSellerInvitingResponse getSellerInviting(PcProfile.GetSellerInvitingRequest request) {
        // The same delegation shape repeats for every method below; only the request type and the
        // response class change.
        return ApiUtil.requestHttps(request, PcProfile.GetSellerInvitingResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetAllUnionSellersResponse getAllUnionSeller(PcProfile.GetAllUnionSellersRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetAllUnionSellersResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.SendInvitingResponse sendInviting(PcProfile.SendInvitingRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SendInvitingResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.RecallInvitingResponse revokeInviting(PcProfile.RecallInvitingRequest request) {
        // Revoking pairs RecallInvitingRequest with RecallInvitingResponse, so both class literals
        // must use the Recall names, not Revoke.
        return ApiUtil.requestHttps(request, PcProfile.RecallInvitingResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.ConfirmInvitingResponse acceptInvitation(PcProfile.ConfirmInvitingRequest request) {
        // Accepting uses the Confirm message pair.
        return ApiUtil.requestHttps(request, PcProfile.ConfirmInvitingResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.RefuseInvitingResponse refuseInvitation(PcProfile.RefuseInvitingRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.RefuseInvitingResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.DeleteUnionMemberResponse deleteUnionMember(PcProfile.DeleteUnionMemberRequest request) {
        // Removing a member uses the DeleteUnionMember pair.
        return ApiUtil.requestHttps(request, PcProfile.DeleteUnionMemberResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetUnionTotalIncomeResponse getUnionTotalIncome(PcProfile.GetUnionTotalIncomeRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetUnionTotalIncomeResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetUnionStatementResponse getUnionStatement(PcProfile.GetUnionStatementRequest request) {
        // The statement calls at union, member and member-detail level each keep their own
        // response class; swapping them would mix up the response types.
        return ApiUtil.requestHttps(request, PcProfile.GetUnionStatementResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetUnionMemberStatementResponse getUnionMemberStatement(PcProfile.GetUnionMemberStatementRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetUnionMemberStatementResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetUnionMemberDetailStatementResponse getUnionMemberDetailStatement(PcProfile.GetUnionMemberDetailStatementRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetUnionMemberDetailStatementResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetUnionDiamondTotalIncomeResponse getUnionDiamondTotalIncome(PcProfile.GetUnionDiamondTotalIncomeRequest request) {
        // The four diamond methods repeat the income and statement pattern with the Diamond
        // message classes; keep each literal matched to its own return type.
        return ApiUtil.requestHttps(request, PcProfile.GetUnionDiamondTotalIncomeResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetUnionDiamondStatementResponse getUnionDiamondStatement(PcProfile.GetUnionDiamondStatementRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetUnionDiamondStatementResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetUnionMemberDiamondStatementResponse getUnionMemberDiamondStatement(PcProfile.GetUnionMemberDiamondStatementRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetUnionMemberDiamondStatementResponse.class);
    }

    @Override
    public com.zentano.pcproto.PcProfile.GetUnionMemberDetailDiamondStatementResponse getUnionMemberDetailDiamondStatement(PcProfile.GetUnionMemberDetailDiamondStatementRequest request) {
        // The last pairing joins the member-detail diamond request with its own response class.
        return ApiUtil.requestHttps(request, PcProfile.GetUnionMemberDetailDiamondStatementResponse.class);
    }

}
