/*
 * Builds an in-memory snapshot of the profile being prepared for a skill audit. createFromMap
 * copies typed values out of a key/value map and decodes three list entries from JSON strings with
 * Gson. updateDataFromUser fills a missing avatar or nickname from a user entity, and writes each
 * filled value through SkillAuditDataHelper so the helper's stored copy matches. Both methods
 * return the object they built or received, and either may return null.
 */
package com.zentano.sutang.skillaudit.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;

import java.util.List;
import java.util.Map;

public class SkillAuditData {
    public String avatar;
    public String nickname;
    public String signature;
    public String greetMsg;
    public String birthday;
    public String province;
    public String city;
    public int age;
    public int height;
    public int weight;
    public List<LabelEntity> labelList;
    public List<SelectedSkill> skills;
    public List<UserPhotoEntity> photos;
    public List<UserVideoEntity> videos;

    public static SkillAuditData createFromMap(Map<String, ?> map) {
        // A null or empty map yields null rather than an empty object, so callers must handle a
        // null result.
        if (map == null || map.isEmpty()) return null;
        SkillAuditData data = new SkillAuditData();
        // Each key is copied only when present, and some keys differ from the field names
        // ("avatar_url" goes to avatar, "greeting" to greetMsg); a value of another type throws
        // ClassCastException at its cast.
        Object tmp = map.get("avatar_url");
        if (tmp != null) data.avatar = (String) tmp;
        tmp = map.get("nickname");
        if (tmp != null) data.nickname = (String) tmp;
        tmp = map.get("signature");
        if (tmp != null) data.signature = (String) tmp;
        tmp = map.get("greeting");
        if (tmp != null) data.greetMsg = (String) tmp;
        tmp = map.get("province");
        if (tmp != null) data.province = (String) tmp;
        tmp = map.get("city");
        if (tmp != null) data.city = (String) tmp;
        tmp = map.get("age");
        // Both the Integer cast here and the int casts below need the stored value to be an
        // Integer; an absent key leaves the field at 0.
        if (tmp != null) data.age = (Integer) tmp;
        tmp = map.get("birthday");
        if (tmp != null) data.birthday = (String) tmp;
        tmp = map.get("height");
        if (tmp != null) data.height = (int) tmp;
        tmp = map.get("weight");
        if (tmp != null) data.weight = (int) tmp;

        // One Gson instance serves all three list fields. Each list arrives as a JSON string and
        // is decoded with an anonymous TypeToken, so the generic element type survives erasure.
        Gson gson = new Gson();
        tmp = map.get("label_list");
        if (tmp != null) {
            String json = (String) tmp;
            data.labelList = gson.fromJson(json, new TypeToken<List<LabelEntity>>() {
            }.getType());
        }

        // Videos are read from key "video" while photos use "photo_list"; skills is not filled by
        // this method and stays null.
        tmp = map.get("video");
        if (tmp != null) {
            String json = (String) tmp;
            data.videos = gson.fromJson(json, new TypeToken<List<UserVideoEntity>>() {
            }.getType());
        }

        tmp = map.get("photo_list");
        if (tmp != null) {
            String json = (String) tmp;
            data.photos = gson.fromJson(json, new TypeToken<List<UserPhotoEntity>>() {
            }.getType());
        }
        return data;
    }

    /**
     * 从用户信息中更新
     *
     * @param user user entity
     */
    public static SkillAuditData updateDataFromUser(SkillAuditData data, UserEntity user) {
        // With no user there is nothing to merge, so the input is returned unchanged, possibly
        // null.
        if (user == null) return data;
        // A fresh object takes the avatar and nickname from the user whenever those are non-empty.
        if (data == null) {
            data = new SkillAuditData();
            if (!TextUtils.isEmpty(user.avatar)) {
                data.avatar = user.avatar;
                // Each copied value is also written through SkillAuditDataHelper, keeping the
                // helper's state aligned with the returned object.
                SkillAuditDataHelper.setAvatar(data.avatar);
            }
            if (!TextUtils.isEmpty(user.getDisplayName())) {
                data.nickname = user.getDisplayName();
                SkillAuditDataHelper.setNickname(data.nickname);
            }
        } else {
            // Existing values win: user values only fill fields that are still empty, so a
            // nickname already entered is not replaced by the account's display name.
            if (TextUtils.isEmpty(data.avatar) && !TextUtils.isEmpty(user.avatar)) {
                data.avatar = user.avatar;
                SkillAuditDataHelper.setAvatar(data.avatar);
            }
            if (TextUtils.isEmpty(data.nickname) && !TextUtils.isEmpty(user.getDisplayName())) {
                data.nickname = user.getDisplayName();
                SkillAuditDataHelper.setNickname(data.nickname);
            }
        }
        return data;
    }
}
