/*
 * Points Glide's disk cache at an LRU cache in the kit's temp photo folder and creates that folder
 * if needed. If write permission is missing, the folder can't be made, or anything throws, Glide
 * keeps its default cache.
 */
package com.zentano.pcuikit.glide;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.util.Constants;

import java.io.File;

@GlideModule
public final class PcGlideModule extends AppGlideModule {
    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes, which is 1 GiB.
     */
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 1024;  //1024M

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        try {
            // Without storage write permission the method returns and leaves the builder
            // untouched.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            //文件夹不存在，就创建文件夹
            File file = new File(Constants.TMP_PHOTO_PATH);
            boolean initSuccess = file.exists();
            // mkdir creates only the last folder, so its parent must already exist for initSuccess
            // to be true.
            if (!file.exists()) {
                //创建文件夹
                initSuccess = file.mkdir();
            }
            Logger.i("PcGlideModule 文件路径不存在，创建" + (initSuccess ? "成功" : "失败"));

            if (initSuccess) {
                //设置硬盘缓存路径与缓存大小
                builder.setDiskCache(new DiskLruCacheFactory(Constants.TMP_PHOTO_PATH, DISK_CACHE_SIZE));
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so Glide still builds with its defaults.
            Logger.e("PcGlideModule applyOptions exception = " + e.toString());
        }
    }
}
