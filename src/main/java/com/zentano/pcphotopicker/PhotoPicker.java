/*
 * Entry point for the media picker. from stores the caller's activity and optional fragment as
 * weak references. takePicture, selectPhoto and selectVideo then record pickerType and return a
 * builder whose start launches the screen. The static obtain methods decode the Intent returned to
 * onActivityResult, and the caller must use the one that matches the picker type it started.
 */
package com.zentano.pcphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.zentano.pcphotopicker.common.C;
import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcphotopicker.option.PickerType;
import com.zentano.pcphotopicker.photoselector.PhotoPickerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoPicker {
    /**
     * Weak references let a launched picker avoid keeping a closed screen in memory; the getters
     * may return null.
     */
    private final WeakReference<Activity> mContext;
    private final WeakReference<Fragment> mFragment;
    public PickerType pickerType;

    private PhotoPicker(Activity activity) {
        this(activity, null);
    }

    private PhotoPicker(Fragment fragment) {
        this(fragment.getActivity(), fragment);
    }

    private PhotoPicker(Activity activity, Fragment fragment) {
        mContext = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);
        // 刷新 包名
        C.setPackageName(activity.getPackageName());
    }

    public static PhotoPicker from(Activity activity) {
        return new PhotoPicker(activity);
    }

    public static PhotoPicker from(Fragment fragment) {
        return new PhotoPicker(fragment);
    }

    /**
     * Each selector overwrites pickerType on this instance before returning its builder.
     */
    public CaptureCreator takePicture() {
        pickerType = PickerType.capture;
        return new CaptureCreator(this);
    }

    public AlbumCreator selectPhoto() {
        pickerType = PickerType.album;
        return new AlbumCreator(this);
    }

    public VideoCreator selectVideo() {
        pickerType = PickerType.video;
        return new VideoCreator(this);
    }

    @Nullable
    Activity getActivity() {
        return mContext.get();
    }

    @Nullable
    Fragment getFragment() {
        return mFragment != null ? mFragment.get() : null;
    }

    /**
     * !!!一定要注意Picker类型对应
     * 返回选中图片的Uri列表
     */
    public static List<Uri> obtainResult(Intent data) {
        // A null intent or a missing selection list gives null, not an empty list.
        if (data == null) {
            return null;
        }
        // The grid path stores ImageEntity and the camera, crop and preview paths store Uri.
        List<Parcelable> list = data.getParcelableArrayListExtra(PhotoPickerActivity.EXTRA_RESULT_SELECTION);
        if (list == null) {
            return null;
        }
        List<Uri> uris = new ArrayList<>();
        for (Parcelable item : list) {
            // ImageEntity items become their Uri and Uri items pass through; a list holding an
            // ImageEntity for a.jpg and a Uri for b.jpg gives two Uris.
            uris.add(item instanceof ImageEntity ? ((ImageEntity) item).getUri() : (Uri) item);
        }
        return uris;
    }

    /**
     * 返回选中的图片列表
     */
    public static List<ImageEntity> obtainPhotoResult(Intent data) {
        if (data == null) {
            return null;
        }
        List<Parcelable> list = data.getParcelableArrayListExtra(PhotoPickerActivity.EXTRA_RESULT_SELECTION);
        if (list == null) {
            return null;
        }
        List<ImageEntity> images = new ArrayList<>();
        for (Parcelable item : list) {
            // A bare Uri is wrapped in a new ImageEntity whose path comes from Uri.getPath, so
            // every item comes back as an ImageEntity.
            if (item instanceof Uri) {
                ImageEntity image = new ImageEntity();
                image.setUri((Uri) item);
                image.setPath(((Uri) item).getPath());
                item = image;
            }
            images.add((ImageEntity) item);
        }
        return images;
    }

    /**
     * 返回选中的视频
     */
    public static VideoEntity obtainVideoResult(Intent data) {
        if (data == null) {
            return null;
        }
        // The picker returns a list under this key, with one video in single select.
        List<VideoEntity> list = data.getParcelableArrayListExtra("video_play_target");
        // Only the first video is returned; an empty or missing list gives null.
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
