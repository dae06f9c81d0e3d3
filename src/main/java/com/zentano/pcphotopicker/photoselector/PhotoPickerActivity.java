/*
 * Shows the device's images in a grid, with an optional live camera tile, an album switcher, and
 * either crop, preview or multi-select on tap, depending on flags in the AlbumOptions singleton.
 * initContentView builds the grid and album list and applies those options. initData asks the
 * presenter for albums, and the presenter replies through the view callbacks onGetAlbumSuccess,
 * onGetPhotoSuccess, onPreview, onTakePhoto and onCaptureSuccess. Every activity result and
 * permission result is handed back to the presenter. The caller gets RESULT_OK with a parcelable
 * list under EXTRA_RESULT_SELECTION: one Uri after capture, or the selected ImageEntity list after
 * multi-select.
 */
package com.zentano.pcphotopicker.photoselector;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.common.C;
import com.zentano.pcphotopicker.common.widget.DividerGridItemDecoration;
import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcphotopicker.entity.ResultHolder;
import com.zentano.pcphotopicker.helper.CameraManager;
import com.zentano.pcphotopicker.loader.AlbumLoaderCallbacks;
import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcphotopicker.photocrop.CropBitmapActivity;
import com.zentano.pcphotopicker.photopreview.ImagePreviewActivity;
import com.zentano.pcphotopicker.photopreview.PhotosPreviewActivity;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerActivity extends BasePresenterActivity<PhotoSelectorContract.PhotoSelectorPresenter, PhotoSelectorContract.IPhotoSelectorView> implements PhotoSelectorContract.IPhotoSelectorView {

    private static final String TAG = "PhotoPickerActivity";

    /**
     * Request codes for the screens this activity starts; onActivityResult never switches on them
     * itself but passes each code to the presenter.
     */
    public static final int REQUEST_CONFIRM = 111; // 从图片确认页过来的
    public static final int REQUEST_CAPTURE = 112; // 拍照
    public static final int REQUEST_CROP_PICTURE = 113; // 裁剪
    public static final int REQUEST_MULITY_PHOTO = 114; // 选中图片的预览list页面

    private SurfaceView vSurfaceView;
    private TextView vCancel;
    private ViewGroup vTakePhoto;
    private ViewGroup vSwitchAlbum;
    private TextView vCloseAlbum;
    private TextView vAlbumName;
    private ImageView vAlbumArrow;
    private RecyclerView vPhotoList;
    private RecyclerView vAlbumRecyclerView;
    private ViewGroup albumContainer;

    private ImageAdapter mImageAdapter;
    private AlbumAdapter mAlbumAdapter;
    private CameraManager mCameraManager;

    /**
     * Result key shared by setResultData, which stores an ArrayList of Uri, and ensureSelected,
     * which stores an ArrayList of ImageEntity, so the caller's element type depends on the mode
     * used.
     */
    public static final String EXTRA_RESULT_SELECTION = "EXTRA_RESULT_SELECTION";

    // 底部处理选中的图片布局
    private View vControlPannel;
    private TextView vPreview;
    private TextView vSure;

    /**
     * Grid column count; stays 4 unless AlbumOptions supplies a positive spanCount.
     */
    public int mSpanCount = 4; // 自定义多选列数

    /**
     * Set only when capture is enabled; while it is null, onPreview registers nothing and no
     * camera preview starts.
     */
    private SurfaceHolder mHolder;

    /**
     * Opens the camera when the preview surface appears, then sizes it and attaches the preview on
     * each surface change; it is registered only from onPreview.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mCameraManager.openCamera(false);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                // Sizes the camera from the SurfaceView's own width and height, not from the width
                // and height arguments; any exception is printed and swallowed, leaving the
                // preview blank instead of crashing.
                mCameraManager.initCamera(PhotoPickerActivity.this, vSurfaceView.getWidth()
                        , vSurfaceView.getHeight()
                );
                mCameraManager.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Nothing is released here; the camera is released in onPause for one brand only, and
         * otherwise in onDestroy.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_picker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PhotoSelectorContract.PhotoSelectorPresenter initPresenter() {
        return new PhotoSelectorPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The base activity's header is hidden for this screen.
        headerLayout.setVisibility(View.GONE);

        vSurfaceView = (SurfaceView) findViewById(R.id.vSurfaceView);
        vCancel = (TextView) findViewById(R.id.vCancel);
        vTakePhoto = (ViewGroup) findViewById(R.id.vTakePhoto);
        vSwitchAlbum = (ViewGroup) findViewById(R.id.vSwitchAlbum);
        vCloseAlbum = (TextView) findViewById(R.id.vCloseAlbum);
        vAlbumName = (TextView) findViewById(R.id.vAlbumName);
        vAlbumArrow = (ImageView) findViewById(R.id.vAlbumArrow);
        albumContainer = (ViewGroup) findViewById(R.id.albumContainer);

        vControlPannel = findViewById(R.id.vControlPannel);
        vPreview = findViewById(R.id.vPreview);
        vSure = findViewById(R.id.vSure);

        // view init
        if (AlbumOptions.getInstance().spanCount > 0) {
            mSpanCount = AlbumOptions.getInstance().spanCount;
        }
        vPhotoList = (RecyclerView) findViewById(R.id.vPhotoList);
        vPhotoList.setLayoutManager(new GridLayoutManager(this, mSpanCount));
        //判断间距
        int padding = ScreenUtils.dp2Px(4);
        vPhotoList.addItemDecoration(
                new DividerGridItemDecoration(padding, padding));

        // Starts without a cursor; the grid fills when onGetPhotoSuccess swaps one in.
        mImageAdapter = new ImageAdapter(this, null);
        // 如果选中图片列表不为空，先赋值上
        if (mImageAdapter != null && AlbumOptions.getInstance().selectList != null && AlbumOptions.getInstance().selectList.size() > 0) {
            List<ImageEntity> addList = new ArrayList<>();
            for (UserPhotoEntity entity : AlbumOptions.getInstance().selectList) {
                if (entity != null) {
                    ImageEntity imageEntity = new ImageEntity();
                    imageEntity.setPath(entity.localPath);
                    addList.add(imageEntity);
                }
            }
            mImageAdapter.addSelectData(addList);
        }

        vPhotoList.setAdapter(mImageAdapter);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        //根据参数，手动计算Item的大小，避免一些估值失败，出现大小不一
        int size = (displayMetrics.widthPixels - (mSpanCount + 1) * padding) / mSpanCount;
        mImageAdapter.setSize(size);

        vAlbumRecyclerView = (RecyclerView) findViewById(R.id.vAlbumRecyclerView);
        vAlbumRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Created empty; albums arrive in onGetAlbumSuccess and the first entry comes through
        // setFirst in onGetPhotoSuccess.
        mAlbumAdapter = new AlbumAdapter(AlbumLoaderCallbacks.AlbumType.TYPE_IMAGE, null);
        vAlbumRecyclerView.setAdapter(mAlbumAdapter);

        // Created whether or not capture is enabled, so onPause, onDestroy and onPreview can rely
        // on it until onDestroy sets it to null.
        mCameraManager = new CameraManager();

        if (AlbumOptions.getInstance().capture) {
            vTakePhoto.setVisibility(View.VISIBLE);
            vSurfaceView.setVisibility(View.VISIBLE);
            mHolder = vSurfaceView.getHolder();
        } else {
            vTakePhoto.setVisibility(View.GONE);
            vSurfaceView.setVisibility(View.GONE);
        }

        // 不需要多选，隐藏底部布局
        if (!AlbumOptions.getInstance().mulitySelect) {
            vControlPannel.setVisibility(View.GONE);
        } else {
            // The label counts any preselected items against maxSelectable; the confirm button
            // starts disabled and is re-enabled after a later selection when the count is above 0.
            String selectTips = getString(R.string.select_count, mImageAdapter.getSelectList().size(), AlbumOptions.getInstance().maxSelectable);
            vSure.setText(selectTips);
            vSure.setEnabled(false);
            vControlPannel.setVisibility(View.VISIBLE);
        }

        // The presenter's first-capture check runs only when the camera tile is shown.
        if (AlbumOptions.getInstance().capture) {
            // check first
            presenter.checkFirstTakePhoto(this);
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Image loading is paused while the grid is dragged or settling and resumed only once it
        // is idle, so loads are not started for items that are scrolled past.
        vPhotoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //列表不在静止状态时暂停图片请求
                //1.SCROLL_STATE_DRAGGING // 用户手指滚动屏幕
                //2.SCROLL_STATE_IDLE     // RecyclerView处于静止状态
                //3.SCROLL_STATE_SETTLING // RecyclerView处于滑动状态
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resumeRequests(PhotoPickerActivity.this, null);
                } else {
                    ImageLoader.getInstance().pauseRequests(PhotoPickerActivity.this, null);
                }
            }
        });

        vSwitchAlbum.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                toggleAlbumList();
            }
        });

        // Tapping the dimmed album container outside the list closes it.
        albumContainer.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideAlbumList();
            }
        });

        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                quitWithAnimation();
            }
        });

        vTakePhoto.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                presenter.takePhoto(PhotoPickerActivity.this);
            }
        });

        mImageAdapter.setOnImageItemSelectedListener(
                new ImageAdapter.OnImageItemSelectedListener() {
                    @Override
                    public void onImageItemSelected(View view, ImageEntity entity) {
                        // Crop mode always handles one image and takes priority over multi-select
                        // when both flags are set.
                        if (AlbumOptions.getInstance().cropImage) { // 裁剪返回单张图片
                            // 裁剪前检查图片是否过大
                            int roundSize = (328 * ScreenUtils.getScreenSize().x) / 375;
                            int width = entity.getWidth();
                            // An unknown width of 0 or less is clamped to 1 so the division below
                            // cannot fail.
                            width = width <= 0 ? 1 : width;
                            int bpSize = roundSize * roundSize / width;
                            if (BitmapUtils.isPictureTooLarge(bpSize, entity.getHeight(), 1)) {
                                //提示
                                ToastUtils.toastError(R.string.picture_too_large_tips);
                                return;
                            }
                            // A file Uri is converted to its MediaStore content Uri when a
                            // matching row exists; ResultHolder is cleared before the crop screen
                            // starts.
                            Uri contentUri = file2Content(entity.getUri());
                            ResultHolder.getInstance().clear();
                            Intent intent = CropBitmapActivity.newIntent(mContext, contentUri, "");
                            startActivityForResult(intent, REQUEST_CROP_PICTURE);
                        } else if (AlbumOptions.getInstance().mulitySelect) {// 多选逻辑
                            // selectImage returns the new selection count, or a negative value
                            // when the maximum would be exceeded; in that case the label and
                            // button are left unchanged.
                            int count = mImageAdapter.selectImage(vPhotoList.getChildAdapterPosition(view), entity);
                            if (count < 0) {
                                // 弹出已经超过最大选择数量提示
                                showSelectErrorDialog();
                            } else {
                                vSure.setText(getString(R.string.select_count, count, AlbumOptions.getInstance().maxSelectable));
                                vSure.setEnabled(count > 0);
                            }
                        } else {
                            // 单纯的选择图片观察，不对图片作处理，点击跳转至imagePreviewActivity
                            ResultHolder.getInstance().setImageUri(entity.getUri());
                            ImagePreviewActivity.startActivity(PhotoPickerActivity.this,
                                    view, entity.getUri(), null, true, REQUEST_CONFIRM);
                        }
                    }
                }
        );

        mAlbumAdapter.setOnAlbumSelectedListener(
                new AlbumAdapter.OnAlbumSelectedListener() {
                    @Override
                    public void onAlbumSelected(Album album) {
                        // Album id 0 shows the default album's label instead of its own name; the
                        // grid then reloads for that album id.
                        if (album.getId() == 0) {
                            vAlbumName.setText(R.string.default_album);
                        } else {
                            vAlbumName.setText(album.getName());
                        }
                        hideAlbumList();
                        presenter.getPhoto(PhotoPickerActivity.this, album.getId());
                    }
                }
        );

        vPreview.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // 预览图片
                ArrayList<ImageEntity> selectList = mImageAdapter.getSelectList();
                // The multi-photo preview opens only when at least one image is selected.
                if (selectList != null && selectList.size() > 0) {
                    startActivityForResult(PhotosPreviewActivity.newIntent(PhotoPickerActivity.this, selectList), REQUEST_MULITY_PHOTO);
                }
            }
        });

        vSure.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // 确定处理结果
                ensureSelected();
            }
        });
    }

    /**
     * Shows a dialog with the maximum count that only its OK button can close.
     */
    private void showSelectErrorDialog() {
        CommonDialog commonDialog = new CommonDialog();
        commonDialog.setCancelable(false);
        commonDialog.setOk(getString(R.string.got_it)).setContent(getString(R.string.tips_select_max_image_error, AlbumOptions.getInstance().maxSelectable)).show(getSupportFragmentManager(), "select_error");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        //向loader拿相册列表
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                presenter.getAlbum(PhotoPickerActivity.this);
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the screen, and the slide-out transition then replaces the
        // default one.
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);

        killProcess();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Smartisan 设备上离开页面时释放相机
        if (mCameraManager != null && TextUtils.equals(Build.BRAND.toUpperCase(), C.BRAND_SMARTISAN)) {
            mCameraManager.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //移除权限回调，清空回调
        PermissionsUtil.getInstance().clear();
        if (vPhotoList != null) {
            vPhotoList.clearOnScrollListeners();
        }
        if (mImageAdapter != null) {
            mImageAdapter.clean();
            mImageAdapter = null;
        }

        if (mAlbumAdapter != null) {
            mAlbumAdapter.clean();
            mAlbumAdapter = null;
        }

        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }

        mHolder = null;

        ImageLoader.getInstance().clearMemoryCache();
    }

    private void toggleAlbumList() {

        // Toggle by visibility: a visible list fades out and the arrow turns back to 0°; a hidden
        // list appears at full opacity and the arrow turns to 180°.
        if (albumContainer.getVisibility() == View.VISIBLE) {
            vAlbumArrow.animate().rotation(0).setDuration(300).start();
            hideAlbumList();
        } else {
            vAlbumArrow.animate().rotation(180).setDuration(300).start();
            albumContainer.setVisibility(View.VISIBLE);
            vCloseAlbum.setVisibility(View.GONE);
            // Opacity is set to full so the list shows even if an earlier fade left it partly
            // transparent.
            albumContainer.setAlpha(1f);
        }
    }

    private void hideAlbumList() {
        vCloseAlbum.setVisibility(View.GONE);
        vAlbumArrow.animate().rotation(0).setDuration(300).start();

        // Fades the list over 300 ms and only hides it when the fade ends, then restores full
        // opacity so the next show starts opaque.
        albumContainer.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        albumContainer.setVisibility(View.GONE);
                        albumContainer.setAlpha(1.0f);//还原透明度
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded, including results this activity did not start itself,
        // since the superclass may route fragment results here.
        presenter.onResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPreview() {
        // Registers the surface callback only when no camera is open and a holder exists, which
        // happens only in capture mode; the callback then opens the camera once the surface is
        // created.
        if ((mCameraManager == null || mCameraManager.getCamera() == null) && mHolder != null) {
            mHolder.addCallback(new SurfaceCallback());
        }
    }

    @Override
    protected PhotoSelectorContract.IPhotoSelectorView createView() {
        return this;
    }

    @Override
    public void onGetPhotoSuccess(Cursor cursor) {
        // The same cursor is given to the album adapter's setFirst and swapped into the image
        // grid.
        mAlbumAdapter.setFirst(mContext, cursor);
        //替换cursor
        mImageAdapter.changeCursor(cursor);
    }

    @Override
    public void onGetAlbumSuccess(List<Album> albumList) {
        // A null album list is ignored, and the adapter keeps what it had.
        if (albumList != null) {
            mAlbumAdapter.addAlbums(albumList);
            mAlbumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTakePhoto(Uri uri, int requestCode) {
        try {
            // Asks a camera app to write the photo to the given Uri; if no app handles the capture
            // intent, the failure is only logged and the picker stays open.
            Intent intent = getCaptureIntent(uri);
            startActivityForResult(intent, requestCode);
            overridePendingTransition(R.anim.sliding_in_up, R.anim.stay);
        } catch (ActivityNotFoundException ex) {
            Logger.e(TAG + " takePhoto ex = " + ex.toString());
        } catch (Exception e) {
            Logger.e(TAG + " takePhoto exception = " + e.toString());
        }
    }

    @Override
    public void onCaptureSuccess(Uri mRawFile) {
        // In crop mode the captured photo goes to the crop screen; otherwise it is returned right
        // away as the single result.
        if (AlbumOptions.getInstance().cropImage) {
            //跳转裁剪页面
            Intent intent = CropBitmapActivity.newIntent(mContext, mRawFile, "");
            startActivityForResult(intent, REQUEST_CROP_PICTURE);
        } else {
            setResultData(mRawFile);
        }
    }

    @Override
    public void setResultData(Uri uri) {
        // The single Uri is wrapped in a list so the result uses the same key and list shape as
        // multi-select.
        Intent intent = new Intent();
        ArrayList<Uri> result = new ArrayList<>();
        result.add(uri);
        intent.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, result);
        setResult(RESULT_OK, intent);
        quitWithAnimation();
    }

    public Intent getCaptureIntent(Uri uri) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return cameraIntent;
    }

    private Uri file2Content(Uri uri) {
        if (uri.getScheme().equals("file")) {
            String path = uri.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(Images.ImageColumns.DATA)
                        .append("=?")
                        .append(")");

                Cursor cur = null;
                try {
                    cur = cr.query(
                            Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{Images.ImageColumns._ID},
                            buff.toString(), new String[]{path}, null);
                } catch (Exception e) {
                    Logger.e(TAG + " file2Content exception " + e.toString());
                }

                int index = 0;
                if (cur != null) {
                    // If several rows match, the loop keeps the last row's id.
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                        index = cur.getInt(cur.getColumnIndex(Images.ImageColumns._ID));
                    }
                }
                // An id of 0 is treated as no match.
                if (index != 0) {
                    Uri uri_temp = Uri.parse("content://media/external/images/media/" + index);
                    if (uri_temp != null) {
                        uri = uri_temp;
                    }
                }

                // The cursor is closed only after its id has been read; if the query threw, cur is
                // null and nothing is closed.
                if (cur != null) {
                    cur.close();
                }
            }
        }

        return uri;
    }

    private void killProcess() {
    }

    /**
     * Closes through the base activity's exitActivity, then overrides the transition with a
     * slide-out to the bottom.
     */
    private void quitWithAnimation() {
        exitActivity();
        overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);
        killProcess();
    }

    @Override
    public void ensureSelected() {
        // Returns RESULT_OK even when the list is empty; if the adapter returns null, the result
        // intent carries no extra at all.
        ArrayList<ImageEntity> selectList = mImageAdapter.getSelectList();
        Intent intent = new Intent();
        if (selectList != null) {
            intent.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, selectList);
        }
        setResult(RESULT_OK, intent);
        quitWithAnimation();
    }
}
