/*
 * Declares the Observable-based union operations: fetching union info and members, sending or
 * answering invitations, removing members, and reading income and statement figures.
 */
package com.zentano.sutang.base.union;

import com.zentano.pcyinboentity.entity.UnionEntity;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

/**
 * Statement calls return a Map<String, Object> instead of a typed entity, so callers must know the
 * keys and cast the values themselves. The paged calls take a cursor or startId as a plain number
 * and have no page-size parameter.
 */
public interface IUnionInterface {

    /**
     * 获取公会信息
     */
    Observable<UnionEntity> getUnionInfo();

    /**
     * 搜索主播用户名
     */
    Observable<UnionMemberEntity> lookupSellerByUsername(String username);

    /**
     * 获取全部公会成员
     */
    Observable<List<UnionMemberEntity>> getAllUnionSeller(long startId);

    /**
     * 邀请主播加入公会
     *
     * @param invitationId 被邀请方的userId
     */
    Observable<Boolean> sendInvitation(long unionId, long invitationId);

    /**
     * 撤销邀请主播加入公会
     *
     * @param invitationId 被邀请方的userId
     */
    Observable<Boolean> revokeInvitation(long unionId, long invitationId);

    /**
     * 同意邀请
     */
    Observable<Boolean> acceptInvitation(long unionId);

    /**
     * 拒绝邀请
     */
    Observable<Boolean> refuseInvitation(long unionId);

    /**
     * 踢出公会
     */
    Observable<Boolean> removeMember(long unionId, long removeUserId);

    /**
     * 获取总收入
     */
    Observable<Long> getTotalIncome(long userId, int type);

    /**
     * 获取公会流水
     */
    Observable<Map<String, Object>> getUnionStatement(long userId, int type, int cursor);

    /**
     * 获取公会成员流水
     */
    Observable<Map<String, Object>> getUnionMemberStatement(long userId, long memberId, int type, int cursor);

    /**
     * 获取公会成员流水明细
     */
    Observable<Map<String, Object>> getUnionMemberDetailStatement(long userId, long memberId, int type, int day, int cursor);
}
