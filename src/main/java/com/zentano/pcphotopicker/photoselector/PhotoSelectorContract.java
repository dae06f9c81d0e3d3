/*
 * Sets the MVP contract for the photo picker. The view interface receives album lists, photo
 * cursors, capture requests and results, and the abstract presenter takes requests for albums,
 * photos by album id, capture and the first-capture check. The presenter also receives the
 * activity and permission results that the screen forwards to it.
 */
package com.zentano.pcphotopicker.photoselector;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface PhotoSelectorContract {

    /**
     * PhotoPickerActivity implements this interface and returns itself from createView; these
     * callbacks are the only path by which presenter results reach the screen.
     */
    interface IPhotoSelectorView extends IBaseView {
        void onGetPhotoSuccess(Cursor cursor);

        void onGetAlbumSuccess(List<Album> albums);

        /**
         * Gets the output Uri and the request code, which the activity passes to the camera app
         * with startActivityForResult.
         */
        void onTakePhoto(Uri imageFile, int requestCode);

        void onCaptureSuccess(Uri imageFile);

        /**
         * Tells the view it may start the live camera preview; the activity acts on it only when
         * no camera is open.
         */
        void onPreview();

        void setResultData(Uri imageFile);

        void ensureSelected();
    }

    /**
     * Created in initPresenter; the activity forwards every onActivityResult and
     * onRequestPermissionsResult call to onResult and onRequestPermissionsResult here.
     */
    abstract class PhotoSelectorPresenter extends BasePresenter<IPhotoSelectorView> {

        /**
         * 获取相册列表
         *
         * @param context
         */
        public abstract void getAlbum(AppCompatActivity context);

        /**
         * 获取照片列表
         *
         * @param context
         * @param albumId
         */
        public abstract void getPhoto(AppCompatActivity context, long albumId);

        /**
         * 拍照
         *
         * @param context
         */
        public abstract void takePhoto(AppCompatActivity context);

        /**
         * 首次拍照检查
         *
         * @param context
         */
        public abstract void checkFirstTakePhoto(AppCompatActivity context);

        /**
         * 处理返回结果
         *
         * @param appCompatActivity
         * @param requestCode
         * @param resultCode
         * @param data
         */
        public abstract void onResult(AppCompatActivity appCompatActivity, int requestCode,
                                      int resultCode, @Nullable Intent data);

        /**
         * 权限回调
         *
         * @param requestCode
         * @param permissions
         * @param grantResults
         */
        public abstract void onRequestPermissionsResult(int requestCode,
                                                        @NonNull String[] permissions,
                                                        @NonNull int[] grantResults);
    }
}
