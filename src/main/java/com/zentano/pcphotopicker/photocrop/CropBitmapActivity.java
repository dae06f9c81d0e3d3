/*
 * Crops a picture given by Uri and returns the saved crop to the caller. initData resolves the Uri
 * to a file path and loads it into the crop view, finishing with RESULT_CANCELED if loading
 * throws. Confirming clips the image, writes a JPEG to the given path or to a timestamped file,
 * and finishes with RESULT_OK. Going back finishes with RESULT_CANCELED and echoes the inputs.
 */
package com.zentano.pcphotopicker.photocrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.common.C;
import com.zentano.pcphotopicker.common.widget.cropbitmap.LikeQQCropView;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.io.File;

public class CropBitmapActivity extends BaseUiActivity{

    private final static String TAG = "CropBitmapActivity";
    //输入
    private static final String KEY_INPUT = "key_input";
    private static final String KEY_PATH = "key_path";

    private LikeQQCropView vCropView;
    private TextView vBack;
    private TextView vOk;

    private Uri uri;
    private String path;

    /**
     * path may be null or empty; the confirm handler then generates a file name under the crop
     * directory.
     */
    public static Intent newIntent(Context context, Uri uri, String path) {

        Intent intent = new Intent(context, CropBitmapActivity.class);
        intent.putExtra(KEY_INPUT, uri);
        intent.putExtra(KEY_PATH,path);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop_bitmap1;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vCropView = findViewById(R.id.vCropView);
        vBack = findViewById(R.id.vBack);
        vOk = findViewById(R.id.vOk);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The cancel result echoes the original path and Uri in its extras, and the
                // closing animation is swapped for a fade-out.
                Intent intent = new Intent();
                intent.putExtra(KEY_PATH,path);
                intent.putExtra(KEY_INPUT,uri);
                setResult(RESULT_CANCELED, intent);
                exitActivity();
                overridePendingTransition(R.anim.stay,R.anim.dialog_fade_out);
            }
        });

        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Bitmap result = vCropView.clip(false);

                // An empty path gets a name from the current time in milliseconds, e.g. 123456
                // gives <crop dir>/123456.jpg.
                if (TextUtils.isEmpty(path)){
                    path = C.getCropPath()+"/"+System.currentTimeMillis()+".jpg";
                }
                File file = new File(path);

                BitmapUtils.saveBitmapIntoFile(result, file, Bitmap.CompressFormat.JPEG);

                Intent intent = new Intent();
                // The result data is Uri.parse of a plain file path, so it carries no file scheme.
                intent.setData(Uri.parse(path));
                setResult(RESULT_OK, intent);
                exitActivity();

            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        Intent intent = getIntent();
        this.uri = intent.getParcelableExtra(KEY_INPUT);
        path = intent.getStringExtra(KEY_PATH);
        // setBitmapForWidth takes a path, so the Uri is resolved to one first.
        String realPathFromUri = BitmapUtils.getPathByUri(this, uri);
        try {
            // The target width is 328/375 of the screen width in integer math, e.g. a 1080 px
            // screen gives 354240/375 = 944 px.
            vCropView.setBitmapForWidth(realPathFromUri, ScreenUtils.getScreenSize().x * 328 / 375);
        } catch (Throwable throwable) {
            // Catching Throwable also covers OutOfMemoryError. The user sees a low-memory toast,
            // and the caller gets RESULT_CANCELED with the resolved path and the Uri.
            Logger.e("initData throwable " + throwable.toString());
            ToastUtils.toastError(R.string.no_memory_tips);
            Intent intent1 = new Intent();
            intent1.putExtra(KEY_PATH,realPathFromUri);
            intent1.putExtra(KEY_INPUT,uri);
            setResult(RESULT_CANCELED, intent1);
            exitActivity();
        }
    }

    /**
     * Looks for filename in the public Pictures directory and returns a file Uri only when that
     * file already exists, otherwise null.
     */
    public static Uri path2Uri(String filename) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(path, filename);
        Uri uri = file.exists() ? Uri.fromFile(file) : null;
        return uri;
    }
}
