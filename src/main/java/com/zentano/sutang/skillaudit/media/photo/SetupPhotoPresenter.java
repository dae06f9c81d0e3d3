/*
 * Uploads the photos that have no URL yet, writes the returned URLs back into their entities, then
 * saves the whole list and reports its URLs to the view. uploadPhotos records the list and its
 * size and sends only the local paths. onAllUploadSuccess fills the gaps and saves, and
 * onUploadFailed only closes the dialog.
 */
package com.zentano.sutang.skillaudit.media.photo;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.media.BaseSetupMediaPresenter;

import java.util.ArrayList;
import java.util.List;

public class SetupPhotoPresenter extends BaseSetupMediaPresenter<SetupPhotoContract.ISetupPhotoView>
        implements SetupPhotoContract.ISetupPhotoPresenter {

    private List<UserPhotoEntity> mPhotoUrls = new ArrayList<>();
    private int mCount;

    @Override
    protected void onAllUploadSuccess(@NonNull List<String> results) {
        // Results are matched by order, each going to the first entity still lacking a URL. With
        // [A set, B empty, C empty] and results [r0, r1], B gets r0 and C gets r1, so results must
        // return in the order the paths were sent.
        for (int k = 0; k < results.size(); k++) {
            for (int i = 0; i < mPhotoUrls.size(); i++) {
                UserPhotoEntity userPhotoEntity = mPhotoUrls.get(i);
                if (TextUtils.isEmpty(userPhotoEntity.photoUrl)) {
                    userPhotoEntity.photoUrl = results.get(k);
                    break;
                }
            }
        }

        if (mPhotoUrls.size() == mCount) {
            savePhotos();
            if (null != view) {
                view.dismissDialog();
            }
        }
    }

    @Override
    protected void onUploadFailed(@NonNull List<String> results) {
        if (null != view) {
            view.dismissDialog();
        }
    }

    @Override
    public void uploadPhotos(List<UserPhotoEntity> photos) {
        if (null != view) {
            view.showDialog();
        }

        if (null == mPhotoUrls) {
            mPhotoUrls = new ArrayList<>();
        }
        mPhotoUrls.clear();

        // photos must be non-null; entities that already carry a URL are kept but not uploaded
        // again.
        mCount = photos.size();
        List<String> needUploadPaths = new ArrayList<>();
        for (UserPhotoEntity entity : photos) {
            mPhotoUrls.add(entity);
            if (TextUtils.isEmpty(entity.photoUrl)) {
                needUploadPaths.add(entity.localPath);
            }
        }

        // When every photo already has a URL, nothing is uploaded and the list is saved at once.
        if (needUploadPaths.size() == 0) {
            savePhotos();
        } else {
            uploadFile(needUploadPaths);
        }
    }

    @Override
    public void savePhotos() {
        SkillAuditDataHelper.setPhotoList(mPhotoUrls);
        if (null != view) {
            List<String> results = new ArrayList<>();
            if (null != mPhotoUrls && mPhotoUrls.size() > 0) {
                for (UserPhotoEntity photoEntity : mPhotoUrls) {
                    results.add(photoEntity.photoUrl);
                }
            }
            view.onSaveToLocalSuccess(results);
        }
    }
}
