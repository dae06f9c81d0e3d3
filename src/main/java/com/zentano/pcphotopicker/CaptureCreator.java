/*
 * Starts a direct camera capture through HomeActivity, using the same activity or fragment routing
 * as the other builders.
 */
package com.zentano.pcphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zentano.pcphotopicker.option.CaptureOptions;

//拍照

public final class CaptureCreator extends BaseCreator {
    private CaptureOptions mCaptureOptions;

    CaptureCreator(PhotoPicker photoPicker) {
        super(photoPicker);
        mCaptureOptions = CaptureOptions.getCleanInstance();
    }

    @Override
    public void start(int requestCode) {
        // Returns silently when the weakly held activity is gone.
        Activity activity = mPhotoPicker.getActivity();
        if (activity == null) {
            return;
        }
        // Passing true makes HomeActivity open the camera at once, after the permission check.
        Intent intent = HomeActivity.newIntent(activity, true);
        Fragment fragment = mPhotoPicker.getFragment();
        // A live fragment receives the result; otherwise the activity does.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
