/*
 * Shows one image full screen and, when asked, lets the user confirm or cancel it, returning the
 * chosen Uri to the caller. newIntent or startActivity pass the Uri and the needOperation flag.
 * initData shows the cancel/confirm bar, takes the image source from ResultHolder or the intent,
 * and loads it once the storage permissions pass. Confirming goes through chooseUri, which rejects
 * oversized pictures with a dialog and otherwise finishes with RESULT_OK and the Uri as data.
 * Denied permissions lead to a dialog that sends the user to system settings and then closes the
 * screen.
 */
package com.zentano.pcphotopicker.photopreview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.TextView;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.common.C;
import com.zentano.pcphotopicker.entity.ResultHolder;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.bigimage.loader.ImageLoader;
import com.zentano.pcuikit.widget.bigimage.view.BigImageView;
import com.zentano.pcuikit.widget.dialog.BaseDialogFragment;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuikit.widget.dialog.LoadingDialog;

import java.io.File;
import java.util.List;

/**
 * description : 自定义全屏
 */
public class ImagePreviewActivity extends BaseUiActivity {
    private final static String TAG = "ImagePreviewActivity";
    private static final String KEY_IMAGE = "key_image";
    private static final String KEY_SIZE = "key_size";
    private static final String KEY_NEED_OPERATION = "key_need_operation";
    /**
     * The request code that onRequestPermissionsResult matches; only results carrying this code
     * update isGranted.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] basePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };//requester needed permission

    /**
     * Starts false and is set only in onRequestPermissionsResult, so an empty grant array leaves
     * it false and still brings up the missing-permission dialog.
     */
    private boolean isGranted = false;//has permission

    private BigImageView vImageView;
    private View vOperateLayout;
    private TextView vCancel;
    private TextView vOk;

    //输入
    private Uri uri = null;

    /**
     * When non-null, the confirm button saves this bitmap as a new PNG and returns that file's
     * Uri; when null, confirming returns uri unchanged.
     */
    private Bitmap bitmap = null;

    private boolean needOperation = false;//是否需要显示 取消/确定 控制按钮

    /**
     * A null size is not put into the extras. The Uri is stored as a Parcelable under KEY_IMAGE,
     * and initData reads it only when ResultHolder has no Uri.
     */
    public static Intent newIntent(Context context, Uri uri, int[] size, boolean needOperation) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(KEY_IMAGE, uri);
        if (size != null) {
            intent.putExtra(KEY_SIZE, size);
        }
        intent.putExtra(KEY_NEED_OPERATION, needOperation);
        return intent;
    }

    /**
     * The view becomes the shared element named image for the scene transition. A negative
     * requestCode starts the screen without a result; any other value starts it for result, e.g.
     * requestCode 3 delivers RESULT_OK with the image Uri to the caller's onActivityResult.
     */
    public static void startActivity(Activity activity, View view, Uri uri, int[] size, boolean needOperation, int requestCode) {
        Intent intent = newIntent(activity, uri, size, needOperation);
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "image");
        if (requestCode < 0) {
            activity.startActivity(intent, options.toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode, options.toBundle());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // Hides the inherited header so the image fills the screen.
        headerLayout.setVisibility(View.GONE);
        vImageView = findViewById(R.id.vImageView);
        vOperateLayout = findViewById(R.id.vOperateLayout);
        vCancel = findViewById(R.id.vCancel);
        vOk = findViewById(R.id.vOk);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                setResult(RESULT_CANCELED);
                exitActivity(true);
            }
        });

        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The bitmap is saved on the shared thread service, which keeps the PNG encoding
                // and disk write off the main thread; a loading dialog stays up until onFinish.
                if (bitmap != null) {
                    final LoadingDialog dialog = LoadingDialog.show(getSupportFragmentManager(), "refresh_loading", 0);
                    //1、保存裁剪后文件
                    CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD).execute(new ThreadTask<Uri>() {
                        @Override
                        public ThreadResult<Uri> onExecute() {
                            try {
                                // The photo directory is created before writing, and the file
                                // takes the preset name held by ResultHolder.
                                File photoFilePath = new File(C.getPhotoPath());
                                FileUtils.forceMkdir(photoFilePath);
                                final File imgFile = new File(photoFilePath, ResultHolder.getInstance().getPresetImageFileName());
                                BitmapUtils.saveBitmapIntoFile(bitmap, imgFile, Bitmap.CompressFormat.PNG);
                                Uri resultUri = Uri.fromFile(imgFile);
                                return new ThreadResult<>(0, null, resultUri);
                            } catch (Exception e) {
                                Logger.e("click Ok exception " + e.toString());
                            }
                            return null;
                        }

                        @Override
                        public void onFinish(ThreadResult<Uri> result) {
                            // The loading dialog is dismissed in every case, and chooseUri runs
                            // only when a saved Uri came back.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (result != null && result.getResult() != null) {
                                chooseUri(result.getResult());
                            }
                        }

                        @Override
                        public void beforeExecute() {

                        }
                    });
                } else {
                    // Without a bitmap, confirming returns the original image Uri, and a null uri
                    // makes the click do nothing.
                    if (uri != null) {
                        chooseUri(uri);
                    }
                }

            }
        });
    }

    /**
     * isPictureLarge returns a negative value for a picture that is too large. That case shows an
     * error dialog whose button closes the screen without setting a result. Zero or more finishes
     * with RESULT_OK and the Uri as the Intent data.
     */
    private void chooseUri(Uri uri) {
        int largeLength = BitmapUtils.isPictureLarge(getApplicationContext(), uri);
        if (largeLength < 0) {
            new CommonDialog().setContent(getString(R.string.picture_too_large_tips)).setContentSize(14)
                    .setOk(getString(R.string.got_it)).setState(CommonDialog.DialogState.ERROR)
                    .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                        @Override
                        public void onClick(View view) {
                            exitActivity();
                        }
                    })
                    .show(getSupportFragmentManager(), "picture_too_large");
        } else {
            Intent intent = new Intent();
            intent.setData(uri);
            setResult(RESULT_OK, intent);
            exitActivity();//退出当前的预览
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to false, so the cancel/confirm bar stays hidden unless the caller asked for
        // it.
        needOperation = intent.getBooleanExtra(KEY_NEED_OPERATION, false);
        if (needOperation) {
            vOperateLayout.setVisibility(View.VISIBLE);
        }

        // Display prefers the ResultHolder path over any Uri, but confirming without a bitmap
        // returns uri. A path-only entry therefore displays but confirms nothing. uri comes from
        // ResultHolder first and from the intent extra only when that is null.
        final String path = ResultHolder.getInstance().getPath();
        uri = ResultHolder.getInstance().getUri();
        if (uri == null && intent != null) {
            uri = intent.getParcelableExtra(KEY_IMAGE);
        }

        // Image loading happens only in passPermissions, once both storage permissions are
        // granted; the forbid callback is empty.
        PermissionsUtil.getInstance().checkPermissions(this, basePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {

                // With neither a path nor a Uri, nothing will load, so the dialog is dismissed at
                // once; otherwise it is handed to the image view.
                final LoadingDialog dialog = LoadingDialog.show(getSupportFragmentManager(), "image_preview", -1);
                if (path != null) {
                    vImageView.setDialog(dialog);
                    vImageView.showImage(Uri.fromFile(new File(path)));
                } else if (uri != null) {
                    vImageView.setDialog(dialog);
                    vImageView.showImage(uri);
                } else if (dialog != null) {
                    dialog.dismiss();
                }

                vImageView.setImageLoaderCallback(new ImageLoader.Callback() {
                    @Override
                    public void onCacheHit(int imageType, File image) {

                    }

                    @Override
                    public void onCacheMiss(int imageType, File image) {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onSuccess(File image) {

                    }

                    @Override
                    public void onFail(Exception error) {
                        // A load failure closes the preview with RESULT_OK but no data Intent, so
                        // the caller gets no Uri. Exceptions from dismissing or finishing are only
                        // logged.
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                                setResult(RESULT_OK);
                                exitActivity();//如果原图直接加载失败,则直接退出预览
                            } catch (Exception exception) {
                                Logger.e("ImagePreviewActivity imageLoad exception = " + exception.toString());
                            }
                        }
                    }
                });
                // Tapping the image closes the preview with the fade animation and sets no result.
                vImageView.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        exitActivity(true);
                    }
                });

            }

            @Override
            public void forbidPermissions(List<String> permissionList) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                if (grantResults.length > 0) {
                    boolean isAll = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            isAll = false;
                            break;
                        }
                    }
                    isGranted = isAll;
                }
                // Any outcome short of full grant shows the settings dialog, which ends by closing
                // the activity.
                if (!isGranted) {//展示缺少权限的界面
                    showLackPermissionTipDialog();
                }
                break;
        }

    }

    /**
     * 弹出没有提供必须的权限弹窗
     */
    private void showLackPermissionTipDialog() {

        // The dialog is not cancelable, so back presses and outside taps cannot skip it; any
        // dismissal closes the activity through the dismiss listener.
        CommonDialog commonDialog = new CommonDialog();
        commonDialog.setCancelable(false);
        commonDialog.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                exitActivity();
            }
        });

        commonDialog.setContent(getString(R.string.wr_lack_permission)).setContentSize(14)
                .setCancel(getString(R.string.cancel)).setOk(getString(R.string.action_do_setting)).setState(CommonDialog.DialogState.WARMING)
                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Tries the app's own details page first. On
                                                        // ActivityNotFoundException it retries with a
                                                        // package: Uri, the default category and new-task
                                                        // flags, then falls back to the general settings
                                                        // screen. If even that fails, a toast asks the user
                                                        // to open settings by hand, and the activity closes
                                                        // afterwards in every case.
                                                        Intent intent = new Intent();
                                                        try {
                                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                                            startActivity(intent);
                                                        } catch (ActivityNotFoundException localActivityNotFoundException) {
                                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                            try {
                                                                startActivity(intent);
                                                            } catch (Exception e) {

                                                                intent.setAction(Settings.ACTION_SETTINGS);
                                                                try {
                                                                    startActivity(intent);
                                                                } catch (Exception ex) {
                                                                    ToastUtils.toastError(R.string.tips_hand_operation_setting);
                                                                }
                                                            }
                                                        } catch (Exception localActivityNotFoundException) {
                                                            // Other exceptions from the first attempt skip the
                                                            // details retry and go straight to the general
                                                            // settings screen.
                                                            intent.setAction(Settings.ACTION_SETTINGS);
                                                            try {
                                                                startActivity(intent);
                                                            } catch (Exception ex) {
                                                                ToastUtils.toastError(R.string.tips_hand_operation_setting);
                                                            }

                                                        }
                                                        exitActivity();
                                                    }
                                                }
        ).setNegativeButtonClickListener(new CommonDialog.OnNegativeButtonClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 exitActivity();
                                             }
                                         }
        ).show(getSupportFragmentManager(), "lack_permission");

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        // Releases the permission helper and cancels any image load still in progress before
        // dropping the view reference.
        super.onDestroy();
        PermissionsUtil.getInstance().clear();
        if (vImageView != null) {
            vImageView.cancel();
            vImageView = null;
        }
    }

    /**
     * needAnim swaps the closing animation for the system fade-in and fade-out;
     * overridePendingTransition is called after exitActivity.
     */
    private void exitActivity(boolean needAnim) {
        if (needAnim) {
            exitActivity();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            exitActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes with the fade animation and sets no result, so the caller sees
        // RESULT_CANCELED unless a result was set earlier.
        exitActivity(true);
    }
}
