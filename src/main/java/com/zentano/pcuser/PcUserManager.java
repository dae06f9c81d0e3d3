/*
 * Keeps the signed-in user, a cache of user records keyed by id, and two recommendation lists, and
 * runs the network and database calls that fill them. setCurrentUser sets the login flag, and when
 * the user's id, login state or role differs it calls resetData. resetData rebuilds the shared
 * base request with the new id and token, then refetches both recommendation lists on a worker
 * thread. Listeners then hear of the switch on the main thread. getUsers fills the cache from the
 * server for ids it lacks, or for all ids when forced, and its callback form runs the same work on
 * a thread service. Visitor and login-user lookups read the user database first and fall back to
 * the server; initManager should run first because resetData reuses the device values it stores.
 */
package com.zentano.pcuser;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.DeviceUtils;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pccommon.utils.SDCardUtils;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pcdatabase.param.QueryParam;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcOnline;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTracking;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuser.api.IUserApi;
import com.zentano.pcuser.api.UserApiImpl;
import com.zentano.pcyinboentity.YinboConfig;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.pcyinboentity.util.IEntityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per process, reached through getInstance; fields are touched from caller threads,
 * worker tasks and the main thread, and only updateUserList and setCurrentUser are synchronized.
 */
public class PcUserManager {

    private static final String TAG = "PcUserManager";

    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static PcUserManager sInstance = null;

    /**
     * Device and app values stored by initManager and passed again by resetData each time the base
     * request is rebuilt for another user.
     */
    private int versionCode;
    private String deviceId;
    private String deviceType;
    private String channel;

    /**
     * Listeners told of user switches; setCurrentUser notifies a copy of this list on the main
     * thread.
     */
    private List<IUserUpdateListener> observers = new ArrayList<>();
    /**
     * The user most recently passed to setCurrentUser; updateUserList refreshes this same object
     * in place instead of replacing it.
     */
    private UserEntity currentUser;
    /**
     * True only when the last broadcasting setCurrentUser got a non-null user whose login state is
     * neither visitor nor none; a call with needBroad false leaves it as it was.
     */
    private boolean isLogin = false;
    private IUserApi userApi;

    /**
     * Cache of users keyed by userId, written by updateUserList and updateUser and read by
     * getUserById and getUsers.
     */
    private LongSparseArray<UserEntity> userArray;
    /**
     * Recommendation list for the hot seller type, replaced whole by updateRecUserList and swapped
     * for an empty list by resetData; an empty list makes getRecUserList fetch again.
     */
    private List<UserEntity> firstCardRecUserList = new ArrayList<>();
    /**
     * Recommendation list for every other seller type, kept by the same rules as the hot list.
     */
    private List<UserEntity> rookieRecUserList = new ArrayList<>();
    /**
     * Copied from the last accepted response for each type; resetData does not reset these flags.
     */
    private boolean hasMoreFirstCardRecUser = false;
    private boolean hasMoreRookieRecUser = false;

    /**
     * Called from updateRecUserList's finish step with the list and flag held at that moment,
     * which are the previous values when the fetch was not accepted.
     */
    public interface IRecUserListener {
        void onRecUsersCallback(List<UserEntity> recUsers, boolean hasMore);
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private PcUserManager() {
        userApi = new UserApiImpl();
        userArray = new LongSparseArray<>();
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static PcUserManager getInstance() {
        if (sInstance == null) {
            synchronized (PcUserManager.class) {
                if (sInstance == null) {
                    sInstance = new PcUserManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Seeds the shared base request with no user (id 0, empty token, expiry 0) plus the device
     * values; resetData later keeps these device values and swaps in a user's id and token.
     */
    public void initManager(int versionCode, String deviceId, String deviceType, String channel) {
        this.versionCode = versionCode;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.channel = channel;

        ApiUtil.initBaseRequest(0, "", 0,
                this.versionCode, this.deviceId, this.deviceType, this.channel);
    }

    /**
     * With a null user the base request returns to id 0 and an empty token. The base request is
     * rebuilt before the two fetches below, so those requests carry the new user's id.
     */
    private void resetData(UserEntity user) {
        long userId = 0;
        String token = "";
        long expiredTime = 0;
        if (user != null) {
            userId = user.userId;
            token = user.token;
            expiredTime = user.tokenExpiredTime;
        }
        ApiUtil.initBaseRequest(userId, token, expiredTime,
                versionCode, deviceId, deviceType, channel);
        // 清空第一张卡推荐列表和新星推荐列表
        if (firstCardRecUserList != null) {
            // The lists must be emptied before getRecUserList runs. That method fetches only when
            // a list is empty, so without this it would hand back the previous user's list and
            // never refetch. New empty lists are put in place, so a list that a reader holds is
            // not cleared under it.
            firstCardRecUserList = new ArrayList<>();
        }
        // The rookie list is swapped for a new empty list for the same reason as the hot list
        // above.
        if (rookieRecUserList != null) {
            rookieRecUserList = new ArrayList<>();
        }

        // 更新推荐列表
        getRecUserList(PcUserrec.SellerType.SellerTypeHot, null);
        getRecUserList(PcUserrec.SellerType.SellerTypeNew, null);
    }

    /**
     * 更新用户列表,有则更新，无则添加
     */
    public synchronized void updateUserList(List<UserEntity> userList) {
        // A null or empty list changes nothing.
        if (userList == null || userList.isEmpty()) {
            return;
        }

        for (int index = 0; index < userList.size(); index++) {
            UserEntity user = userList.get(index);
            if (user != null) {
                //如果已经有该user则先移除
                if (userArray.containsValue(user)) {
                    userArray.remove(user.userId);
                }

                // For the signed-in user the incoming fields are copied onto the existing
                // currentUser object, and that object is what gets cached. Holders of currentUser
                // see the new profile, while its userId, loginState, token and tokenExpiredTime
                // stay untouched.
                if (isCurrentUser(user)) { //现有用户
                    fastUpdateCurrentUser(user);
                    userArray.put(currentUser.userId, currentUser);
                } else { //新用户
                    userArray.put(user.userId, user);
                }
            }
        }
    }

    /**
     * 判断用户信息是否改变
     *
     * @param oldUser 老对象
     * @param newUser 新对象
     * @return true 用户信息改变
     */
    public boolean isUserChanged(UserEntity oldUser, UserEntity newUser) {
        // A null on either side counts as a change, so two nulls do too. Otherwise only userId,
        // loginState and role are compared, so a new nickname with the same id, state and role
        // gives false and does not trigger resetData.
        return newUser == null || oldUser == null || oldUser.userId != newUser.userId ||
                oldUser.loginState != newUser.loginState ||
                oldUser.role != newUser.role;
    }

    /**
     * 获取当前登录用户
     */
    public UserEntity getCurrentUser() {
        return currentUser;
    }

    /**
     * Broadcasting form: updates the login flag, rebuilds the request data when the user changed,
     * and notifies listeners.
     */
    public void setCurrentUser(UserEntity newUser) {
        setCurrentUser(newUser, true);
    }

    /**
     * 设置当前登录用户
     *
     * @param newUser   新的当前用户
     * @param needBroad 是否更新登录状态并通知观察者
     */
    public synchronized void setCurrentUser(final UserEntity newUser, boolean needBroad) {
        // Logs both ids, with -1 standing for a null user.
        Logger.i(TAG + " setCurrentUser oldUser = " + (currentUser == null ? -1 : currentUser.userId)
                + " ,newUser = " + (newUser == null ? -1 : newUser.userId) + " ,needBroad = " + needBroad);
        // With needBroad false only the final assignment runs: no login flag update, no base
        // request rebuild and no listener call.
        if (needBroad) {
            isLogin = newUser != null && newUser.loginState != IEntityUtils.LOGIN_STATE_VISITOR
                    && newUser.loginState != IEntityUtils.LOGIN_STATE_NONE;
            // currentUser still holds the old user here, because the assignment comes last, so
            // resetData runs before currentUser points to the new user.
            if (isUserChanged(currentUser, newUser)) { //用户改变,更新请求参数
                Logger.d("PcUserManager::setCurrentUser userChanged currentUser = "
                        + currentUser + " ,newUser = " + newUser);
                resetData(newUser);
            }
            // Captured now because currentUser is reassigned below before the posted Runnable runs
            // on the main thread.
            final UserEntity oldUser = currentUser;
            //通知观察者
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    // Iterates a copy so a listener can register or unregister inside onUserUpdate
                    // without breaking the loop over observers.
                    List<IUserUpdateListener> list = new ArrayList<>();
                    list.addAll(observers);
                    for (IUserUpdateListener listener : list) {
                        listener.onUserUpdate(oldUser, newUser);
                    }
                }
            });
        }
        // Runs in both modes, so a silent call still replaces the user that getCurrentUser
        // returns.
        currentUser = newUser;
    }

    /**
     * 上报手机信息
     */
    public void reportPhoneInfo() {
        // Builds a phone model report on the schedulers that SchedulerProvider applies and sends
        // it; the only outcome is a logged response code.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // The emitter is handed to the network check, and the request is not built when
                // the check returns false.
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                // form request object
                PcTracking.ReportPhoneModelRequest.Builder builder = PcTracking.ReportPhoneModelRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                PcTracking.PhoneModel.Builder phoneModelBuilder = PcTracking.PhoneModel.newBuilder();
                //APP版本名称
                String versionName = DeviceUtils.getPackageVersionName();
                // Optional text fields are set only when non-empty, which also keeps nulls away
                // from the protobuf builder, whose setters reject null.
                if (strIsNotEmpty(versionName)) {
                    phoneModelBuilder.setVersionName(versionName);
                }
                //APP版本号
                String versionCode = String.valueOf(DeviceUtils.getPackageVersionCode());
                // This local shadows the versionCode field; String.valueOf never returns null, so
                // the converted values are set without a check.
                phoneModelBuilder.setVersionCode(versionCode);
                //SDK版本号
                String sdkVersion = String.valueOf(DeviceUtils.getDeviceSDK());
                phoneModelBuilder.setSdkVersion(sdkVersion);
                //系统版本号
                String osVersion = String.valueOf(DeviceUtils.getDeviceAndroidVersion());
                phoneModelBuilder.setPhoneSystemVersion(osVersion);
                //手机型号
                String phoneVersion = DeviceUtils.getDeviceModel();
                if (strIsNotEmpty(phoneVersion)) {
                    phoneModelBuilder.setPhoneModel(phoneVersion);
                }
                //手机生产商
                String phoneManu = DeviceUtils.getDeviceBrand();
                if (strIsNotEmpty(phoneManu)) {
                    phoneModelBuilder.setPhoneProducer(phoneManu);
                }
                //产品名称
                String deviceProduct = DeviceUtils.getDeviceProduct();
                if (strIsNotEmpty(deviceProduct)) {
                    phoneModelBuilder.setProductName(deviceProduct);
                }
                //设备名称
                String deivce = DeviceUtils.getDeviceDevice();
                if (strIsNotEmpty(deivce)) {
                    phoneModelBuilder.setEquipmentName(deivce);
                }
                //主板名称
                String board = DeviceUtils.getDeviceBoard();
                if (strIsNotEmpty(board)) {
                    phoneModelBuilder.setMotherboardName(board);
                }
                //cpu架构
                String cpuAbi = DeviceUtils.getDeviceCpuAbi();
                if (strIsNotEmpty(cpuAbi)) {
                    phoneModelBuilder.setCpuArchitecture(cpuAbi);
                }
                //其他cpu架构
                String cpuAbi2 = DeviceUtils.getDeviceSecondCpuAbi();
                if (strIsNotEmpty(cpuAbi2)) {
                    phoneModelBuilder.setSecondCpuArchitecture(cpuAbi2);
                }
                // 屏幕宽度
                phoneModelBuilder.setPhoneWidth(ScreenUtils.getScreenSize().x);
                //屏幕高度
                phoneModelBuilder.setPhoneHeight(ScreenUtils.getScreenSize().y);
                //是否存在sd卡
                String isSdCard = String.valueOf(SDCardUtils.isSDCard());
                phoneModelBuilder.setIsSdCard(isSdCard);
                //rom信息
                String romInfo = DeviceUtils.getRomInfo();
                if (strIsNotEmpty(romInfo)) {
                    phoneModelBuilder.setRomVersion(romInfo);
                }

                // The nested phone model is built and attached before the outer request is built
                // just below.
                builder.setPhoneModel(phoneModelBuilder.build());

                PcTracking.ReportPhoneModelResponse response =
                        ApiUtil.requestHttps(builder.build(), PcTracking.ReportPhoneModelResponse.class);

                // onNext and onComplete run only when both the response and its base response
                // pass; in the failing case the helpers are given the emitter instead.
                if (RxResponseHelper.checkResponse(response, emitter)
                        && RxResponseHelper.checkBaseResponse(response.getBaseResponse(),
                        emitter)) {
                    emitter.onNext(response.getBaseResponse().getCodeValue());
                    emitter.onComplete();
                }

            }
        })
                .compose(new SchedulerProvider().<Integer>applySchedulers())
                .subscribe(new BaseObserver<Integer>(null) {
                    @Override
                    public void onNext(Integer integer) {
                        Logger.d("PcUserManager::ReportPhoneModel code = " + integer);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The base handler runs first, and a BaseError additionally has its code
                        // logged.
                        super.onError(throwable);
                        if (throwable instanceof BaseError) {
                            Logger.d("PcUserManager::ReportPhoneModel code = "
                                    + ((BaseError) throwable).code);
                        }
                    }
                });

    }

    private boolean strIsNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * 判断是否为当前登录用户
     *
     * @param uid 用户id
     * @return true:为当前登陆用户 ; false：否则为其它用户
     */
    public boolean isCurrentUser(long uid) {
        // False whenever there is no current user, whatever the id.
        return currentUser != null && currentUser.userId == uid;
    }

    /**
     * 判断是否为当前登录用户
     *
     * @param user 用户
     * @return true:为当前登陆用户 ; false：否则为其它用户
     */
    public boolean isCurrentUser(UserEntity user) {
        // False when either side is null; only userId is compared.
        return user != null && currentUser != null && user.userId == currentUser.userId;
    }

    /**
     * 判断当前是否已登录
     *
     * @return true表示已登录， false表示未登录
     */
    public boolean isLogin() {
        return isLogin;
    }

    /**
     * 根据用户id获取用户
     *
     * @param userId  用户id
     * @param isForce 是否强制请求用户信息
     * @return 用户，获取不到时为null
     */
    public UserEntity getUserById(long userId, boolean isForce) {
        // Ids of zero or below return null before any cache or network lookup.
        if (userId <= 0) {
            return null;
        }
        UserEntity user = userArray.get(userId);
        // Calls getUsers synchronously, so this blocks on the request on a miss or when isForce is
        // set. The result map is ignored and the cache is read again, so after a failed fetch the
        // caller gets the earlier cached value, or null.
        if (isForce || user == null) {
            List<Long> temp = new ArrayList<>();
            temp.add(userId);
            getUsers(temp, isForce);
            user = userArray.get(userId);
        }

        return user;
    }

    /**
     * 根据userid拉取用户列表
     *
     * @param userIds 用户Id列表
     * @param force   是否强制请求用户信息
     * @return 用户结果集
     */
    public Map<String, Object> getUsers(List<Long> userIds, boolean force) {
        // Can block on userApi.getSellers, which the callback form runs on a worker thread. The
        // map holds "code" (0 success, 400 no ids, -2 no response, else the server code), "list"
        // on success and "message" on a server error.
        Map<String, Object> result = new HashMap<>();

        if (userIds == null || userIds.isEmpty()) {
            result.put("code", 400);
            return result;
        }

        List<UserEntity> local = new ArrayList<>();
        List<Long> remote = new ArrayList<>();
        UserEntity user;

        // When forced, every positive id is requested and cached entries are not read; ids of zero
        // or below are dropped.
        if (force) {
            for (Long userId : userIds) {
                if (userId > 0) {
                    remote.add(userId);
                }
            }
        } else {
            // Cache hits go to local; misses are requested only when the id is positive.
            for (Long userId : userIds) {
                user = userArray.get(userId);
                if (user == null) {
                    if (userId > 0) {
                        remote.add(userId);
                    }
                } else {
                    local.add(user);
                }
            }

            // No id needs fetching, so no request is made: ids [5, 7] both cached give code 0 with
            // both users, and an unforced [0] gives code 0 with an empty list.
            if (remote.size() <= 0) {
                result.put("code", 0);
                result.put("list", local);
                return result;
            }
        }

        //构造请求体
        PcProfile.GetSellersRequest.Builder request =
                PcProfile.GetSellersRequest.newBuilder();
        request.setBaseRequest(ApiUtil.getBaseRequest());
        request.addAllSellerIds(remote);

        //调用接口
        PcProfile.GetSellersResponse response = userApi.getSellers(request.build());
        // A null response is reported as -2 with no message.
        if (response == null) {
            result.put("code", -2);
            return result;
        }

        //检测Response是否出错
        PcBase.BaseResponse baseResponse = response.getBaseResponse();
        // A failed base response passes the server's code and message through to the caller.
        if (!ApiUtil.checkResponse(baseResponse)) {
            result.put("code", baseResponse.getCodeValue());
            result.put("message", baseResponse.getMessage());
            return result;
        }

        //更新用户数据
        List<UserEntity> list = UserEntity.createFromSellerList(false,
                response.getSellersList());
        // When the response yields users, the result is rebuilt from the cache in the order of
        // userIds, so it also includes cached users the server left out and skips ids with no
        // entry. When it yields none, local keeps the cache hits (none when forced) and the code
        // is still 0.
        if (list != null && list.size() > 0) {
            updateUserList(list);

            //组织结果集
            local.clear();
            for (Long userId : userIds) {
                UserEntity sellerEntity = userArray.get(userId);
                if (sellerEntity != null) {
                    local.add(sellerEntity);
                }
            }
        }

        result.put("code", 0);
        result.put("list", local);
        return result;
    }

    /**
     * Called only from updateUserList after isCurrentUser confirmed currentUser is non-null;
     * copies profile fields but never the id, login state or token fields, so the session survives
     * a profile refresh.
     */
    private void fastUpdateCurrentUser(UserEntity fromUser) {

        currentUser.userName = fromUser.userName;
        currentUser.nickName = fromUser.nickName;
        currentUser.phoneNumber = fromUser.phoneNumber;

        currentUser.avatar = fromUser.avatar;
        currentUser.gender = fromUser.gender;
        currentUser.hasPassword = fromUser.hasPassword;
        currentUser.signature = fromUser.signature;

        currentUser.age = fromUser.age;
        currentUser.greeting = fromUser.greeting;
        currentUser.videos = fromUser.videos;
        currentUser.photos = fromUser.photos;

        currentUser.role = fromUser.role;
        currentUser.online = fromUser.online;
        currentUser.busy = fromUser.busy;

        currentUser.topImgs = fromUser.topImgs;
        currentUser.userServiceList = fromUser.userServiceList;
        currentUser.userVideos = fromUser.userVideos;
        currentUser.photoList = fromUser.photoList;

        currentUser.detailPhotoList = fromUser.detailPhotoList;
        currentUser.labelList = fromUser.labelList;
        currentUser.label = fromUser.label;
        currentUser.stars = fromUser.stars;

        currentUser.birth = fromUser.birth;
        currentUser.constellation = fromUser.constellation;
        currentUser.height = fromUser.height;
        currentUser.weight = fromUser.weight;

        currentUser.province = fromUser.province;
        currentUser.city = fromUser.city;

        currentUser.onlineDuration = fromUser.onlineDuration;
        currentUser.answerRate = fromUser.answerRate;
    }

    /**
     * A non-positive id leaves the list empty, so the callback gets code 400 instead of a lookup
     * result.
     */
    public void getUserById(long userId, boolean isForce, OnOperationCallback callback) {
        List<Long> temp = new ArrayList<>();
        if (userId > 0) {
            temp.add(userId);
        }
        getUsers(temp, isForce, callback);
    }

    /**
     * Asynchronous form of getUsers: the blocking work runs inside a ThreadTask and the outcome is
     * reported through the callback.
     */
    public void getUsers(final List<Long> userIds, final boolean force, final OnOperationCallback callback) {

        // When no thread service is returned, nothing runs and this method does not call the
        // callback itself.
        IThreadService service = CommonServiceManager.getThreadService(callback);
        if (service == null) {
            return;
        }

        service.execute(new ThreadTask<List<UserEntity>>() {

            @Override
            public void beforeExecute() {
                // The callback hears that the operation started before the work runs.
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<List<UserEntity>> onExecute() {

                Map<String, Object> data = getUsers(userIds, force);
                // The code defaults to 400 when the map has none; the list is taken only for code
                // 0, and the message is taken whenever present.
                int code = 400;
                List<UserEntity> userEntities = null;
                String msg = null;

                Object object = data.get("code");
                if (object != null) {
                    code = (int) object;
                    if (code == 0) {
                        object = data.get("list");
                        if (object != null) {
                            userEntities = (List<UserEntity>) object;
                        }
                    }
                }

                object = data.get("message");
                if (object != null) {
                    msg = (String) object;
                }
                return new ThreadResult<>(code, msg, userEntities);
            }

            @Override
            public void onFinish(ThreadResult<List<UserEntity>> result) {
                // With no callback the result is dropped, although the start notice above was
                // still sent.
                if (callback == null) {
                    return;
                }

                // The finish notice gets the code and message first; only when isRetSuccess holds
                // is a new map with code and list passed to onSuccessResult.
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
                if (!result.isRetSuccess()) {
                    return;
                }

                Map<String, Object> data = new HashMap<>();
                data.put("code", result.getRetCode());
                data.put("list", result.getResult());
                callback.onSuccessResult(data);
            }
        });
    }

    /**
     * Stores the given object under its id, replacing any entry, without the copy onto currentUser
     * that updateUserList performs.
     */
    public void updateUser(UserEntity userEntity) {
        if (userEntity != null) {
            userArray.put(userEntity.userId, userEntity);
        }
    }

    /**
     * 初始化数据库
     */
    public void initDataBase(Context context) {
        // A null context or a missing database service makes this a no-op.
        if (context == null) {
            return;
        }
        IDatabaseService server = CommonServiceManager.getService(CommonServiceManager
                .ServiceType.DATABASE);
        if (server == null) {
            return;
        }
        // The user database is opened first because getUserList reads from it just below.
        server.init(context.getApplicationContext(), YinboConfig.USER_DB_NAME, YinboConfig.userDbVersion, YinboConfig
                .getUserDbClass());

        List<UserEntity> userList = getUserList();
        Logger.i(TAG + " initEntityDb onExecute start user list = " +
                userList);
        if (userList == null || userList.isEmpty()) {
            return;
        }
        // Each stored user then gets its own data database, named from its userId and opened at
        // version 3.
        for (UserEntity userEntity : userList) {
            if (userEntity == null) {
                continue;
            }
            String dataDbName = YinboConfig.getDataDbName(userEntity.userId);
            server.init(context.getApplicationContext(), dataDbName, 3, YinboConfig
                    .getDataDbClass());
        }
    }


    /**
     * 获取用户列表
     *
     * @return 数据库中的用户列表，数据库不可用时为null
     */
    private List<UserEntity> getUserList() {
        // Returns null when the database is missing or the query yields null; each non-null user
        // gets initList before return, and null entries are skipped but left in the list.
        IPcDatabase database = getUserDb();
        if (database == null) {
            return null;
        }
        List<UserEntity> dbUserList = database.query(null, UserEntity.class);
        if (dbUserList == null) {
            return null;
        }
        for (UserEntity baseEntity : dbUserList) {
            if (baseEntity == null) {
                continue;
            }
            baseEntity.initList();
        }
        return dbUserList;
    }

    /**
     * 获取登录用户
     */
    public UserEntity getLoginUser() {
        // The cached user is used only while isLogin holds. Otherwise the first database row whose
        // login state is neither none nor visitor is loaded and given initList.
        if (currentUser != null && isLogin) {
            return currentUser;
        }

        IPcDatabase database = getUserDb();
        if (database == null) {
            return null;
        }
        QueryParam queryParam = getLoginUserSql();
        List<UserEntity> list = database.query(queryParam, UserEntity.class);
        if (list == null || list.isEmpty()) {
            return null;
        }
        list.get(0).initList();
        return list.get(0);
    }

    /**
     * Excludes the none and visitor login states, the same two states that setCurrentUser treats
     * as not logged in.
     */
    public QueryParam getLoginUserSql() {
        QueryParam queryParam = new QueryParam();
        queryParam.setSelection(UserEntity.columnLoginState + " != " +
                IEntityUtils.LOGIN_STATE_NONE + " and "
                + UserEntity.columnLoginState + " != " + IEntityUtils.LOGIN_STATE_VISITOR);
        return queryParam;
    }

    /**
     * 获取游客用户，如果数据库无则通过后台获取
     */
    public UserEntity getVisitor() {
        // Lookup order: the current user when it is a visitor, then the database, then the server.
        if (currentUser != null && currentUser.loginState == IEntityUtils.LOGIN_STATE_VISITOR) {
            return currentUser;
        }

        UserEntity visitor = getVisitorFromDb();
        // The server is asked only when the database gives no row.
        if (visitor == null) {
            visitor = getVisitorFromServer();
        }

        return visitor;
    }

    /**
     * 从本地获取游客
     *
     * @return 游客信息
     */
    private UserEntity getVisitorFromDb() {
        // A missing database gives null, so getVisitor then falls back to the server.
        IPcDatabase database = getUserDb();
        UserEntity user = null;
        if (database != null) {
            QueryParam param = new QueryParam();
            param.setSelection("login_state = 5");
            List<UserEntity> list = database.query(param, UserEntity.class);
            if (list != null && list.size() > 0) {
                list.get(0).initList();
                user = list.get(0);
            }
        }

        return user;
    }

    /**
     * 从服务器生成游客
     *
     * @return 游客信息
     */
    private UserEntity getVisitorFromServer() {
        // Blocking request. On success the new visitor is stored with replace-on-conflict and
        // returned; on a null or failed response null comes back and nothing is stored.
        UserEntity user = null;
        PcLogin.GetVisitorRequest.Builder builder = PcLogin.GetVisitorRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());

        PcLogin.GetVisitorRequest request = builder.build();
        PcLogin.GetVisitorResponse response = userApi.getVisitor(request);
        if (response != null && ApiUtil.checkResponse(response.getBaseResponse())) {
            user = parseVisitorResponse(response);
            saveUserToDb(user);
        }
        return user;
    }

    /**
     * Only loginState, userId, token and expiry are set; every other field keeps its UserEntity
     * default.
     */
    private UserEntity parseVisitorResponse(PcLogin.GetVisitorResponse response) {
        UserEntity user = new UserEntity();
        user.loginState = IEntityUtils.LOGIN_STATE_VISITOR;
        user.userId = response.getUserId();
        user.token = response.getToken();
        user.tokenExpiredTime = response.getExpiredTime();

        return user;
    }

    /**
     * Without a database the user is not saved and no error is raised.
     */
    private void saveUserToDb(UserEntity userEntity) {
        IPcDatabase database = getUserDb();
        if (database == null) {
            return;
        }

        List<UserEntity> insert = new ArrayList<>();
        insert.add(userEntity);
        database.insert(insert, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
    }

    /**
     * Null when the database service is missing; otherwise whatever that service returns for the
     * user database name.
     */
    private IPcDatabase getUserDb() {
        IDatabaseService server = CommonServiceManager.getService(CommonServiceManager
                .ServiceType.DATABASE);
        if (server == null) {
            return null;
        }
        return server.getDatabase(YinboConfig.USER_DB_NAME);
    }


    /**
     * Returns the list held now, not a fetched one. An empty list starts a background fetch and is
     * itself returned, with the outcome arriving later through the listener. A non-empty list
     * comes back with no fetch and no listener call, and any type other than hot uses the rookie
     * list.
     */
    public List<UserEntity> getRecUserList(PcUserrec.SellerType type, IRecUserListener listener) {
        if (type == PcUserrec.SellerType.SellerTypeHot) {
            if (firstCardRecUserList == null || firstCardRecUserList.isEmpty()) {
                updateRecUserList(type, listener);
            }
            return firstCardRecUserList;
        }

        if (rookieRecUserList == null || rookieRecUserList.isEmpty()) {
            updateRecUserList(type, listener);
        }
        return rookieRecUserList;

    }

    /**
     * Fetches page 0 only, on the thread service; without that service nothing happens and the
     * listener is not called.
     */
    private void updateRecUserList(final PcUserrec.SellerType sellerType, final IRecUserListener listener) {
        IThreadService service = CommonServiceManager.getService(CommonServiceManager
                .ServiceType.THREAD);
        if (service == null) {
            return;
        }

        service.execute(new PcThreadTask(true, false, null) {
            @Override
            public ThreadResult onExecute() {
                // The request runs only when PcThreadTask's own onExecute returns null; a non-null
                // result is passed through unchanged.
                ThreadResult result = super.onExecute();
                if (result == null) {
                    PcUserrec.GetRecUsersRequest.Builder builder = PcUserrec.GetRecUsersRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setPage(0);
                    builder.setType(sellerType);

                    PcUserrec.GetRecUsersRequest request = builder.build();
                    PcUserrec.GetRecUsersResponse response = userApi.getRecUsers(request);
                    // On a null or failed response, or one for a user who has been switched away
                    // from meanwhile, the list and its hasMore flag keep their previous values. A
                    // result with code 0 is still produced and the listener is still called.
                    if (response != null && ApiUtil.checkResponse(response.getBaseResponse())
                            && request.getBaseRequest().getUserId() == ApiUtil.getBaseRequest().getUserId()) {
                        // A new list is filled and then put in place, so a list that a reader
                        // already holds is never changed under it by this thread.
                        if (sellerType == PcUserrec.SellerType.SellerTypeHot) {
                            List<UserEntity> hotList = new ArrayList<>();

                            List<UserEntity> first = UserEntity.createFromSellerList(false, response.getSellersList());
                            if (first != null) {
                                hotList.addAll(first);
                            }
                            firstCardRecUserList = hotList;
                            hasMoreFirstCardRecUser = response.getHasMore();
                        } else {
                            List<UserEntity> rookieList = new ArrayList<>();
                            List<UserEntity> rookie = UserEntity.createFromSellerList(false, response.getSellersList());
                            if (rookie != null) {
                                rookieList.addAll(rookie);
                            }
                            rookieRecUserList = rookieList;
                            hasMoreRookieRecUser = response.getHasMore();
                        }
                    }
                    // Carries whichever list the field holds after the update step, new or
                    // previous.
                    result = new ThreadResult(0, null,
                            sellerType == PcUserrec.SellerType.SellerTypeHot ? firstCardRecUserList : rookieRecUserList);
                }
                return result;
            }

            @Override
            public void onFinish(ThreadResult result) {
                // The listener reads the fields at finish time rather than the result object, so
                // it gets the list and flag as they stand then.
                if (listener != null) {
                    if (sellerType == PcUserrec.SellerType.SellerTypeHot) {
                        listener.onRecUsersCallback(firstCardRecUserList, hasMoreFirstCardRecUser);
                    } else {
                        listener.onRecUsersCallback(rookieRecUserList, hasMoreRookieRecUser);
                    }
                }
                // The base finish handling runs after the listener.
                super.onFinish(result);
            }
        });
    }


    /**
     * 更新用户在线或忙碌状态
     */
    public Observable<Integer> updateUserState(final boolean busy) {
        // Returns a cold Observable: nothing is sent until it is subscribed, and the caller
        // chooses the schedulers.
        Logger.i(TAG + "::updateUserState busy = " + busy);
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                // With no current user, the emitter completes without an onNext.
                if (currentUser == null) {
                    Logger.i(TAG + "::currentUser == null");
                    emitter.onComplete();
                    return;
                }
                // The local busy flag changes before the request, so it stays changed even when
                // the request fails.
                currentUser.busy = busy;
                PcOnline.SetBusyStateRequest.Builder builder = PcOnline.SetBusyStateRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Busy is sent as state 1 and not busy as 0.
                builder.setState(busy ? 1 : 0);
                PcOnline.SetBusyStateResponse response =
                        ApiUtil.requestHttps(builder.build(), PcOnline.SetBusyStateResponse.class);

                Logger.i(TAG + "::updateUserState respnse = "
                        + (response == null ? -1 : response.getBaseResponse().getCodeValue()));
                if (RxResponseHelper.checkResponse(response, emitter)
                        && RxResponseHelper.checkBaseResponse(response.getBaseResponse(),
                        emitter)) {
                    emitter.onNext(response.getBaseResponse().getCodeValue());
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * 更新当前登录用户身份
     */
    public void tryToUpdateCurrentRole() {
        // Only when isBuyer is true is the role queried again; in every other case nothing is
        // sent.
        if (currentUser == null) {
            return;
        }

        if (currentUser.isBuyer()) {
            io.reactivex.Observable.create(new ObservableOnSubscribe<List<PcTypes.User>>() {
                @Override
                public void subscribe(ObservableEmitter<List<PcTypes.User>> emitter) throws Exception {
                    //构造请求体
                    PcProfile.GetUsersRequest.Builder builder = PcProfile.GetUsersRequest
                            .newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.addIds(currentUser.userId);
                    PcProfile.GetUsersResponse response = ApiUtil.requestHttps(builder.build(),
                            PcProfile
                                    .GetUsersResponse.class);

                    if (RxResponseHelper.checkResponse(response, emitter)
                            && RxResponseHelper.checkBaseResponse(response.getBaseResponse(),
                            emitter)) {
                        // Emits the whole user list; only its first entry is used below.
                        emitter.onNext(response.getUsersList());
                        emitter.onComplete();
                    }
                }
            }).compose(new SchedulerProvider().<List<PcTypes.User>>applySchedulers()).subscribe
                    (new BaseObserver<List<PcTypes.User>>(null) {
                        @Override
                        public void onNext(List<PcTypes.User> userList) {
                            // An empty or null list is logged and ignored.
                            if (userList == null || userList.isEmpty()) {
                                Logger.w(TAG + "::getUserList is empty,please check");
                                return;
                            }
                            PcTypes.User user = userList.get(0);
                            Logger.i(TAG + "::role = " + (user.getRole() == null ? -1 :
                                    user.getRole().getRole()));
                            // currentUser is read into a local and its id checked, because the
                            // user may have switched while the request was in flight; a different
                            // id or a missing role leaves the role as it was.
                            UserEntity current = currentUser;
                            if (current == null || user.getUserId() != current.userId || user.getRole() == null) {
                                Logger.w(TAG + "::user has change or role is null,can't update role");
                                return;
                            }

                            // Only role changes, in place on the current object, and no listener
                            // is told.
                            current.role = user.getRole().getRole();
                        }
                    });
        }

    }

    /**
     * 注册用户更新监听
     *
     * @param observer 观察者
     */
    public void registerUserUpdateListener(IUserUpdateListener observer) {
        // Adding the same listener twice makes it notified twice per change.
        observers.add(observer);
    }

    /**
     * 删除用户更新监听
     *
     * @param observer 观察者
     */
    public void unRegisterUserUpdateListener(IUserUpdateListener observer) {
        // Removes one occurrence per call.
        observers.remove(observer);
    }

    /**
     * 检测推荐列表是否有更多数据
     *
     * @param type 推荐类型
     * @return 是否有更多数据
     */
    public boolean isHasMoreRecUser(PcUserrec.SellerType type) {
        // Any type other than hot reads the rookie flag.
        if (type == PcUserrec.SellerType.SellerTypeHot) {
            return isHasMoreFirstCardRecUser();
        }

        return isHasMoreRookieRecUser();
    }

    private boolean isHasMoreFirstCardRecUser() {
        return hasMoreFirstCardRecUser;
    }

    private boolean isHasMoreRookieRecUser() {
        return hasMoreRookieRecUser;
    }
}
