/*
 * Wraps protocol ServiceItem messages as Skill objects, leaving priceItem unset. createFromProto
 * returns null for null input, and createFromProtoList skips null items and returns null, not an
 * empty list, when its input is null or empty, so callers must handle that null.
 */
package com.zentano.sutang.skillaudit.addskill;

import com.zentano.pcproto.PcTypes;

import java.util.ArrayList;
import java.util.List;

public class Skill {

    public PcTypes.ServiceItem serviceItem;

    public PcTypes.PriceItem priceItem;

    public static Skill createFromProto(PcTypes.ServiceItem serviceItem) {
        if (null == serviceItem) {
            return null;
        }

        Skill skill = new Skill();
        skill.serviceItem = serviceItem;

        return skill;
    }

    public static List<Skill> createFromProtoList(List<PcTypes.ServiceItem> list) {
        if (null == list || list.isEmpty()) {
            return null;
        }

        List<Skill> resultList = new ArrayList<>();
        for (PcTypes.ServiceItem serviceItem : list) {
            Skill skill = createFromProto(serviceItem);
            if (null == skill) {
                continue;
            }
            resultList.add(skill);
        }

        return resultList;
    }
}
