/*
 * Drives the photo picker screen. Before every album query, photo query, camera launch or preview,
 * it checks runtime permissions through PermissionsUtil; on refusal it shows a permission dialog
 * whose buttons both finish the activity. Album loading chains into loading all photos, and
 * results reach the view through callbacks. Capture works in two steps that share the currentTime
 * field: takePhoto stamps it and hands the view a uri for that file, and onResult later rebuilds
 * the same path from it to report or delete the file, so currentTime must not change between the
 * two.
 */
package com.zentano.pcphotopicker.photoselector;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.common.C;
import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcphotopicker.entity.ResultHolder;
import com.zentano.pcphotopicker.helper.MediaStoreHelper;
import com.zentano.pcphotopicker.helper.SettingSp;
import com.zentano.pcphotopicker.listener.LoaderResultCallback;
import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.dialog.PermissionDialog;
import com.zentano.pcuikit.widget.dialog.PermissionEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectorPresenter extends PhotoSelectorContract.PhotoSelectorPresenter {

    /**
     * Mirrors the persisted first-capture flag. checkFirstTakePhoto loads it, and takePhoto clears
     * it both here and in SettingSp the first time a capture passes its permission check.
     */
    private boolean firstTakePhoto = true;
    /**
     * Millisecond timestamp that names the capture file. It stays 0 until takePhoto runs, so a
     * result handled before then resolves to 0.jpg under the camera path.
     */
    private long currentTime = 0L;
    private String[] mBasePermissions;

    public PhotoSelectorPresenter() {
        // The permission set is fixed when the presenter is built: storage read and write always,
        // plus CAMERA only if AlbumOptions enables capture at that moment. Every check in this
        // class uses this one set, so album and photo queries also ask for the camera when capture
        // is on.
        if (AlbumOptions.getInstance().capture) {
            mBasePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA"};
        } else {
            mBasePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        }
    }

    @Override
    public void checkFirstTakePhoto(final AppCompatActivity activity) {
        // On first use nothing more happens here and no preview is requested; otherwise the
        // preview starts as soon as permissions pass.
        firstTakePhoto = SettingSp.isFirstTakePhoto(activity);
        if (!firstTakePhoto) {
            checkPermissionAndPreview(activity);
        }
    }

    @Override
    public void onResult(AppCompatActivity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // Any code other than RESULT_OK, including a cancel, takes the failure path.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            handleResultSuccess(activity, requestCode, data);
        } else {
            handleResultFailed(activity, requestCode);
        }
    }

    /**
     * Deletes the capture file named by currentTime only for request code 112. A
     * cancelled capture therefore leaves no empty file behind.
     */
    private void handleResultFailed(AppCompatActivity activity, int requestCode) {
        // The path is rebuilt from currentTime, so it names the file takePhoto handed out;
        // building it also creates the parent folder if that is missing.
        File file = prepareSrcImgFile();
        if (requestCode == PhotoPickerActivity.REQUEST_CAPTURE && file != null && file.exists()) {
            file.delete();
        }
        switch (requestCode) {
            case PhotoPickerActivity.REQUEST_CONFIRM:
                ResultHolder.getInstance().clear();
                break;
            case PhotoPickerActivity.REQUEST_CAPTURE: // take photo
                // After a cancelled capture, the preview is restarted behind a fresh permission
                // check and any pending selection is dropped.
                checkPermissionAndPreview(activity);
                ResultHolder.getInstance().clear();
                break;
            default:
                break;
        }
    }

    private void handleResultSuccess(AppCompatActivity activity, int requestCode, @Nullable Intent data) {
        switch (requestCode) {
            case PhotoPickerActivity.REQUEST_CAPTURE: // take photo
                // The preview is requested before the uri is built. The uri still points at the
                // currentTime file, and the view receives it through onCaptureSuccess.
                checkPermissionAndPreview(activity);
                Uri uri = uriFromFile(activity, prepareSrcImgFile());
                ResultHolder.getInstance().clear();
                if (view != null) {
                    view.onCaptureSuccess(uri);
                }
                break;
            case PhotoPickerActivity.REQUEST_CONFIRM:
                // A RESULT_OK with no intent returns early and leaves ResultHolder untouched.
                if (data == null) {
                    return;
                }
                ResultHolder.getInstance().clear();
                if (view != null) {
                    view.setResultData(data.getData());
                }
                break;
            // Unlike the confirm branch, a crop result passes the returned uri on without clearing
            // ResultHolder.
            case PhotoPickerActivity.REQUEST_CROP_PICTURE:
                if (data == null) {
                    return;
                }
                if (view != null) {
                    view.setResultData(data.getData());
                }
                break;
            case PhotoPickerActivity.REQUEST_MULITY_PHOTO:
                // Multi-photo results only ask the view to confirm its current selection; the
                // intent is not read.
                if (view != null) {
                    view.ensureSelected();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // Forwards the system callback to the same PermissionsUtil singleton that every
        // checkPermissions call in this class uses.
        PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void getPhoto(final AppCompatActivity activity, final long bucketId) {
        PermissionsUtil.getInstance().checkPermissions(activity, mBasePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                onPassPermissions(activity, bucketId);
            }

            @Override
            public void forbidPermissions(List<String> permissionFail) {
                showPermissionDialog(activity, permissionFail);
            }
        });
    }

    /**
     * Builds a two-row dialog: one row for storage (read or write) and one for the camera. Each
     * row gets state 0 if any of its permissions is in permissionFail, and 1 otherwise. The camera
     * row is always added; when capture is off, CAMERA is never requested, so that row gets state
     * 1.
     */
    private void showPermissionDialog(final AppCompatActivity activity, List<String> permissionFail) {
        List<PermissionEntity> permissionEntities = new ArrayList<>();

        PermissionEntity permissionEntity1 = new PermissionEntity();
        permissionEntity1.text = "存储权限";
        if (permissionFail.contains("android.permission.WRITE_EXTERNAL_STORAGE")
            || permissionFail.contains("android.permission.READ_EXTERNAL_STORAGE")) {
            permissionEntity1.state = 0;
        } else {
            permissionEntity1.state = 1;
        }
        permissionEntities.add(permissionEntity1);

        PermissionEntity permissionEntity2 = new PermissionEntity();
        permissionEntity2.text = "相机权限";
        if (permissionFail.contains("android.permission.CAMERA")) {
            permissionEntity2.state = 0;
        } else {
            permissionEntity2.state = 1;
        }
        permissionEntities.add(permissionEntity2);

        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.setContent(activity.getString(R.string.tips_no_permission_photo))
            .setPermissionList(permissionEntities)
            .setPositiveButtonClickListener(new PermissionDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the app's permission settings, then closes the picker; the isFinishing
                    // check avoids finishing the activity twice.
                    PermissionsUtil.getInstance().viewPermissionSetting(activity);
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }).setNegativeButtonClickListener(new PermissionDialog.OnNegativeButtonClickListener() {
            @Override
            public void onClick(View view) {
                // Declining shows a toast and closes the picker, so the screen does not stay open
                // without its permissions.
                ToastUtils.toastNormal(R.string.tips_no_permission);
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }).show(activity.getSupportFragmentManager(), "permission_dialog");
    }

    private void onPassPermissions(AppCompatActivity activity, long bucketId) {
        Bundle args = null;
        // Only a positive bucket id adds a filter. A value of 0 or below passes null args, which
        // is what getAlbum relies on when it passes 0.
        if (bucketId > 0) {
            args = new Bundle();
            args.putLong(MediaStoreHelper.KEY_BUCKET_ID, bucketId);
        }
        MediaStoreHelper.getInstance().getPhoto(activity, args, new LoaderResultCallback<Cursor>() {
            @Override
            public void onResultCallback(Cursor data) {
                // A null cursor is dropped and the view is not told.
                if (data == null) {
                    return;
                }
                if (view != null) {
                    (view).onGetPhotoSuccess(data);
                }
            }
        });
    }

    @Override
    public void getAlbum(final AppCompatActivity activity) {
        PermissionsUtil.getInstance().checkPermissions(activity, mBasePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                MediaStoreHelper.getInstance().getPhotoAlbum(activity, null, new LoaderResultCallback<List<Album>>() {
                    @Override
                    public void onResultCallback(List<Album> data) {
                        if (data == null) {
                            return;
                        }
                        if (view != null) {
                            (view).onGetAlbumSuccess(data);
                        }
                        // Photos load only after the albums arrive, using bucket 0 so no bucket
                        // filter is passed. A null album list ends the chain, and then no photos
                        // load.
                        getPhoto(activity, 0);
                    }
                });
            }

            @Override
            public void forbidPermissions(List<String> permissionFail) {
                showPermissionDialog(activity, permissionFail);
            }
        });
    }

    @Override
    public void takePhoto(final AppCompatActivity activity) {
        PermissionsUtil.getInstance().checkPermissions(activity, mBasePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                // Stamped before the file is built so each capture gets a new name; for example,
                // 12345 gives 12345.jpg. The result handlers read this same value back.
                currentTime = System.currentTimeMillis();
                if (firstTakePhoto) {
                    firstTakePhoto = false;
                    SettingSp.setFirstTakePhoto(activity, false);
                }
                File file = prepareSrcImgFile();
                Uri uri = uriFromFile(activity, file);
                if (PhotoSelectorPresenter.this.view != null) {
                    (PhotoSelectorPresenter.this.view).onTakePhoto(uri, PhotoPickerActivity.REQUEST_CAPTURE);
                }
            }

            @Override
            public void forbidPermissions(List<String> permissionFail) {
                showPermissionDialog(activity, permissionFail);
            }
        });
    }

    private void checkPermissionAndPreview(final AppCompatActivity activity) {
        PermissionsUtil.getInstance().checkPermissions(activity, mBasePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                Logger.d("jdoe PhotoPicker checkPermissionAndPreview passPermissions");
                if (view != null) {
                    view.onPreview();
                }
            }

            @Override
            public void forbidPermissions(List<String> permissionFail) {
                showPermissionDialog(activity, permissionFail);
            }
        });
    }

    private File prepareSrcImgFile() {
        // Only builds the path and makes sure the parent folder exists; the file itself is not
        // created here.
        File imgFile = new File(C.getCameraPath(), currentTime + ".jpg");
        File parent = imgFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        return imgFile;
    }

    public Uri uriFromFile(Context context, File file) {
        // Android N and above require a FileProvider content uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus .fileprovider and must match a FileProvider
            // declared for the app. Below Android N, a plain file uri is returned instead.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
