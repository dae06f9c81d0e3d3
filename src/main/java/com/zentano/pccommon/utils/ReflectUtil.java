/*
 * Wraps Java reflection for creating instances, calling methods and reading or writing fields by
 * name, including non-public members. Class, Method and Field lookups are cached in static
 * concurrent maps shared by all callers. The keys are the class name, the class plus a method
 * signature, and the class plus a field name, and cached members have already been made
 * accessible. Every public entry point catches exceptions, logs them and returns null or does
 * nothing, so a null result can mean either a failed lookup or a method that really returned null.
 */
package com.zentano.pccommon.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class ReflectUtil {

    private static final String TAG = "ReflectUtil";

    /**
     * Shared static concurrent maps. Entries are never removed.
     */
    private static final Map<String, Class<?>> sClassCache = new ConcurrentHashMap<>();
    /**
     * The inner key is the method name followed by each parameter type's name, as built in
     * getMethod.
     */
    private static final Map<Class<?>, Map<String, Method>> sMethodCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> sFieldCache = new ConcurrentHashMap<>();

    /**
     * Looks up a class by name and caches successes. A failed Class.forName is logged and not
     * cached, so it is tried again next time.
     */
    @Nullable
    private static Class<?> getClass(String clsName) {
        if (TextUtils.isEmpty(clsName)) {
            return null;
        }

        try {
            Class<?> _class = sClassCache.get(clsName);
            if (_class != null) {
                return _class;
            }

            _class = Class.forName(clsName);
            if (_class == null) {
                return null;
            }

            sClassCache.put(clsName, _class);
            return _class;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return null;
    }

    /***
     *
     * @param cls 类
     * @param fieldName 属性名字
     * @return 属性
     */
    @Nullable
    private static Field getField(Class<?> cls, String fieldName) {
        if (cls == null || TextUtils.isEmpty(fieldName)) {
            return null;
        }

        try {
            // Checks the cache first. On a miss it asks only the class's own declared fields, so a
            // field inherited from a superclass is not found and ends in a logged exception.
            Map<String, Field> fieldMap = sFieldCache.get(cls);
            Field field;
            if (fieldMap != null) {
                field = fieldMap.get(fieldName);
                if (field != null) {
                    return field;
                }
            }

            field = cls.getDeclaredField(fieldName);
            if (field == null) {
                return null;
            }
            // Access is granted once before caching, so cached fields can be used on private
            // members directly.
            field.setAccessible(true);

            if (fieldMap == null) {
                fieldMap = new ConcurrentHashMap<>();
            }
            sFieldCache.put(cls, fieldMap);
            fieldMap.put(fieldName, field);
            return field;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return null;
    }

    /**
     * 获取方法
     *
     * @param cls            字节码Class
     * @param methodName     方法名
     * @param parameterTypes 方法参数
     * @return 方法
     */
    @Nullable
    private static Method getMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        if (cls == null || TextUtils.isEmpty(methodName)) {
            return null;
        }

        try {
            Map<String, Method> methodMap = sMethodCache.get(cls);
            // The key joins the name and the parameter type names with no separator; for example,
            // set(int, String) becomes "setintjava.lang.String".
            StringBuilder methodKeyBuilder = new StringBuilder(methodName);
            if (parameterTypes != null) {
                for (Class<?> classType : parameterTypes) {
                    methodKeyBuilder.append(classType.getName());
                }
            }
            String methodKey = methodKeyBuilder.toString();
            Method method;
            if (methodMap != null) {
                method = methodMap.get(methodKey);
                if (method != null) {
                    return method;
                }
            }

            // As with fields, only methods declared directly on cls are found, not inherited ones.
            method = cls.getDeclaredMethod(methodName, parameterTypes);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);

            if (methodMap == null) {
                methodMap = new ConcurrentHashMap<>();
            }
            sMethodCache.put(cls, methodMap);
            methodMap.put(methodKey, method);

            return method;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return null;
    }

    /***
     *  创建实例对象
     * @param cls 类名
     * @return 实例对象
     */
    @Nullable
    public static Object newInstance(String cls) {
        if (cls == null) {
            return null;
        }
        try {
            // Calls Class.forName directly rather than going through the class cache.
            return newInstance(Class.forName(cls));
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    /**
     * 生成实例对象
     *
     * @param cls 字节类
     * @param <T> 实例类型
     * @return 实例对象
     */
    @Nullable
    public static <T> T newInstance(Class<T> cls) {
        if (cls == null) {
            return null;
        }

        try {
            // Needs a no-argument constructor, which may be private because it is made accessible
            // here.
            Constructor<T> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    /***
     * 反射调用静态的方法
     * @param cls 类字节码
     * @param methodName 方法名
     * @param parametersTypes 参数类型
     * @param arguments 参数
     * @return 方法返回值
     */
    @Nullable
    public static Object invokeStaticMethod(Class<?> cls, String methodName, Class<?>[] parametersTypes, Object[] arguments) {
        // A null receiver is what Method.invoke takes for a static method.
        return invokeMethod(cls, methodName, null, parametersTypes, arguments);
    }

    /***
     * 反射调用实例的方法
     * @param cls 类字节码
     * @param methodName 方法名字
     * @param obj 实例对象
     * @param parametersTypes 参数类型
     * @param arguments 参数
     * @return 方法返回值
     */

    public static Object invokeMethod(Class<?> cls, String methodName, Object obj, Class<?>[] parametersTypes, Object[] arguments) {
        if (cls == null) {
            return null;
        }

        try {
            // If the lookup fails, getMethod returns null and the exception that follows here is
            // caught and logged, so the call yields null.
            Method method = getMethod(cls, methodName, parametersTypes);
            return method.invoke(obj, arguments);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return null;
    }

    /***
     * 设置属性
     * @param cls 类字节码
     * @param filedName 属性名字
     * @param obj 实例对象
     * @param value 属性值
     */
    public static void setField(Class<?> cls, String filedName, Object obj, Object value) {
        if (cls == null) {
            return;
        }

        try {
            Field field = getField(cls, filedName);
            // A null obj works only for static fields; an unknown field name ends in a logged
            // exception and leaves everything unchanged.
            field.set(obj, value);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

    }

    /***
     * 获取属性
     * @param cls 类字节码
     * @param filedName 属性名字
     * @param obj 实例对象
     * @return 属性值
     */
    public static Object getFiled(Class<?> cls, String filedName, Object obj) {
        if (cls == null) {
            return null;
        }

        try {
            Field field = getField(cls, filedName);
            // Primitive field values come back boxed, and any failure gives null.
            return field.get(obj);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return null;

    }
}
