/*
 * Holds a user's membership in a union, meaning their state and role, together with the union's
 * id, name, owner and charge id, all converted from the protobuf UnionInfo. The list builder maps
 * each entry through the single-item builder and never returns null.
 */
package com.zentano.pcyinboentity.entity;

import com.zentano.pcproto.PcProfile;

import java.util.ArrayList;
import java.util.List;

public class UnionEntity {

    /**
     * Holds the raw wire value of the membership state enum.
     */
    public int state;

    //角色(1为公会长)
    public int unionRole;

    //公会id
    public long unionId;

    /**
     * 公会长的用户Id
     */
    public long userId;
    //公会长的收款id
    public long chargeId;

    /**
     * 公会名称
     */
    public String unionName;

    public boolean isManager() {
        return unionRole == 1;
    }

    /**
     * A null list gives an empty result. Otherwise the result has one entity per input, including
     * blank entities for null entries.
     */
    public static List<UnionEntity> createFromUnionMemberInfoList(List<PcProfile.UnionInfo> list) {
        List<UnionEntity> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (int i = 0; i < list.size(); i++) {
            result.add(createFromUnionMemberInfo(list.get(i)));
        }

        return result;
    }

    /**
     * Never returns null. For a null input, or one with no union, it returns an entity with zero
     * ids, zero state and role, and a null name.
     */
    public static UnionEntity createFromUnionMemberInfo(PcProfile.UnionInfo unionInfo) {
        UnionEntity entity = new UnionEntity();
        if (unionInfo == null || unionInfo.getUnion() == null) {
            return entity;
        }
        entity.state = unionInfo.getStateValue();
        entity.unionRole = unionInfo.getRoleValue();
        PcProfile.Union union = unionInfo.getUnion();
        entity.unionId = union.getId();
        entity.unionName = union.getName();
        entity.userId = union.getUserId();
        entity.chargeId = union.getChargesId();
        return entity;
    }

}
