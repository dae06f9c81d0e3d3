/*
 * Loads albums and videos from the media store for the video picker view, and checks the required
 * permissions again before each query. getAlbum delivers the album list and then queries all
 * videos with album id 0; getVideo queries a single album. Results reach the view only while it is
 * attached. If permissions are denied, a dialog is shown, and either of its buttons finishes the
 * activity.
 */
package com.zentano.pcphotopicker.videoselector;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcphotopicker.helper.MediaStoreHelper;
import com.zentano.pcphotopicker.listener.LoaderResultCallback;
import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.dialog.PermissionDialog;
import com.zentano.pcuikit.widget.dialog.PermissionEntity;

import java.util.ArrayList;
import java.util.List;

public class VideoPickPresenter extends BasePresenter<IVideoContract.IView> implements IVideoContract.IPresenter {
    /**
     * The permission set is fixed at construction from AlbumOptions.capture. A later change to
     * that option does not affect a presenter that already exists.
     */
    private String[] mBasePermissions;

    public VideoPickPresenter() {
        // Camera permission is requested only when capture is enabled; storage read and write
        // permissions are always required.
        if (AlbumOptions.getInstance().capture) {
            mBasePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};
        } else {
            mBasePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    @Override
    public void getAlbum(final AppCompatActivity activity) {
        PermissionsUtil.getInstance().checkPermissions(activity, mBasePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                MediaStoreHelper.getInstance().getVideoAlbum(activity, null, new LoaderResultCallback<List<Album>>() {
                    @Override
                    public void onResultCallback(List<Album> result) {
                        // A null album result stops here, so neither the album list nor the first
                        // video query is delivered.
                        if (result == null) {
                            return;
                        }
                        if (view != null) {
                            view.getAlbumSuccess(result);
                        }
                        // After the albums load, the grid is filled with the combined album, id 0,
                        // which has no bucket filter.
                        getVideo(activity, 0);
                    }
                });
            }

            @Override
            public void forbidPermissions(List<String> permissions) {
                showPermissionDialog(activity, permissions);
            }
        });
    }

    /**
     * Builds two entries, storage then camera. Each has state 0 when the denied list names its
     * permission and 1 otherwise; storage counts as denied if either the read or the write
     * permission is in the list. The camera entry is added even when capture is off.
     */
    private void showPermissionDialog(final AppCompatActivity activity, List<String> permissions) {
        List<PermissionEntity> list = new ArrayList<>();
        PermissionEntity storagePermission = new PermissionEntity();
        storagePermission.text = "存储权限";
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            storagePermission.state = 0;
        } else {
            storagePermission.state = 1;
        }
        list.add(storagePermission);

        PermissionEntity cameraPermission = new PermissionEntity();
        cameraPermission.text = "相机权限";
        if (permissions.contains(Manifest.permission.CAMERA)) {
            cameraPermission.state = 0;
        } else {
            cameraPermission.state = 1;
        }
        list.add(cameraPermission);

        new PermissionDialog()
                .setContent(activity.getString(R.string.tips_no_permission_photo))
                .setPermissionList(list)
                .setPositiveButtonClickListener(new PermissionDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the app's permission settings and then closes the picker; the
                        // isFinishing check avoids finishing twice.
                        PermissionsUtil.getInstance().viewPermissionSetting(activity);
                        if (!activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                })
                .setNegativeButtonClickListener(new PermissionDialog.OnNegativeButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.toastNormal(R.string.tips_no_permission);
                        if (!activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                })
                .show(activity.getSupportFragmentManager(), "permission_dialog");
    }

    @Override
    public void getVideo(final AppCompatActivity activity, final long albumId) {
        // Permissions are checked again on each album switch, so a permission revoked while the
        // picker is open leads to the dialog instead of a query.
        PermissionsUtil.getInstance().checkPermissions(activity, mBasePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                onPassPermissions(activity, albumId);
            }

            @Override
            public void forbidPermissions(List<String> permissions) {
                showPermissionDialog(activity, permissions);
            }
        });
    }

    private void onPassPermissions(AppCompatActivity activity, long albumId) {
        Bundle bundle = null;
        // A non-zero album id becomes a KEY_BUCKET_ID argument. For example, id 42 limits the
        // query to bucket 42, while id 0 passes a null bundle and returns every video.
        if (albumId != 0) {
            bundle = new Bundle();
            bundle.putLong(MediaStoreHelper.KEY_BUCKET_ID, albumId);
        }
        MediaStoreHelper.getInstance().getVideo(activity, bundle, new LoaderResultCallback<Cursor>() {
            @Override
            public void onResultCallback(Cursor result) {
                // The view may have detached before the loader finishes, so the cursor is
                // delivered only if a view is still attached.
                if (view != null) {
                    view.getVideoSuccess(result);
                }
            }
        });
    }
}
