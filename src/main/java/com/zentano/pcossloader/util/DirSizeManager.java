package com.zentano.pcossloader.util;

import com.zentano.pclogger.util.FileUtil;

import java.io.File;

/**
 * Keeps a running byte total for one directory; the disk is scanned only in setRootPath.
 */
public class DirSizeManager {

    private String rootPath;    //target dir
    private long rootPathSize;  //the totalsize of target dir

    private static DirSizeManager instance;

    public static DirSizeManager getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (DirSizeManager.class) {
            if (null != instance) {
                return instance;
            }
            instance = new DirSizeManager();
            return instance;
        }

    }

    //Calculate the total size when init
    public void setRootPath(String path) {
        rootPath = path;
        File root = new File(rootPath);
        rootPathSize = FileUtil.getDirSize(root);
    }

    public String getRootPath() {
        return rootPath;
    }

    //Set the total size when add file
    public synchronized void addFile(long fileSize) {
        rootPathSize += fileSize;
    }

    //Set the total size when remove file
    public synchronized void removeFile(long fileSize) {
        rootPathSize -= fileSize;
    }

    //Get the totalsize
    public synchronized long getRootPathSize() {
        return rootPathSize;
    }
}
