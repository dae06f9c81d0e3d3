/*
 * Checks that JsonUtils.parseJsonArray turns a JSON array of two objects into two CityBean entries
 * in their array order.
 */
package com.zentano.pcyinboentity.util;

import static org.junit.Assert.assertEquals;

import com.zentano.pcyinboentity.entity.CityBean;

import org.junit.Test;

import java.util.List;

public class JsonUtilsTest {

    @Test
    public void anArrayOfObjectsBecomesAListOfTheGivenClass() {
        List<CityBean> cities = JsonUtils.parseJsonArray("[{\"name\":\"杭州\"},{\"name\":\"宁波\"}]", CityBean.class);
        assertEquals(2, cities.size());
        assertEquals("宁波", cities.get(1).name);
    }
}
