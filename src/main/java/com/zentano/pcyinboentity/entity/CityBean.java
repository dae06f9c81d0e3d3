/*
 * Holds one entry of a wheel picker, whose shown text is the city name, and builds picker columns
 * from string lists or nested maps. The one-level builders give the first column. The two-level
 * builders give one inner list per outer entry, and an entry with no cities gets a single
 * empty-name row, so the inner lists always line up one to one with the outer column. fromMap2
 * hands each group's records to fromListMap, which reads the cityName and cityId keys from each
 * record.
 */
package com.zentano.pcyinboentity.entity;

import com.zentano.pcuikit.widget.pickerview.wheel.adapters.IPickerViewData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CityBean implements IPickerViewData {
    /**
     * Stays 0 unless fromListMap finds a cityId value; the other builders set only the name.
     */
    public long cityId;
    public String name = "";

    public CityBean() {
    }

    public CityBean(String cityName) {
        name = cityName;
    }

    /**
     * The picker shows this text for the row, so a placeholder bean shows as a blank row.
     */
    @Override
    public String getPickerViewText() {
        return name;
    }

    /**
     * Returns null for null input, but an empty list for an empty one; each string becomes one
     * bean, in list order.
     */
    public static List<CityBean> fromStringList1(List<String> list1) {
        if (list1 == null) {
            return null;
        }
        List<CityBean> result = new ArrayList<>();
        for (String value : list1) {
            CityBean cityBean = new CityBean();
            cityBean.name = value;
            result.add(cityBean);
        }
        return result;
    }

    /**
     * Each map merges the city lists of all its keys into one inner list. For example, [{A:[x,y]},
     * {}] gives [[x,y],[""]].
     */
    public static List<List<CityBean>> fromStringList2(List<Map<String, List<String>>> list2) {
        if (list2 == null) {
            return null;
        }
        List<List<CityBean>> result = new ArrayList<>();
        for (Map<String, List<String>> map : list2) {
            List<CityBean> cityBeans = new ArrayList<>();
            if (null != map && map.size() > 0) {
                for (String key : map.keySet()) {
                    for (String str : map.get(key)) {
                        cityBeans.add(new CityBean(str));
                    }
                }
            }
            // A map that is null, empty or holds only empty lists still adds one blank row, so its
            // outer index keeps a matching inner list.
            if (cityBeans.size() == 0) {
                cityBeans.add(new CityBean(""));
            }
            result.add(cityBeans);
        }
        return result;
    }

    /**
     * Only the keys are used and the values are ignored; the order is the map's own key order.
     */
    public static List<CityBean> fromMap1(Map<String, ?> list1) {
        if (list1 == null) {
            return null;
        }
        List<CityBean> result = new ArrayList<>();
        Set<String> setKey = list1.keySet();
        for (String key : setKey) {
            CityBean cityBean = new CityBean();
            cityBean.name = key;
            result.add(cityBean);
        }
        return result;
    }

    /**
     * Iterates the same key set as fromMap1, so for the same map (if its key order does not
     * change) the inner list at index i belongs to the outer name at index i.
     */
    public static List<List<CityBean>> fromMap2(Map<String, List<Map<String, Object>>> list2) {
        if (list2 == null) {
            return null;
        }
        List<List<CityBean>> result = new ArrayList<>();
        Set<String> setKey = list2.keySet();
        for (String key : setKey) {
            List<CityBean> cityBeans = new ArrayList<>();
            List<Map<String, Object>> mapCity = list2.get(key);
            if (null != mapCity && mapCity.size() > 0) {
                cityBeans.addAll(fromListMap(mapCity));
            }
            if (cityBeans.size() == 0) {
                cityBeans.add(new CityBean(""));
            }
            result.add(cityBeans);
        }
        return result;
    }

    /**
     * Never returns null, and a null list gives an empty one. A null record still adds a bean with
     * an empty name and cityId 0, so the positions stay aligned with the input.
     */
    public static List<CityBean> fromListMap(List<Map<String, Object>> listCity) {
        List<CityBean> cityBeans = new ArrayList<>();
        if (listCity != null) {
            for (int i = 0; i < listCity.size(); i++) {
                CityBean cityBean = new CityBean();
                Map<String, Object> mCity = listCity.get(i);
                if (null != mCity) {
                    Object mObCityName = mCity.get("cityName");
                    if (null != mObCityName) {
                        String str = (String) mObCityName;
                        cityBean.name = str;
                    }
                    Object mObCityId = mCity.get("cityId");
                    if (null != mObCityId) {
                        // The cityId value must be boxed as an Integer for this cast; the int
                        // result then widens to long.
                        cityBean.cityId = (int) mObCityId;
                    }
                }
                cityBeans.add(cityBean);
            }
        }
        return cityBeans;
    }
}
