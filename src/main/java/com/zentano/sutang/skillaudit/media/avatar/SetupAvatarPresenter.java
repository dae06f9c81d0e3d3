/*
 * Uploads one avatar file and, on success, saves the first returned URL and reports it to the
 * view. uploadAvatar hands the path to the inherited uploadFile. onAllUploadSuccess keeps the
 * first result in mAvatarUrl, and saveAvatar then writes it to SkillAuditDataHelper and calls
 * onSaveToLocalSuccess.
 */
package com.zentano.sutang.skillaudit.media.avatar;

import android.support.annotation.NonNull;

import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.media.BaseSetupMediaPresenter;

import java.util.ArrayList;
import java.util.List;

public class SetupAvatarPresenter extends BaseSetupMediaPresenter<SetupAvatarContract.ISetupAvatarView>
        implements SetupAvatarContract.ISetupAvatarPresenter {

    private String mAvatarUrl;

    @Override
    public void uploadAvatar(String avatarPath) {
        uploadFile(avatarPath);
    }

    @Override
    public void saveAvatar() {
        SkillAuditDataHelper.setAvatar(mAvatarUrl);
        if (null != view) {
            List<String> results = new ArrayList<>(1);
            results.add(mAvatarUrl);
            view.onSaveToLocalSuccess(results);
        }
    }

    @Override
    protected void onAllUploadSuccess(@NonNull List<String> results) {
        // An empty result list reports failure and skips saving; otherwise only the first URL is
        // kept, even if more arrive.
        if (results.size() == 0) {
            if (null != view) {
                view.onUploadCallback(false);
            }
            return;
        } else {
            mAvatarUrl = results.get(0);
            if (null != view) {
                view.onUploadCallback(true);
            }
        }

        saveAvatar();
    }
}
