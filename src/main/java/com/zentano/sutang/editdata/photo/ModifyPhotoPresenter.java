/*
 * Uploads photos that have no remote URL yet, then saves the full ordered list through
 * PcUserInterfaceImp.setPhotos. uploadPhotos copies entries into mPhotoUrls and collects the local
 * paths of those with an empty photoUrl. It then either saves at once or starts UploadMedia, whose
 * listener fills URLs back in and calls modifyPhoto. A returned user is stored in PcUserManager
 * before success is reported, and errors map to errorNetwork or onServerError. UploadMedia's
 * observer registration follows onAttachView and onDetachView.
 */
package com.zentano.sutang.editdata.photo;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserInterfaceImp;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.editdata.UploadMedia;

import java.util.ArrayList;
import java.util.List;

public class ModifyPhotoPresenter extends BasePresenter<ModifyPhotoContract.IModifyPhotoView>
        implements ModifyPhotoContract.IModifyPhotoPresenter {

    /**
     * Shared between uploadPhotos and the upload callback: filled with URLs after upload and then
     * sent as is.
     */
    private List<UserPhotoEntity> mPhotoUrls = new ArrayList<>();
    private UploadMedia mUploadPhoto;
    private PcUserInterfaceImp userInterfaceImp = new PcUserInterfaceImp();
    private int mCount;

    public ModifyPhotoPresenter() {
        super.schedulerProvider = new SchedulerProvider();
        mUploadPhoto = new UploadMedia();
    }

    @Override
    public void uploadPhotos(List<UserPhotoEntity> localPaths) {
        // 设置上传图片的监听器
        mUploadPhoto.setUploadMediaListener(new UploadMedia.UploadListListener() {
            @Override
            public void onAllUploadSuccess(@NonNull List<String> urls) {
                // 上传图片成功后的逻辑, 通知后台修改图片
                for (int i = 0; i < urls.size(); i++) {
                    for (int j = 0; j < mPhotoUrls.size(); j++) {
                        UserPhotoEntity entity = mPhotoUrls.get(j);
                        if (TextUtils.isEmpty(entity.photoUrl)) {
                            entity.photoUrl = urls.get(i);
                            break;
                        }
                    }
                }
                modifyPhoto(mPhotoUrls);
            }

            @Override
            public void onUploadFailed(@NonNull List<String> failureList) {
                // 上传图片失败
                if (view != null) {
                    view.onServerError();
                }
            }
        });
        if (view != null) {
            view.showDialog();
        }
        if (mPhotoUrls == null) {
            mPhotoUrls = new ArrayList<>();
        }
        // Drops the previous call's entries, so a retry works only from the new list.
        mPhotoUrls.clear();
        mCount = localPaths.size();
        List<String> whichNeedToUpload = new ArrayList<>();
        for (UserPhotoEntity entity : localPaths) {
            mPhotoUrls.add(entity);
            // Entries with a URL are kept as is; only empty ones add their localPath for upload.
            if (TextUtils.isEmpty(entity.photoUrl)) {
                whichNeedToUpload.add(entity.localPath);
            }
        }
        // With nothing to upload, the list goes straight to the server without UploadMedia.
        if (whichNeedToUpload.size() == 0) {
            modifyPhoto(mPhotoUrls);
        } else {
            mUploadPhoto.uploadFile(whichNeedToUpload);
        }
    }

    private void modifyPhoto(@NonNull List<UserPhotoEntity> photoUrls) {
        // The list is sent both as objects and as its Gson JSON string.
        String photoUrl = new Gson().toJson(photoUrls);
        userInterfaceImp
                .setPhotos(photoUrls, photoUrl)
                .compose(RxSchedulersHelper.io2main())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity userEntity) {
                        if (view == null) {
                            return;
                        }
                        if (userEntity != null) {
                            // A null user leaves the cached user unchanged but still reports
                            // success.
                            PcUserManager.getInstance().setCurrentUser(userEntity);
                        }
                        view.onUpdateSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        // BaseError codes pick the callback; any other throwable counts as a
                        // server error.
                        if (e instanceof BaseError) {
                            // -1 means the network is unavailable
                            if (-1 == ((BaseError) e).code) {
                                view.errorNetwork();
                            } else {
                                view.onServerError();
                            }
                        } else {
                            view.onServerError();
                        }
                    }
                });
    }

    @Override
    public void onAttachView(ModifyPhotoContract.IModifyPhotoView view1) {
        super.onAttachView(view1);
        // Observer registration follows the view lifecycle: true on attach, false on detach.
        mUploadPhoto.registerObserver(true);
    }

    @Override
    public void onDetachView() {
        super.onDetachView();
        mUploadPhoto.registerObserver(false);
    }
}
