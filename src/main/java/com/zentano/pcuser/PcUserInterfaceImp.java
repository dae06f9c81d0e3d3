/*
 * Wraps the profile-editing calls of the user API as RxJava Observables that each emit the current
 * user. Each setter builds a protobuf request around the common base request and sends it through
 * the shared userApi. It returns early at the first failed network, response or base-response
 * check; those helpers are handed the emitter. When the calls succeed, the current user from
 * PcUserManager is updated in memory if the response state allows it. The user is then saved to
 * the user database, replacing any conflicting row. Nothing runs until subscription, and the
 * methods share no state besides userApi.
 */
package com.zentano.pcuser;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.api.IUserApi;
import com.zentano.pcuser.api.UserApiImpl;
import com.zentano.pcyinboentity.YinboConfig;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.pcyinboentity.error.BaseError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public class PcUserInterfaceImp {
    /**
     * A single API instance is shared by every setter. Each subscription makes one synchronous
     * call on it from the subscribing thread.
     */
    private IUserApi userApi = new UserApiImpl();

    /**
     * The setters below share these steps: network check, argument check, request built with the
     * common base request, response checks, local update and persistence, then one onNext when a
     * current user exists, and onComplete.
     */
    public Observable<UserEntity> setAvatar(final String avatar) {
        // Observable.create defers all work to subscription, so subscribing twice sends the
        // request twice.
        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> emitter) throws Exception {
                // 检测网络问题
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                // A null avatar fails with BaseError code -2 before any request is built.
                if (avatar == null) {
                    emitter.onError(new BaseError(-2, null));
                    return;
                }

                PcProfile.SetAvatarRequest.Builder builder = PcProfile.SetAvatarRequest.newBuilder();

                // The base request from ApiUtil is attached before the setter's own field.
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setAvatar(avatar);

                PcProfile.SetAvatarRequest request = builder.build();

                // The call blocks the subscribing thread. RxJava's create catches an exception
                // thrown here and delivers it to the subscriber as onError.
                PcProfile.SetAvatarResponse response = userApi.setAvatar(request);

                // The response object is checked first, then its embedded base response. If either
                // check returns false, this method sends no further events.
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                // The current user is read after the server call, so the change applies to whoever
                // is current at that moment.
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                // The avatar changes locally when the server state is 1 or the user is a buyer.
                // For example, state 0 for a non-buyer leaves the cached avatar and the database
                // untouched, but the user is still emitted below.
                if (user != null && (response.getStateValue() == 1 || user.isBuyer())) {
                    user.avatar = avatar;
                    insertUerToDb(user);
                }
                // The user is emitted whether or not it was modified. With no current user, the
                // stream completes without any item.
                if (user != null) {
                    emitter.onNext(user);
                }
                emitter.onComplete();
            }
        });
    }

    public Observable<UserEntity> setNickname(final String nickname) {
        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> emitter) throws Exception {
                // 检测网络问题
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                if (nickname == null) {
                    emitter.onError(new BaseError(-2, null));
                    return;
                }
                // Request construction mirrors setAvatar: base request first, then the single
                // field being set.
                PcProfile.SetNicknameRequest.Builder builder = PcProfile.SetNicknameRequest.newBuilder();

                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setNickname(nickname);

                PcProfile.SetNicknameRequest request = builder.build();

                PcProfile.SetNicknameResponse response = userApi.setNickname(request);

                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                // Buyers bypass the state requirement here, as in setAvatar.
                if (user != null && (response.getStateValue() == 1 || user.isBuyer())) {
                    // The stored nickname comes from the response, not the argument, so the local
                    // value matches what the server returned rather than what was sent.
                    user.nickName = response.getNickname();
                    insertUerToDb(user);
                }
                // 发射完成事件
                if (user != null) {
                    emitter.onNext(user);
                }
                emitter.onComplete();
            }
        });
    }


    public Observable<UserEntity> setSignature(final String signature) {
        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> emitter) throws Exception {
                // 检测网络问题
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                if (signature == null) {
                    emitter.onError(new BaseError(-2, null));
                    return;
                }
                PcProfile.SetSignatureRequest.Builder builder = PcProfile.SetSignatureRequest.newBuilder();

                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setSignature(signature);

                PcProfile.SetSignatureRequest request = builder.build();

                PcProfile.SetSignatureResponse response = userApi.setSignature(request);

                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                // Unlike avatar and nickname, the signature changes locally only when the server
                // state is 1. Being a buyer gives no exception here.
                if (user != null && response.getStateValue() == 1) {
                    user.signature = signature;
                    insertUerToDb(user);
                }
                // 发射完成事件
                if (user != null) {
                    emitter.onNext(user);
                }
                emitter.onComplete();
            }
        });
    }

    public Observable<UserEntity> setGreetMsg(final String greetMsg) {
        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                // A null greeting fails with code -2 before the request, as in the other text
                // setters.
                if (greetMsg == null) {
                    emitter.onError(new BaseError(-2, null));
                    return;
                }

                PcProfile.SetGreetingMsgRequest.Builder builder = PcProfile.SetGreetingMsgRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setGreetingMsg(greetMsg);
                PcProfile.SetGreetingMsgRequest request = builder.build();

                PcProfile.SetGreetingMsgResponse response = userApi.setGreetMsg(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                // The greeting follows the same state-1-only rule as the signature and stores the
                // argument exactly as sent.
                if (user != null && response.getStateValue() == 1) {
                    user.greeting = greetMsg;
                    insertUerToDb(user);
                }
                // 发射完成事件
                if (user != null) {
                    emitter.onNext(user);
                }
                emitter.onComplete();
            }
        });
    }

    public Observable<UserEntity> setAge(final int age) {
        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> emitter) throws Exception {
                // 检测网络问题
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                // There is no argument check because age is a primitive int. Every value,
                // including zero and negatives, is sent unchanged.
                PcProfile.SetAgeRequest.Builder builder = PcProfile.SetAgeRequest.newBuilder();

                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setAge(age);

                PcProfile.SetAgeRequest request = builder.build();

                PcProfile.SetAgeResponse response = userApi.setAge(request);

                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                // Age is applied whenever a current user exists. The response state is not
                // consulted, unlike in the other setters.
                if (user != null) {
                    user.age = age;
                    insertUerToDb(user);
                }
                // 发射完成事件
                if (user != null) {
                    emitter.onNext(user);
                }
                emitter.onComplete();
            }
        });
    }

    public Observable<UserEntity> setPhotos(final List<UserPhotoEntity> pictures, final String greetMsg) {
        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> emitter) throws Exception {
                // 检测网络问题
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                PcProfile.SetPhotosRequest.Builder builder = PcProfile.SetPhotosRequest.newBuilder();

                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // The converted list takes the place of an argument check. If toProtoList returns
                // null, the method fails with code -2 before any request is sent.
                List<PcTypes.UserPhoto> photos = UserPhotoEntity.toProtoList(pictures);
                if (photos == null) {
                    emitter.onError(new BaseError(-2, null));
                    return;
                }
                // addAllPhotos appends to the builder's repeated field, so the request keeps the
                // order of the converted list.
                builder.addAllPhotos(photos);

                PcProfile.SetPhotosRequest request = builder.build();

                PcProfile.SetPhotosResponse response = userApi.setPhotos(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                if (user != null && response.getStateValue() == 1) {
                    // The cached user receives the original entity list, not the proto list, and
                    // only when the state is 1.
                    user.updatePhotos(pictures);
                    insertUerToDb(user);
                }
                // 发射完成事件
                if (user != null) {
                    emitter.onNext(user);
                }
                emitter.onComplete();
            }
        });
    }

    public Observable<UserEntity> setVideo(final List<UserVideoEntity> videos) {
        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> emitter) throws Exception {
                // 检测网络问题
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                PcProfile.SetVideoRequest.Builder builder = PcProfile.SetVideoRequest.newBuilder();

                builder.setBaseRequest(ApiUtil.getBaseRequest());

                List<PcTypes.UserVideo> protoList = UserVideoEntity.toProtoList(videos);
                // As with photos, a null converted list fails with code -2 before the request is
                // sent.
                if (protoList == null) {
                    emitter.onError(new BaseError(-2, null));
                    return;
                }

                builder.addAllVideos(protoList);

                PcProfile.SetVideoRequest request = builder.build();

                PcProfile.SetVideoResponse response = userApi.setVideo(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                if (user != null && response.getStateValue() == 1) {
                    user.updateVideos(videos);
                    insertUerToDb(user);
                }
                // 发射完成事件
                if (user != null) {
                    emitter.onNext(user);
                }
                emitter.onComplete();
            }
        });
    }

    /**
     * Saves one user through the database service. It returns silently without a user or without
     * the service, in which case the in-memory change made by the caller stays unsaved.
     */
    private static void insertUerToDb(UserEntity user) {
        if (user == null) {
            return;
        }
        IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (service == null) {
            return;
        }
        IPcDatabase db = service.getDatabase(YinboConfig.USER_DB_NAME);
        // The single user is wrapped in a list because insert takes a batch.
        List items = new ArrayList<>(1);
        items.add(user);
        // Replace-on-conflict makes repeated saves of the same user overwrite the stored row
        // instead of failing.
        db.insert(items, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
    }
}
