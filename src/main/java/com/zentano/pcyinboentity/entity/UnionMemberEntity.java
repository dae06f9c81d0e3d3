/*
 * Pairs a union member's seller profile with their membership state, converted from the protobuf
 * Member; the list builder maps each member through the single-item builder.
 */
package com.zentano.pcyinboentity.entity;

import com.zentano.pcproto.PcProfile;

import java.util.ArrayList;
import java.util.List;

public class UnionMemberEntity {
    public UserEntity userEntity;
    public int state;

    /**
     * Never returns null. A null member gives an entity with a null user and state 0. The seller
     * is converted with the same false flag the non-detail service conversion uses, so its prices
     * are not loaded.
     */
    public static UnionMemberEntity createFromMember(PcProfile.Member member) {
        UnionMemberEntity entity = new UnionMemberEntity();
        if (member == null) {
            return entity;
        }
        entity.userEntity = UserEntity.createFromSeller(false, member.getSeller());
        int state = member.getStateValue();
        entity.state = state;
        return entity;
    }

    /**
     * Never returns null. A null or empty input gives an empty list, and each member, null ones
     * included, adds one entity.
     */
    public static List<UnionMemberEntity> createFromMemberList(List<PcProfile.Member> list) {
        List<UnionMemberEntity> result = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (PcProfile.Member member : list) {
                result.add(createFromMember(member));
            }
            return result;
        }
        return result;
    }
}
