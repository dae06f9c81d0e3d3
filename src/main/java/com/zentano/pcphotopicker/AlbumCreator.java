/*
 * A fluent builder that collects album picker settings and then opens PhotoPickerActivity. Each
 * setter writes into its own AlbumOptions and returns this, so calls can be chained. start copies
 * those settings into the shared AlbumOptions instance just before launching, which is how the
 * picker screen receives them instead of through intent extras.
 */
package com.zentano.pcphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcphotopicker.photoselector.PhotoPickerActivity;
import com.zentano.pcuikit.imageloader.ILoaderStrategy;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;

import java.util.List;

/**
 * 图片选择
 */

public final class AlbumCreator extends BaseCreator {
    private AlbumOptions mAlbumOptions;

    AlbumCreator(PhotoPicker photoPicker) {
        super(photoPicker);
        // Each builder starts from a fresh options object, so settings from an earlier picker
        // session do not carry over.
        mAlbumOptions = AlbumOptions.getCleanInstance();
    }

    /**
     * 是否显示 照相Activity（图片选择 展示）
     */
    public AlbumCreator capture(boolean capture) {
        mAlbumOptions.capture = capture;
        return this;
    }

    /**
     * 图片展示行数
     */
    public AlbumCreator spanCount(int spanCount) {
        mAlbumOptions.spanCount = spanCount;
        return this;
    }

    /**
     * 裁剪
     */
    public AlbumCreator cropImage(boolean cropImage) {
        mAlbumOptions.cropImage = cropImage;
        return this;
    }

    /**
     * 点击图片时 是否需要显示 确认框
     */
    public AlbumCreator needConfirm(boolean confirm) {
        mAlbumOptions.confirm = confirm;
        return this;
    }

    public AlbumCreator imageEngine(ILoaderStrategy strategy) {
        mAlbumOptions.imageEngine = strategy;
        return this;
    }

    /**
     * 是否需要多选时，显示序号
     */
    public AlbumCreator countable(boolean countable) {
        mAlbumOptions.countable = countable;
        return this;
    }

    /**
     * 最大可选
     */
    public AlbumCreator maxSelectable(int maxSelectable) {
        mAlbumOptions.maxSelectable = maxSelectable;
        return this;
    }

    /**
     * 是否多选
     */
    public AlbumCreator mulitySelect(boolean mulitySelect) {
        mAlbumOptions.mulitySelect = mulitySelect;
        return this;
    }

    public AlbumCreator setSelectList(List<UserPhotoEntity> selectList) {
        mAlbumOptions.selectList = selectList;
        return this;
    }

    /**
     * The caller's onActivityResult receives requestCode, and PhotoPicker.obtainResult or
     * obtainPhotoResult decodes the data.
     */
    @Override public void start(int requestCode) {
        Activity activity = mPhotoPicker.getActivity();
        // The activity is held weakly by PhotoPicker; if it has been collected, nothing is
        // launched.
        if (activity == null) {
            return;
        }
        Logger.d("dev PhotoPicker start " + requestCode);
        Intent intent = PhotoPickerActivity.newIntent(activity);
        // The shared options must be set before the picker screen starts, since they are its only
        // source of these settings.
        AlbumOptions.getInstance().setOption(mAlbumOptions);
        Fragment fragment = mPhotoPicker.getFragment();
        // Launching from the fragment when there is one sends the result to that fragment's
        // onActivityResult instead of the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        // The transition is applied on the activity in both cases, because fragments have no
        // overridePendingTransition.
        activity.overridePendingTransition(R.anim.sliding_in_up, R.anim.stay);
    }
}
