/*
 * Holds the crop, confirm and return-path flags shared by album and capture settings. reset sets
 * all three to false, and setOption copies them from an AlbumOptions, which subclasses extend with
 * their own fields.
 */
package com.zentano.pcphotopicker.option;

import java.io.Serializable;

/**
* description: 基础配置
*/
public class BaseOptions implements Serializable {
    public boolean cropImage;//是否需要裁剪图片
    public boolean confirm;//图片选择后是否需要展示滑动浏览,如果展示会有确定和取消选择的操作(true)
    public boolean returnPath;//图片选择是否仅返回路径给外部界面(true),还是直接在图片选择界面进行网络上传(false)
    
    protected void reset(){
        this.cropImage = false;
        this.confirm = false;
        this.returnPath = false;
    }

    public void setOption(AlbumOptions config){
        this.cropImage = config.cropImage;
        this.confirm = config.confirm;
        this.returnPath = config.returnPath;
    }
    
}
