package com.zentano.sutang.skillaudit.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.PriceEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.CustomApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the seller application in its own preferences file, under the keys that
 * SkillAuditData.createFromMap reads, and builds the ApplyBeSeller content from it.
 * Also gives the picker columns of the birthday, height and weight dialogs.
 */
public class SkillAuditDataHelper {
    private static final String FILE_NAME = "skill_audit_data";
    private static final String KEY_SKILL_LIST = "skill_list";

    public static final String[] HEIGHT_ARRAY_1 = {"1", "2"};
    public static final String[] HEIGHT_ARRAY_2 = twoDigits();
    public static final String[] WEIGHT_ARRAY_1 = {"0", "1", "2"};
    public static final String[] WEIGHT_ARRAY_2 = twoDigits();
    private static final int[] DAYS_OF_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private static final Gson GSON = new Gson();

    private static SharedPreferences getSp() {
        return CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        getSp().edit().putString(key, value).apply();
    }

    private static void putInt(String key, int value) {
        getSp().edit().putInt(key, value).apply();
    }

    private static void putJson(String key, Object value) {
        if (value == null) {
            getSp().edit().remove(key).apply();
        } else {
            putString(key, GSON.toJson(value));
        }
    }

    public static void setAvatar(String avatar) {
        putString("avatar_url", avatar);
    }

    public static String getAvatar() {
        return getSp().getString("avatar_url", null);
    }

    public static void setNickname(String nickname) {
        putString("nickname", nickname);
    }

    public static void setSignature(String signature) {
        putString("signature", signature);
    }

    public static void setGreeting(String greeting) {
        putString("greeting", greeting);
    }

    public static void setProvince(String province) {
        putString("province", province);
    }

    public static void setCity(String city) {
        putString("city", city);
    }

    public static void setBirthday(String birthday) {
        putString("birthday", birthday);
    }

    public static void setAge(int age) {
        putInt("age", age);
    }

    public static void setHeight(int height) {
        putInt("height", height);
    }

    public static void setWeight(int weight) {
        putInt("weight", weight);
    }

    public static void setLabelList(List<LabelEntity> labels) {
        putJson("label_list", labels);
    }

    public static void setPhotoList(List<UserPhotoEntity> photos) {
        putJson("photo_list", photos);
    }

    public static List<UserPhotoEntity> getPhotoList() {
        SkillAuditData data = getSkillAuditEntity();
        return data == null ? null : data.photos;
    }

    public static void setVideo(List<UserVideoEntity> videos) {
        putJson("video", videos);
    }

    public static List<UserVideoEntity> getVideo() {
        SkillAuditData data = getSkillAuditEntity();
        return data == null ? null : data.videos;
    }

    public static void setSkillList(List<UserServiceEntity> skills) {
        putJson(KEY_SKILL_LIST, skills);
    }

    public static List<UserServiceEntity> getSkillList() {
        String json = getSp().getString(KEY_SKILL_LIST, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GSON.fromJson(json, new TypeToken<List<UserServiceEntity>>() {
        }.getType());
    }

    /**
     * The stored application, or null when nothing was stored yet.
     */
    public static SkillAuditData getSkillAuditEntity() {
        return SkillAuditData.createFromMap(getSp().getAll());
    }

    /**
     * The content of ApplyBeSeller from the stored data and services; null when nothing is stored.
     */
    public static PcProfile.ApplyContent getApplyContent() {
        SkillAuditData data = getSkillAuditEntity();
        if (data == null) {
            return null;
        }
        PcProfile.ApplyContent.Builder builder = PcProfile.ApplyContent.newBuilder()
                .setAge(data.age)
                .setHeight(data.height)
                .setWeight(data.weight);
        if (data.avatar != null) builder.setAvatar(data.avatar);
        if (data.nickname != null) builder.setNickname(data.nickname);
        if (data.signature != null) builder.setSignature(data.signature);
        if (data.greetMsg != null) builder.setGreetingMsg(data.greetMsg);
        if (data.birthday != null) builder.setBirth(data.birthday);
        if (data.province != null) builder.setProvince(data.province);
        if (data.city != null) builder.setCity(data.city);
        if (data.labelList != null && !data.labelList.isEmpty()) {
            builder.setLabels(LabelEntity.toUserLabel(data.labelList));
        }
        if (data.photos != null && !data.photos.isEmpty()) {
            builder.addAllPhotos(UserPhotoEntity.toProtoList(data.photos));
        }
        if (data.videos != null && !data.videos.isEmpty()) {
            builder.addAllVideos(UserVideoEntity.toProtoList(data.videos));
        }
        List<UserServiceEntity> skills = getSkillList();
        if (skills != null) {
            for (UserServiceEntity skill : skills) {
                if (skill == null || skill.service == null) {
                    continue;
                }
                PcProfile.ApplyService.Builder service = PcProfile.ApplyService.newBuilder()
                        .setServiceId(skill.service.serviceId)
                        .setState(skill.state);
                if (skill.price != null) {
                    service.setPrice(PriceEntity.toProto(skill.price));
                }
                builder.addServices(service.build());
            }
        }
        return builder.build();
    }

    /**
     * Months "1月" to "12月".
     */
    public static List<CityBean> getMonths() {
        List<CityBean> months = new ArrayList<>(12);
        for (int i = 1; i <= 12; i++) {
            months.add(new CityBean(i + "月"));
        }
        return months;
    }

    /**
     * The days of each month, in month order, "1日" up to its last day.
     */
    public static List<List<CityBean>> getDays() {
        List<List<CityBean>> days = new ArrayList<>(12);
        for (int count : DAYS_OF_MONTH) {
            List<CityBean> list = new ArrayList<>(count);
            for (int i = 1; i <= count; i++) {
                list.add(new CityBean(i + "日"));
            }
            days.add(list);
        }
        return days;
    }

    public static List<CityBean> getList1(String[] array) {
        List<CityBean> list = new ArrayList<>(array.length);
        for (String s : array) {
            list.add(new CityBean(s));
        }
        return list;
    }

    /**
     * One column shared by every item of the first (the dialog is not related).
     */
    public static List<List<CityBean>> getList2(String[] array) {
        List<List<CityBean>> list = new ArrayList<>(1);
        list.add(getList1(array));
        return list;
    }

    /**
     * The unit column.
     */
    public static List<List<List<CityBean>>> getList3(String unit) {
        List<List<List<CityBean>>> list = new ArrayList<>(1);
        list.add(getList2(new String[]{unit}));
        return list;
    }

    private static String[] twoDigits() {
        String[] array = new String[100];
        for (int i = 0; i < 100; i++) {
            array[i] = (i < 10 ? "0" : "") + i;
        }
        return array;
    }
}
