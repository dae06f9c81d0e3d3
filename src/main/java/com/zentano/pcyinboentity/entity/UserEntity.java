/*
 * Holds one user's profile, session and presence data, which is stored as a database row, passed
 * between Android components as a Parcelable, and built from protocol messages. The static
 * createFrom factories run each message's user part through parseUserBase. For sellers they also
 * run the detail part through parseSellerDetail, which fills the video and photo lists and their
 * JSON string copies. Those JSON strings are the column-backed form of the lists: initList
 * rebuilds the lists from them, and the update methods reset a list and its string together.
 * Identity for equals and hashCode is userId alone.
 */
package com.zentano.pcyinboentity.entity;

import android.annotation.TargetApi;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentano.pcdatabase.annotation.DbEntity;
import com.zentano.pcdatabase.annotation.DbFiled;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.pcyinboentity.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@DbEntity(tableName = UserEntity.tableName)
public class UserEntity implements Parcelable {

    private static final String TAG = "UserEntity";
    public static final String tableName = "user";

    public static final String columnUserId = "user_id";
    public static final String columnUserName = "user_name";
    public static final String columnCreateTime = "create_time";
    public static final String columnPhoneNumber = "phone_number";
    public static final String columnNickName = "nick_name";
    public static final String columnAvatar = "avatar";
    public static final String columnGender = "gender";
    public static final String columnToken = "token";
    public static final String columnTokenExpiredTime = "token_expired_time";
    public static final String columnHasPassword = "has_password";
    public static final String columnLoginState = "login_state";
    public static final String columnFollowing = "following";
    public static final String columnSignature = "user_signature";
    public static final String columnAge = "age";
    public static final String columnGreeting = "greeting";
    public static final String columnVideos = "videos";
    public static final String columnPhotos = "photos";
    public static final String columnUpdateSeq = "update_seq";
    public static final String columnRole = "role";
    public static final String columnVerified = "verified";
    public static final String columnStars = "stars";
    public static final String columnBirth = "birth";
    public static final String columnConstellation = "constellation";
    public static final String columnHeight = "height";
    public static final String columnWeight = "weight";
    public static final String columnProvince = "province";
    public static final String columnCity = "city";
    public static final String columnDetailPhotos = "detailPhotos";

    /**
     * userId is the only field marked unique, and it is also the sole input to equals and
     * hashCode.
     */
    @DbFiled(dbColumnName = columnUserId, isUnique = true)
    public long userId = 0;

    @DbFiled(dbColumnName = columnCreateTime)
    public long createTime = 0;

    // 用户名
    @DbFiled(dbColumnName = columnUserName)
    public String userName = "";

    // 别名
    @DbFiled(dbColumnName = columnNickName)
    public String nickName = "";

    // 手机号
    @DbFiled(dbColumnName = columnPhoneNumber)
    public String phoneNumber = "";

    // 头像
    @DbFiled(dbColumnName = columnAvatar)
    public String avatar = "";

    // 性别
    @DbFiled(dbColumnName = columnGender)
    public int gender = 0;

    @DbFiled(dbColumnName = columnToken)
    public String token = "";

    @DbFiled(dbColumnName = columnTokenExpiredTime)
    public long tokenExpiredTime = 0;

    @DbFiled(dbColumnName = columnHasPassword)
    public boolean hasPassword = false;

    @DbFiled(dbColumnName = columnLoginState)
    public int loginState = 0;

    @DbFiled(dbColumnName = columnUpdateSeq)
    public long updateSeq = 0;

    @DbFiled(dbColumnName = columnFollowing)
    public boolean following = false;

    @DbFiled(dbColumnName = columnSignature)
    public String signature = "";

    @DbFiled(dbColumnName = columnAge)
    public int age = 0;

    // 问候语
    @DbFiled(dbColumnName = columnGreeting)
    public String greeting = "";

    @DbFiled(dbColumnName = columnVerified)
    public boolean verified = false;

    /**
     * stars starts at 5 on a new entity, but parseUserBase overwrites it with the message value.
     */
    @DbFiled(dbColumnName = columnStars, addedVersion = 7)
    public int stars = 5;

    /**
     * birth is the formatted birthday text that getConstellation parses; parseUserBase fills
     * constellation from it.
     */
    @DbFiled(dbColumnName = columnBirth, addedVersion = 7)
    public String birth;

    @DbFiled(dbColumnName = columnConstellation, addedVersion = 7)
    public String constellation;

    @DbFiled(dbColumnName = columnHeight, addedVersion = 7)
    public int height;

    @DbFiled(dbColumnName = columnWeight, addedVersion = 7)
    public int weight;

    @DbFiled(dbColumnName = columnProvince, addedVersion = 7)
    public String province;

    @DbFiled(dbColumnName = columnCity, addedVersion = 7)
    public String city;

    public PcTypes.UserLabel label;

    @DbFiled(dbColumnName = columnVideos)
    public String videos;

    @DbFiled(dbColumnName = columnPhotos)
    public String photos;

    @DbFiled(dbColumnName = columnDetailPhotos, addedVersion = 7)
    public String detailPhotos;

    public int online;

    public List<String> topImgs;

    public boolean busy = false;

    public boolean recharged = false;

    public List<LabelEntity> labelList;

    public int onlineDuration;

    public int answerRate;

    public int level = 0;

    @DbFiled(dbColumnName = columnRole)
    public int role = 0;

    public List<UserServiceEntity> userServiceList;

    public List<UserVideoEntity> userVideos;

    public List<UserPhotoEntity> photoList;

    public List<UserPhotoEntity> detailPhotoList;

    public UserEntity() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
     * added at the same position in the other, or every later value is read from the wrong bytes.
     * Booleans travel as single bytes where nonzero means true, and a list written as null by
     * writeTypedList comes back as null.
     */
    protected UserEntity(Parcel in) {
        userId = in.readLong();
        createTime = in.readLong();
        userName = in.readString();
        nickName = in.readString();
        phoneNumber = in.readString();
        avatar = in.readString();
        gender = in.readInt();
        token = in.readString();
        tokenExpiredTime = in.readLong();
        hasPassword = in.readByte() != 0;
        loginState = in.readInt();
        updateSeq = in.readLong();
        following = in.readByte() != 0;
        signature = in.readString();
        age = in.readInt();
        greeting = in.readString();
        videos = in.readString();
        photos = in.readString();
        role = in.readInt();
        verified = in.readByte() != 0;
        stars = in.readInt();
        birth = in.readString();
        constellation = in.readString();
        height = in.readInt();
        weight = in.readInt();
        province = in.readString();
        city = in.readString();
        detailPhotos = in.readString();
        online = in.readInt();
        topImgs = in.createStringArrayList();
        busy = in.readByte() != 0;
        recharged = in.readByte() != 0;
        userServiceList = in.createTypedArrayList(UserServiceEntity.CREATOR);
        userVideos = in.createTypedArrayList(UserVideoEntity.CREATOR);
        photoList = in.createTypedArrayList(UserPhotoEntity.CREATOR);
        detailPhotoList = in.createTypedArrayList(UserPhotoEntity.CREATOR);
        labelList = in.createTypedArrayList(LabelEntity.CREATOR);
        onlineDuration = in.readInt();
        answerRate = in.readInt();
        level = in.readInt();
    }

    /**
     * Writes the same fields in the same order the Parcel constructor reads them; label is not
     * included.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeLong(createTime);
        dest.writeString(userName);
        dest.writeString(nickName);
        dest.writeString(phoneNumber);
        dest.writeString(avatar);
        dest.writeInt(gender);
        dest.writeString(token);
        dest.writeLong(tokenExpiredTime);
        dest.writeByte((byte) (hasPassword ? 1 : 0));
        dest.writeInt(loginState);
        dest.writeLong(updateSeq);
        dest.writeByte((byte) (following ? 1 : 0));
        dest.writeString(signature);
        dest.writeInt(age);
        dest.writeString(greeting);
        dest.writeString(videos);
        dest.writeString(photos);
        dest.writeInt(role);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeInt(stars);
        dest.writeString(birth);
        dest.writeString(constellation);
        dest.writeInt(height);
        dest.writeInt(weight);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(detailPhotos);
        dest.writeInt(online);
        dest.writeStringList(topImgs);
        dest.writeByte((byte) (busy ? 1 : 0));
        dest.writeByte((byte) (recharged ? 1 : 0));
        dest.writeTypedList(userServiceList);
        dest.writeTypedList(userVideos);
        dest.writeTypedList(photoList);
        dest.writeTypedList(detailPhotoList);
        dest.writeTypedList(labelList);
        dest.writeInt(onlineDuration);
        dest.writeInt(answerRate);
        dest.writeInt(level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Null and any other type give false; two entities with the same userId are equal even
        // when every other field differs, for example a stored copy and a freshly parsed one.
        if (!(obj instanceof UserEntity)) {
            return false;
        }

        UserEntity item = (UserEntity) obj;
        return item.userId == this.userId;
    }

    @Override
    @TargetApi(19)
    public int hashCode() {
        // Hashes only userId, so entities that are equal by equals also hash alike; @TargetApi(19)
        // marks the Objects.hash call, which needs API level 19.
        return Objects.hash(this.userId);
    }

    public static final Creator<UserEntity> CREATOR = new Creator<UserEntity>() {
        @Override
        public UserEntity createFromParcel(Parcel in) {
            return new UserEntity(in);
        }

        @Override
        public UserEntity[] newArray(int size) {
            return new UserEntity[size];
        }
    };

    public static List<UserEntity> createFromUserList(List<PcTypes.User> proroList) {
        // Null or empty input returns null rather than an empty list, so callers must null-check;
        // null elements, which createFromUser turns into null, are skipped.
        if (proroList == null || proroList.isEmpty()) {
            return null;
        }

        List<UserEntity> userList = new ArrayList<>();
        for (PcTypes.User protoSeller : proroList) {
            UserEntity user = UserEntity.createFromUser(protoSeller);
            if (user == null) {
                continue;
            }
            userList.add(user);
        }
        return userList;
    }

    /**
     * Same shape as createFromUserList; buyer is passed through to createFromSeller, where it is
     * used only when building the service entries.
     */
    public static List<UserEntity> createFromSellerList(boolean buyer, List<PcTypes.Seller> proroList) {
        if (proroList == null || proroList.isEmpty()) {
            return null;
        }

        List<UserEntity> userList = new ArrayList<>();
        for (PcTypes.Seller protoSeller : proroList) {
            UserEntity user = UserEntity.createFromSeller(buyer, protoSeller);
            if (user == null) {
                continue;
            }
            userList.add(user);
        }
        return userList;
    }

    /**
     * Fills only the base user fields; online, busy, recharged and the detail lists keep their
     * defaults.
     */
    public static UserEntity createFromUser(PcTypes.User protoUser) {
        if (protoUser == null) {
            return null;
        }

        UserEntity user = new UserEntity();
        parseUserBase(user, protoUser);
        return user;
    }

    /**
     * Same null and empty rules as createFromUserList, with createFromCustomer applied to each
     * element.
     */
    public static List<UserEntity> createFromCustomerList(List<PcTypes.Customer> proroList) {
        if (proroList == null || proroList.isEmpty()) {
            return null;
        }

        List<UserEntity> userList = new ArrayList<>();
        for (PcTypes.Customer protoCustomer : proroList) {
            UserEntity user = UserEntity.createFromCustomer(protoCustomer);
            if (user == null) {
                continue;
            }
            userList.add(user);
        }
        return userList;
    }

    public static UserEntity createFromCustomer(PcTypes.Customer protoCustomer) {
        if (protoCustomer == null) {
            return null;
        }

        UserEntity user = new UserEntity();
        // The user part is parsed only when non-null, while the presence fields below are set
        // either way.
        PcTypes.User protoUser = protoCustomer.getUser();
        if (protoUser != null) {
            parseUserBase(user, protoUser);
        }
        user.online = protoCustomer.getOnline();
        // busy is true for every busy state other than USER_STATE_IDLE, so an unrecognised state
        // also counts as busy.
        user.busy = (protoCustomer.getBusyState() != IEntityUtils.USER_STATE_IDLE);
        user.recharged = protoCustomer.getRecharged();
        return user;
    }

    /**
     * Copies the shared user fields onto an existing entity, so createFromUser, createFromCustomer
     * and createFromSeller all fill those fields the same way.
     */
    private static void parseUserBase(UserEntity user, PcTypes.User protoUser) {
        user.userId = protoUser.getUserId();
        user.userName = protoUser.getUserName();
        user.nickName = protoUser.getNickname();
        user.gender = protoUser.getGenderValue();
        user.age = protoUser.getAge();
        user.avatar = protoUser.getAvatar();
        user.signature = protoUser.getSignature();
        PcTypes.UserRole role = protoUser.getRole();
        // role stays at 0 when the message has no role object.
        if (role != null) {
            user.role = role.getRole();
        }
        user.stars = protoUser.getStars();
        user.birth = protoUser.getBirth();
        // Derived here rather than read from the message; it is null when birth is empty or not in
        // the expected format.
        user.constellation = UserEntity.getConstellation(user.birth);
        user.height = protoUser.getHeight();
        user.weight = protoUser.getWeight();
        user.province = protoUser.getProvince();
        user.city = protoUser.getCity();
        user.label = protoUser.getLabel();
        // labelList is built from the label's entries, keeping a parcelable copy next to the raw
        // label.
        user.labelList = LabelEntity.createFromLabelList(protoUser.getLabel().getLabelsList());
        user.onlineDuration = protoUser.getOnlineDuration();
        user.answerRate = protoUser.getAnswerRate();
        user.level = protoUser.getLevel();
    }

    /**
     * Appends rather than replaces: each list is created only if still null, then extended, and
     * its JSON string is rebuilt from the whole list. A null or empty message list leaves both the
     * list and its string untouched.
     */
    private static void parseSellerDetail(UserEntity user, PcTypes.UserDetail detail) {
        user.greeting = detail.getGreetings();
        List<PcTypes.UserVideo> videos = detail.getVideosList();
        if (videos != null && videos.size() > 0) {
            if (user.userVideos == null) {
                user.userVideos = new ArrayList<>();
            }
            for (PcTypes.UserVideo protoVideo : videos) {
                if (protoVideo == null) {
                    continue;
                }
                // Videos the converter turns into null are dropped, so the JSON below can hold
                // fewer entries than the message.
                UserVideoEntity video = UserVideoEntity.fromProto(protoVideo);
                if (video != null) {
                    user.userVideos.add(video);
                }
            }
            user.videos = JsonUtils.toJson(user.userVideos);
        }

        List<PcTypes.UserPhoto> photos = detail.getPhotosList();
        if (photos != null && photos.size() > 0) {
            if (user.photoList == null) {
                user.photoList = new ArrayList<>();
            }
            // fromProtoList drops null photo entries; the JSON string is rewritten from photoList
            // even when nothing was added.
            List<UserPhotoEntity> photoEntities = UserPhotoEntity.fromProtoList(photos);
            if (photoEntities != null && photoEntities.size() > 0) {
                user.photoList.addAll(photoEntities);
            }
            user.photos = JsonUtils.toJson(user.photoList);
        }

        List<PcTypes.UserPhoto> detailPhotos = detail.getDetailPhotosList();
        if (detailPhotos != null && detailPhotos.size() > 0) {
            if (user.detailPhotoList == null) {
                user.detailPhotoList = new ArrayList<>();
            }
            // Same steps as for photos, applied to the detailPhotoList and detailPhotos pair.
            List<UserPhotoEntity> photoEntities = UserPhotoEntity.fromProtoList(detailPhotos);
            if (photoEntities != null && photoEntities.size() > 0) {
                user.detailPhotoList.addAll(photoEntities);
            }
            user.detailPhotos = JsonUtils.toJson(user.detailPhotoList);
        }

    }

    /**
     * Combines the base user fields, the detail lists and presence. The user and detail parts are
     * each parsed only when non-null, while online, busy and userServiceList are set regardless.
     */
    public static UserEntity createFromSeller(boolean buyer, PcTypes.Seller protoSeller) {
        if (protoSeller == null) {
            return null;
        }
        UserEntity user = new UserEntity();

        PcTypes.User protoUser = protoSeller.getUser();
        if (protoUser != null) {
            parseUserBase(user, protoUser);
        }

        PcTypes.UserDetail detail = protoSeller.getDetail();
        if (detail != null) {
            parseSellerDetail(user, detail);
        }

        user.online = protoSeller.getOnline();
        user.busy = (protoSeller.getBusyState() != IEntityUtils.USER_STATE_IDLE);

        user.userServiceList = UserServiceEntity.createFromProtoList(buyer, protoSeller.getServicesList());

        return user;
    }

    // loginState 为 0 或 5 时视为未登录
    public boolean isLogin() {
        // Any other loginState value, including ones not named in IEntityUtils, counts as logged
        // in.
        return loginState != IEntityUtils.LOGIN_STATE_NONE && loginState != IEntityUtils.LOGIN_STATE_VISITOR;
    }

    public String getDisplayName() {
        // Falls back from nickName to userName to a fixed guest text; TextUtils.isEmpty treats
        // null and empty names alike.
        if (TextUtils.isEmpty(nickName)) {
            if (TextUtils.isEmpty(userName)) {
               return "游客";
            }
            return userName;
        }
        return nickName;
    }

    // role 为 0 表示买家, 1 表示卖家
    public boolean isBuyer() {
        // A visitor is never a buyer, even with ROLE_NORMAL, but a user whose loginState is
        // LOGIN_STATE_NONE and whose role is ROLE_NORMAL is one.
        return ((loginState != IEntityUtils.LOGIN_STATE_VISITOR)
                && (role == IEntityUtils.ROLE_NORMAL));
    }

    public boolean isSeller() {
        // Unlike isBuyer, this does not check loginState, so a visitor with ROLE_SELLER still
        // counts as a seller.
        return (role == IEntityUtils.ROLE_SELLER);
    }

    /**
     * Keeps the JSON column and the list in step; the list is stored by reference, so later
     * changes to it reach videos only when this is called again.
     */
    public void updateVideos(List<UserVideoEntity> list) {
        this.videos = JsonUtils.toJson(list);
        this.userVideos = list;
    }

    /**
     * Rebuilds the three lists from their JSON strings with Gson. A null or empty string leaves
     * the matching list as it was, and malformed JSON makes Gson throw out of this method because
     * nothing catches it.
     */
    public void initList() {
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(videos)) {
            // The TypeToken supplies the generic element type so Gson builds UserVideoEntity
            // objects for the list elements.
            userVideos = gson.fromJson(videos, new TypeToken<List<UserVideoEntity>>() {}.getType());
        }

        if (!TextUtils.isEmpty(photos)) {
            photoList = gson.fromJson(photos, new TypeToken<List<UserPhotoEntity>>() {}.getType());
        }

        if (!TextUtils.isEmpty(detailPhotos)) {
            detailPhotoList = gson.fromJson(detailPhotos, new TypeToken<List<UserPhotoEntity>>() {}.getType());
        }
    }

    /**
     * Same pairing as updateVideos, for photos and photoList.
     */
    public void updatePhotos(List<UserPhotoEntity> list) {
        this.photos = JsonUtils.toJson(list);
        this.photoList = list;
    }

    public void updateDetailPhotos(List<UserPhotoEntity> list) {
        this.detailPhotos = JsonUtils.toJson(list);
        this.detailPhotoList = list;
    }

    public boolean isOnline(){
        // Zero and negative values both mean offline.
        return online > 0;
    }

    /**
     * 获取当前用户星座
     *
     * @param birth 格式化生日 eg:1900年10月8日
     */
    public static String getConstellation(String birth) {
        // Null or empty birth returns null without logging.
        if (TextUtils.isEmpty(birth)){
            return null;
        }
        try {
            //处理星座
            int index = birth.indexOf("年");
            // Drops everything up to and including the first 年 so that both full dates and
            // month-day text parse; a 年 at position 0 is not stripped.
            if (index > 0) {
                String substring = birth.substring(index + 1);
                birth = substring;
            }
            // For 1900年10月8日 the text is now 10月8日, so month is "10" and day is "8". A missing 月
            // or 日 gives index -1, substring throws, and the catch turns that into null.
            int monthIndex = birth.indexOf("月");
            String month = birth.substring(0, monthIndex);
            String day = birth.substring(monthIndex + 1, birth.indexOf("日"));
            // year holds the parsed month and lastYearDays the parsed day; non-numeric text throws
            // NumberFormatException into the catch.
            int year = Integer.parseInt(month);
            final int lastYearDays = Integer.parseInt(day);
            //各个星座的日期
            int[] constellationDay = {20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};
            // Each name in the string is three characters, so month m starts at 3*m, and a day
            // below constellationDay[m - 1] steps back one name. For 10月8日, 8 <
            // constellationDay[9] = 23, so beginIndex is 30 - 3 = 27 and the result is 天秤座.
            int beginIndex = year * 3;
            // Months outside 1 to 12 index outside the array and end in the catch. The first name
            // is repeated at the end so month 12 on or after its cutoff (beginIndex 36) still
            // finds three characters, while month 1 before its cutoff steps back to 0.
            if (lastYearDays < constellationDay[year - 1]) {
                beginIndex -= 3;
            }
            //最后返回星座
            return "魔羯座水瓶座双鱼座牡羊座金牛座双子座巨蟹座狮子座处女座天秤座天蝎座射手座魔羯座"
                    .substring(beginIndex, beginIndex + 3);
        } catch (Throwable throwable) {
            // Any parse or index failure is logged and falls through to return null.
            Logger.i("UserEntity getConstellation exception = " + throwable.toString());
        }
        return null;
   }

    @NonNull
    @Override
    public String toString() {
        // Lists only the id and state fields, for logging.
        return "user = {user_id = " + userId + " , role = " + role + " , login_state = "+ loginState +" , token_expired_time = " + tokenExpiredTime + " , online = " + online + " , busy = " + busy + "level = " + level +"}";
    }
}
