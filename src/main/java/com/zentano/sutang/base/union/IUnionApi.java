/*
 * Declares one call per union operation in PcProfile. Each call takes that operation's request
 * message and returns its response message, and UnionApiImpl implements every one by delegating to
 * ApiUtil.requestHttps.
 */
package com.zentano.sutang.base.union;

import com.zentano.pcproto.PcProfile;

public interface IUnionApi {

    /**
     * Every return type is written fully qualified even though PcProfile is imported; both forms
     * name the same class.
     */
    com.zentano.pcproto.PcProfile.GetUnionInfoResponse getUnionInfo(PcProfile.GetUnionInfoRequest request);

    com.zentano.pcproto.PcProfile.GetSellerInvitingResponse getSellerInviting(PcProfile.GetSellerInvitingRequest request);

    com.zentano.pcproto.PcProfile.GetAllUnionSellersResponse getAllUnionSeller(PcProfile.GetAllUnionSellersRequest request);

    com.zentano.pcproto.PcProfile.SendInvitingResponse sendInviting(PcProfile.SendInvitingRequest request);

    /**
     * The method is named revoke, but it carries the Recall request and response messages.
     */
    com.zentano.pcproto.PcProfile.RecallInvitingResponse revokeInviting(PcProfile.RecallInvitingRequest request);

    /**
     * Accepting maps to the Confirm messages, and refusing, below, maps to the Refuse ones.
     */
    com.zentano.pcproto.PcProfile.ConfirmInvitingResponse acceptInvitation(PcProfile.ConfirmInvitingRequest request);

    com.zentano.pcproto.PcProfile.RefuseInvitingResponse refuseInvitation(PcProfile.RefuseInvitingRequest request);

    /**
     * Removing a member uses the DeleteUnionMember messages.
     */
    com.zentano.pcproto.PcProfile.DeleteUnionMemberResponse deleteUnionMember(PcProfile.DeleteUnionMemberRequest request);

    com.zentano.pcproto.PcProfile.GetUnionTotalIncomeResponse getUnionTotalIncome(PcProfile.GetUnionTotalIncomeRequest request);

    com.zentano.pcproto.PcProfile.GetUnionStatementResponse getUnionStatement(PcProfile.GetUnionStatementRequest request);

    com.zentano.pcproto.PcProfile.GetUnionMemberStatementResponse getUnionMemberStatement(PcProfile.GetUnionMemberStatementRequest request);

    com.zentano.pcproto.PcProfile.GetUnionMemberDetailStatementResponse getUnionMemberDetailStatement(PcProfile.GetUnionMemberDetailStatementRequest request);

    /**
     * This call and the next three mirror the total-income call and the three statement calls
     * above, one to one, using the Diamond variant of each message.
     */
    com.zentano.pcproto.PcProfile.GetUnionDiamondTotalIncomeResponse getUnionDiamondTotalIncome(PcProfile.GetUnionDiamondTotalIncomeRequest request);

    com.zentano.pcproto.PcProfile.GetUnionDiamondStatementResponse getUnionDiamondStatement(PcProfile.GetUnionDiamondStatementRequest request);

    com.zentano.pcproto.PcProfile.GetUnionMemberDiamondStatementResponse getUnionMemberDiamondStatement(PcProfile.GetUnionMemberDiamondStatementRequest request);

    com.zentano.pcproto.PcProfile.GetUnionMemberDetailDiamondStatementResponse getUnionMemberDetailDiamondStatement(PcProfile.GetUnionMemberDetailDiamondStatementRequest request);
}
