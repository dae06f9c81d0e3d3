/*
 * Holds the camera-capture settings in one shared instance and adds nothing to the inherited crop,
 * confirm and return-path flags. getCleanInstance resets those flags to false before handing the
 * instance back.
 */
package com.zentano.pcphotopicker.option;

/**
* description: 拍照的配置参数
*/
public class  CaptureOptions extends BaseOptions {

    private CaptureOptions() {

    }

    static class InstanceHolder{
        static final CaptureOptions instance = new CaptureOptions();
    }

    public static CaptureOptions getInstance() {
        return InstanceHolder.instance;
    }

    public static CaptureOptions getCleanInstance(){
        CaptureOptions instance = getInstance();
        instance.reset();
        return InstanceHolder.instance;
    }

    @Override
    protected void reset() {
        super.reset();
    }
}
