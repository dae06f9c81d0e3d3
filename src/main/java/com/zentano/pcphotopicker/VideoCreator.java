/*
 * A fluent builder for the video picker that follows the same pattern as the album builder. It
 * writes its settings into its own AlbumOptions, and start publishes them to the shared
 * AlbumOptions instance before launching VideoPickActivity. By default one video can be chosen.
 */
package com.zentano.pcphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcphotopicker.videoselector.VideoPickActivity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;

import java.util.List;

/**视频选择**/

public class VideoCreator extends BaseCreator  {
    private AlbumOptions mAlbumOptions;

    VideoCreator(PhotoPicker photoPicker) {
        super(photoPicker);
        mAlbumOptions = AlbumOptions.getCleanInstance();
        //视频添加 默认单选
        mAlbumOptions.maxSelectable = 1;
        mAlbumOptions.mulitySelect = false;
    }

    public VideoCreator maxSelectable(int maxSelectable) {
        if (mAlbumOptions != null) {
            // The limit also sets multi select: 3 turns it on and 1 turns it off. A later
            // mulitySelect call overrides this.
            mAlbumOptions.mulitySelect = maxSelectable > 1;
            mAlbumOptions.maxSelectable = maxSelectable;
        }
        return this;
    }

    public VideoCreator setSelectList(List<UserVideoEntity> videoList) {
        if (mAlbumOptions != null) {
            mAlbumOptions.videoList = videoList;
        }
        return this;
    }

    public VideoCreator mulitySelect (boolean mulitySelect ){
        if (mAlbumOptions != null) {
            mAlbumOptions.mulitySelect = mulitySelect;
        }
        return this;
    }

    @Override
    public void start(int requestCode) {
        Activity activity = mPhotoPicker.getActivity();
        if(activity == null) return;
        Intent intent = VideoPickActivity.newIntent(activity);
        // Must be set before the picker starts, because VideoPickActivity reads its settings from
        // the shared instance.
        AlbumOptions.getInstance().setOption(mAlbumOptions);
        Fragment fragment = mPhotoPicker.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        // Applied on the activity even when the fragment launches the screen.
        activity.overridePendingTransition(R.anim.sliding_in_up, R.anim.stay);

    }


}
