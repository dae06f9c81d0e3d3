/*
 * Default IOssBaseService: it creates one OssImpl along with the instance and returns that same
 * object from every getOssInterface call.
 */
package com.zentano.ossloaderbase;

import com.zentano.ossloaderbase.oss.IOssInterface;
import com.zentano.ossloaderbase.oss.OssImpl;

public class OssBaseServiceImpl implements IOssBaseService {

    private IOssInterface ossInterface = new OssImpl();

    @Override
    public IOssInterface getOssInterface() {
        return ossInterface;
    }
}
