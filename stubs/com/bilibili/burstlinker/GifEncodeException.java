// Stand-in for BurstLinker's GifEncodeException (com.bilibili.burstlinker), which no registry
// serves.
package com.bilibili.burstlinker;

public class GifEncodeException extends Exception {
    public GifEncodeException(String message) {
        super(message);
    }
}
