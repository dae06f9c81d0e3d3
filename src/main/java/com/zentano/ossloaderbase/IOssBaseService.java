/*
 * Exposes the IOssInterface through which callers reach OSS operations.
 */
package com.zentano.ossloaderbase;

import com.zentano.ossloaderbase.oss.IOssInterface;

public interface IOssBaseService {
    IOssInterface getOssInterface();
}
