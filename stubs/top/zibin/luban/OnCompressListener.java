// Stand-in for Luban's OnCompressListener (top.zibin.luban), which no registry serves.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    /** Once, before the first file. */
    void onStart();

    /** Once for each file that was compressed or handed back as it is. */
    void onSuccess(File file);

    /** Once for each file that could not be read or written. */
    void onError(Throwable e);
}
