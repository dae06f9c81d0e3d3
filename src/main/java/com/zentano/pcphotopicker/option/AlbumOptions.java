/*
 * Keeps the album picker's settings in one shared instance that callers fetch, fill and read.
 * getCleanInstance runs reset, which restores the defaults: 4 columns, 6 selectable items,
 * numbered marks, multi-select, no capture and a new GlideStrategy loader. It also drops the
 * preselected photo and video lists. setOption copies the fields of another AlbumOptions onto the
 * shared one.
 */
package com.zentano.pcphotopicker.option;

import android.support.annotation.NonNull;

import com.zentano.pcuikit.glide.GlideStrategy;
import com.zentano.pcuikit.imageloader.ILoaderStrategy;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;

import java.util.List;

/**
* description: 相册选取的配置参数
*/
public class AlbumOptions extends BaseOptions {
    private static final int DEFAULT_SPAN_COUNT = 4;//默认一行4列
    private static final int DEFAULT_MAX_SELECTABLE = 6;//默认最大限选择6张图片

    public int spanCount = DEFAULT_SPAN_COUNT;//一行照片列数
    /**
     * Has no initializer, so it stays null on an instance that was never reset or given a loader
     * through setOption.
     */
    public ILoaderStrategy imageEngine;//图片加载引擎

    public boolean capture;//是否显示拍照
    public boolean countable = true;//被选中时是都显示圆形数字标记(true),还是只显示一个红点标记(false)
    public int maxSelectable = DEFAULT_MAX_SELECTABLE;//是否限制图片的选中数量
    public boolean mulitySelect = true;//是否是多选(true),单选(false)的照片选取

    public List<UserPhotoEntity> selectList;
    public List<UserVideoEntity> videoList;

    private AlbumOptions() {

    }

    static class InstanceHolder{
        /**
         * Created when getInstance first touches InstanceHolder, so every caller shares this one
         * object.
         */
        static final AlbumOptions instance = new AlbumOptions();
    }

    public static AlbumOptions getInstance() {
        return InstanceHolder.instance;
    }

    public static AlbumOptions getCleanInstance(){
        AlbumOptions instance = getInstance();
        instance.reset();
        return InstanceHolder.instance;
    }

    @Override
    public void setOption(@NonNull AlbumOptions config) {
        super.setOption(config);
        this.capture = config.capture;
        this.spanCount = config.spanCount;
        // A null engine in config keeps the current loader instead of clearing it.
        if (config.imageEngine != null){
            this.imageEngine = config.imageEngine;//设置图片加载引擎
        }

        this.countable = config.countable;
        this.maxSelectable = config.maxSelectable;
        this.mulitySelect = config.mulitySelect;

        // Only the references are copied, so both objects share the same lists afterwards.
        this.selectList = config.selectList;
        this.videoList = config.videoList;
    }

    @Override
    protected void reset() {
        super.reset();
        this.capture = false;
        this.spanCount = DEFAULT_SPAN_COUNT;
        this.imageEngine = new GlideStrategy();//设置图片加载引擎
        this.countable = true;
        this.maxSelectable = DEFAULT_MAX_SELECTABLE;
        this.mulitySelect = true;
        // Because setOption shares list objects, clearing here also empties a list that a caller
        // passed in.
        if (this.selectList != null){
            this.selectList.clear();
        }
        this.selectList = null;
        this.videoList = null;
    }
}
