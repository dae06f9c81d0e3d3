/*
 * Opens the system camera, writes the photo to a file named after a timestamp, and returns the
 * file's Uri as the activity result. A launch with the capture flag checks storage and camera
 * permissions and then calls startCapture, which fixes currentTime and points the camera at that
 * file. When the camera returns, onActivityResult rebuilds the same file path from currentTime and
 * passes it back through setResultData. Any result other than RESULT_OK closes the screen.
 * currentTime is saved and restored across recreation so that the rebuilt path matches the file
 * the camera wrote.
 */
package com.zentano.pcphotopicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pcphotopicker.common.C;
import com.zentano.pcphotopicker.option.CaptureOptions;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.util.FileUtils;

import java.io.File;
import java.util.List;

public class HomeActivity extends BaseUiActivity {

    private static final String INTENT_TO_CAPTURE = "INTENT_TO_CAPTURE";
    private boolean mToCapture; //是否直接开启摄像头

    /**
     * Request codes for this screen's own startActivityForResult calls; 113 is also handled in
     * onActivityResult.
     */
    private static final int REQUEST_CAPTURE = 101;
    private static final int REQUEST_ALBUM = 102;
    private String[] mBasePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    /**
     * Zero means no capture has started yet; otherwise it is the millisecond timestamp that names
     * the photo file.
     */
    private long currentTime = 0;
    private static final String STATE_CURRENT_TIME = "STATE_CURRENT_TIME";

    public static Intent newIntent(Activity context, boolean toCapture) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(INTENT_TO_CAPTURE, toCapture);
        return intent;
    }

    @Override protected void parseIntent() {
        super.parseIntent();
        mToCapture = getIntent().getBooleanExtra(INTENT_TO_CAPTURE, false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before super.onCreate so that the value is in place for any setup the base
            // class runs during creation.
            currentTime = savedInstanceState.getLong(STATE_CURRENT_TIME, 0);
        }
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated screen would rebuild the path from 0 and return a file the
        // camera never wrote.
        outState.putLong(STATE_CURRENT_TIME, currentTime);
    }

    @Override protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // Only capture mode acts here; the camera opens only after all three permissions pass.
        // A screen recreated while the camera is open keeps its restored currentTime and waits for
        // that capture instead of opening the camera again.
        if (mToCapture && currentTime == 0) {
            PermissionsUtil.getInstance().checkPermissions(this, mBasePermissions, new PermissionsUtil.IPermissionsResult() {
                @Override
                public void passPermissions() {
                    startCapture();
                }

                @Override
                public void forbidPermissions(List<String> permissionIds) {

                }
            });
        }
    }

    private void startCapture() {
        // Set first because prepareSrcImgFile names the file from this value; with currentTime
        // 12345 the camera writes 12345.jpg under the camera path.
        currentTime = System.currentTimeMillis();
        File avatarFile = prepareSrcImgFile();
        // The camera app writes to this Uri through EXTRA_OUTPUT, so the picture arrives as a file
        // and not in the result intent.
        Uri destUri = FileUtils.uriFromFile(mContext, avatarFile);
        // 跳转到系统照相机
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
        startActivityForResult(cameraIntent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result from any request closes the screen without setting a
        // result.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAPTURE) {
                // Both branches return the Uri of the file rebuilt from the same currentTime that
                // startCapture used.
                if (CaptureOptions.getInstance().cropImage) {
                    File avatarFile = prepareSrcImgFile();
                    Uri destUri = FileUtils.uriFromFile(mContext, avatarFile);
                    setResultData(destUri);
                } else {
                    setResultData(FileUtils.uriFromFile(mContext, prepareSrcImgFile()));
                }
            } else if (requestCode == 113) { // 裁剪返回
                if (data != null)
                    setResultData(data);
            } else if (requestCode == REQUEST_ALBUM) {
                if (data != null)
                    setResultData(data);
            }
        } else {
            exitActivity();
        }
    }

    /**
     * Wraps the Uri as the data of a new intent and returns it with RESULT_OK.
     */
    private void setResultData(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        setResult(RESULT_OK, intent);
        exitActivity();
    }

    private void setResultData(Intent data) {
        setResult(RESULT_OK, data);
        exitActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the permission helper's registered callback along with this screen.
        PermissionsUtil.getInstance().clear();
    }

    /**
     * 获取存储即将拍摄的照片file
     */
    private File prepareSrcImgFile() {
        // The parent directory is created when it is missing, so the camera has a place to write.
        File cameraFile = new File(C.getCameraPath(),
                currentTime + ".jpg");
        File fileDir = cameraFile.getParentFile();
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return cameraFile;
    }
}
