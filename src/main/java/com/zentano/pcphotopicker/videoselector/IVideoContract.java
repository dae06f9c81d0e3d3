/*
 * Declares the video picker's view and presenter pair. The presenter loads albums, and the videos
 * for a given id, under an activity; the view receives either an album list or a video cursor.
 */
package com.zentano.pcphotopicker.videoselector;

import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;

import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

/**
 * <p>
 * 用来定义当前界面相关的所有逻辑和事件，主要分为View层和Presenter层
 * </p>
 */
public interface IVideoContract {
  /**
   * IView层
   * 负责处理UI的操作，接收Presenter返回的结果
   */
  interface IView extends IBaseView {
    void getAlbumSuccess(List<Album> albums);

    void getVideoSuccess(Cursor videos);
  }

  /**
   * IPresenter层
   * 负责加载相册和视频数据，然后将结果返回View
   */
  interface IPresenter {
    void getAlbum(AppCompatActivity activity);

    void getVideo(AppCompatActivity activity, long id);
  }
}
