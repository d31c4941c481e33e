/*
 * Reflection helpers that turn every failure into null.
 */
package com.syrovia.common;

import java.lang.reflect.Method;

/* 反射调用的工具方法 */
public final class ReflectUtils {

    /* 查找类的public方法(含继承的)；找不到时返回null。 */
    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (Throwable e) {
            return null;
        }
    }

    /* 调用方法，返回其结果；调用失败时返回null。 */
    public static Object invoke(Method method, Object receiver, Object... args) {
        try {
            // receiver may be null for static methods; null comes back both on failure and from
            // methods returning void or null, so callers cannot tell these apart.
            return method.invoke(receiver, args);
        } catch (Throwable e) {
            return null;
        }
    }
}
