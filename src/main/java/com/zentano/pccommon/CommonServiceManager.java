/*
 * Keeps a lazily filled pool of service singletons keyed by interface class, creating each
 * implementation by reflection from a class name derived from the interface name; getThreadService
 * also reports failure through a callback.
 */
package com.zentano.pccommon;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pccommon.service.INetworkService;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.ReflectUtil;

import java.util.HashMap;
import java.util.Map;

public class CommonServiceManager {
    private static final String TAG = "CommonServiceManager";
    private static Map<Class, Object> sServiceMap = new HashMap<>(); // 服务池

    /**
     * 获取服务（不做线程控制，须在业务层自行控制）
     *
     * @param cls 服务的class
     * @param <T> 服务接口类型
     * @return
     */
    public static <T> T getService(Class<T> cls) {
        Object service = sServiceMap.get(cls);
        if (service == null) {
            String className = cls.getName().replaceFirst("I", "impl.") + "Impl";
            service = ReflectUtil.newInstance(className);
            // A failed creation is not cached, so the next call tries reflection again.
            if (service != null) {
                sServiceMap.put(cls, service);
            }
        }
        return (T) service;
    }

    public static IThreadService getThreadService(OnOperationCallback callback) {
        IThreadService service = getService(ServiceType.THREAD);
        // On failure the callback gets code -2, and null is still returned, so callers must check
        // the result.
        if (service == null) {
            ApiUtil.callbackFinishOperation(-2, "can not get thread service for task", callback);
        }
        return service;
    }

    public static class ServiceType {
        public static final Class<INetworkService> NETWORK = INetworkService.class; // 网络服务
        public static final Class<IThreadService> THREAD = IThreadService.class; // 线程服务
        public static final Class<IDatabaseService> DATABASE = IDatabaseService.class; // 数据库服务
    }
}
