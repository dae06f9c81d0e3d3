/*
 * Shows a list of images, passed in through an intent extra, as horizontal pages that snap to one
 * image at a time, but only after the storage read and write permissions pass. newIntent packs the
 * list, and initData reads it back inside the permission helper's pass callback, where it builds
 * the adapter and layout manager. A denial reported to onRequestPermissionsResult opens a dialog
 * that cannot be cancelled and that ends the activity whichever way it is closed. The OK button
 * returns RESULT_OK with no data. onDestroy releases the list, the adapter, the permission helper
 * and the image memory cache.
 */
package com.zentano.pcphotopicker.photopreview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;
import android.widget.TextView;

import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BaseDialogFragment;
import com.zentano.pcuikit.widget.dialog.CommonDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Domain: 预览图片选择
 */
public class PhotosPreviewActivity extends BaseUiActivity {
    private static final String ARG_IMAGE_LIST = "image_list";
    private RecyclerView vRecycleView;
    private TextView vCancel;
    private TextView vOk;
    private SnapHelper snapHelper;
    private List<ImageEntity> list;
    private PhotoPreviewAdapter adapter;

    /**
     * 显示权限提醒对话框
     */
    private void showLackPermissionTipDialog() {
        CommonDialog dialog = new CommonDialog();
        // Back and outside taps cannot close the dialog, so the user has to pick one of its two
        // buttons.
        dialog.setCancelable(false);
        // Any dismissal, including the one that follows either button, ends the activity, because
        // the preview cannot run without storage access.
        dialog.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                exitActivity();
            }
        });
        dialog.setContent(getString(R.string.wr_lack_permission)).setContentSize(14)
                .setCancel(getString(R.string.cancel)).setOk(getString(R.string.action_do_setting))
                .setState(CommonDialog.DialogState.WARMING)
                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fallback chain: the app details screen with a package URI is tried
                        // first. If no activity handles it, the same screen is tried again with
                        // the default category and new-task, no-history and exclude-from-recents
                        // flags. If that fails, the general settings screen is opened. If that
                        // also fails, a toast asks the user to change the setting by hand.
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
                                // Clears the package URI left over from the earlier attempt, since
                                // the general settings screen is opened without data.
                                intent.setData(null);
                                try {
                                    startActivity(intent);
                                } catch (Exception ee) {
                                    ToastUtils.toastError(R.string.tips_hand_operation_setting);
                                }
                            }
                        } catch (Exception e) {
                            intent.setAction(Settings.ACTION_SETTINGS);
                            intent.setData(null);
                            try {
                                startActivity(intent);
                            } catch (Exception ee) {
                                ToastUtils.toastError(R.string.tips_hand_operation_setting);
                            }
                        }
                        // The activity closes whatever the outcome, so the user must reopen the
                        // preview after granting access.
                        exitActivity();
                    }
                })
                .setNegativeButtonClickListener(new CommonDialog.OnNegativeButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitActivity();
                    }
                })
                .show(getSupportFragmentManager(), "lack_permission");
    }

    /**
     * 请求权限返回
     *
     * @param requestCode  请求码
     * @param permissions  请求权限列表
     * @param grantResults 权限结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; any other code falls into the empty default branch.
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // An empty result array leaves isGranted unchanged, and since it starts false the
                // dialog still shows. Results of [GRANTED, DENIED] break out of the loop at the
                // second entry, leaving result false.
                if (grantResults.length > 0) {
                    boolean result = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            result = false;
                            break;
                        }
                    }
                    isGranted = result;
                }
                if (!isGranted) {
                    showLackPermissionTipDialog();
                }
                break;
            default:
        }
    }

    private static final String[] basePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Written only in onRequestPermissionsResult; the pass callback in initData never sets it.
     */
    private boolean isGranted = false;
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Takes an ArrayList because putParcelableArrayListExtra requires one, so ImageEntity must be
     * Parcelable.
     */
    public static Intent newIntent(Context context, ArrayList<ImageEntity> list) {
        Intent intent = new Intent(context, PhotosPreviewActivity.class);
        intent.putParcelableArrayListExtra(ARG_IMAGE_LIST, list);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photos_preview;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The header is hidden because the layout's own Cancel and OK views take its place.
        headerLayout.setVisibility(View.GONE);
        vRecycleView = findViewById(R.id.vRecycleView);
        vCancel = findViewById(R.id.vCancel);
        vOk = findViewById(R.id.vOk);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only a result code is set, so the caller learns just that the user confirmed,
                // not which image was on screen.
                setResult(Activity.RESULT_OK);
                exitActivity();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The recycler is set up only in passPermissions. If permissions are refused, list and
        // adapter stay null, which onDestroy allows for. Denial is handled in
        // onRequestPermissionsResult, not in forbidPermissions.
        PermissionsUtil.getInstance().checkPermissions(this, basePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                Intent intent = getIntent();
                // Null if the intent carries no such extra; the value is handed to the adapter as
                // is.
                list = intent.getParcelableArrayListExtra(ARG_IMAGE_LIST);
                // The snap helper makes each fling settle on exactly one full-width image.
                snapHelper = new PagerSnapHelper();
                snapHelper.attachToRecyclerView(vRecycleView);
                adapter = new PhotoPreviewAdapter(list);
                vRecycleView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                vRecycleView.setAdapter(adapter);
            }

            @Override
            public void forbidPermissions(List<String> permissions) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The permission helper is a process-wide singleton, so it is cleared when this screen
        // goes away.
        PermissionsUtil.getInstance().clear();
        if (list != null) {
            list.clear();
        }

        if (adapter != null) {
            adapter.clean();
        }

        list = null;

        adapter = null;
        // Clears the shared loader's memory cache to free the images decoded during the preview.
        ImageLoader.getInstance().clearMemoryCache();
    }
}
