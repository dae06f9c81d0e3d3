/*
 * Guard checks meant for the body of an Observable.create. Each one returns true so the caller can
 * go on, or it pushes a BaseError into the emitter and returns false so the caller can stop. No
 * network maps to code -1 and a null response maps to -2. A response rejected by ApiUtil carries
 * its own code and message. An exception thrown by the emitter itself is logged and not rethrown.
 */
package com.zentano.pccommon.utils;

import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;
import com.zentano.pcyinboentity.error.BaseError;

import io.reactivex.ObservableEmitter;

/**
 * 检查rx请求返回关系上下文
 */
public class RxResponseHelper {
    /**
     * 检查网络
     *
     * @param emitter ObservableEmitter
     */
    public static boolean checkNetWork(ObservableEmitter emitter) {
        if (!ApiUtil.isNetworkConnected()) {
            try {
                emitter.onError(new BaseError(-1, null));
            } catch (Exception e) {
                Logger.e("RxResponseHelper checkNetWork exception = " + e.toString());
            }
            return false;
        }
        return true;
    }

    /**
     * 检查r返回值
     *
     * @param r       Object
     * @param emitter ObservableEmitter
     */
    public static boolean checkResponse(Object r, ObservableEmitter emitter) {
        if (r == null) {
            try {
                emitter.onError(new BaseError(-2, null));
            } catch (Exception e) {
                Logger.e("RxResponseHelper checkResponse exception = " + e.toString());
            }
            return false;
        }
        return true;
    }

    /**
     * 检查baseResponse返回值
     *
     * @param r       BaseResponse
     * @param emitter ObservableEmitter
     */
    public static boolean checkBaseResponse(PcBase.BaseResponse r, ObservableEmitter emitter) {
        if (!ApiUtil.checkResponse(r)) {
            try {
                if (r != null) {
                    // The server's code and message travel into the error. If ApiUtil rejected a
                    // null response, the code is the same -2 that checkResponse uses.
                    emitter.onError(new BaseError(r.getCodeValue(), r.getMessage()));
                } else {
                    emitter.onError(new BaseError(-2, null));
                }

            } catch (Exception e) {
                Logger.e("RxResponseHelper checkResponse exception = " + e.toString());
            }
            return false;
        }
        return true;
    }

}
