/*
 * Reads Android system properties by reflecting on android.os.SystemProperties.get(String), which
 * is located once when the single lazily built instance is constructed. getProperty returns the
 * trimmed value. It returns an empty string when the property name is null, when the method could
 * not be found, when it returned null, or when the call threw.
 */
package com.cydelor.challenge.notch;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemPropertyReader {
    private static SystemPropertyReader instance = null;
    /**
     * Static and set only by the constructor; when it is null because the class or method lookup
     * failed, every read yields an empty string.
     */
    private static Method getPropertyMethod;

    private static final String TAG = "e";

    public static SystemPropertyReader getInstance() {
        if (instance == null) {
            synchronized (SystemPropertyReader.class) {
                if (instance == null) {
                    instance = new SystemPropertyReader();
                }
            }
        }
        return instance;
    }

    private SystemPropertyReader() {
        getPropertyMethod = findGetMethod(loadClassByName("android.os.SystemProperties"));
    }

    /**
     * 加载类
     *
     * @param className
     * @return
     */
    private Class loadClassByName(String className) {
        Class clazz = null;
        // Falls back to the system class loader when Class.forName fails; returns null if both
        // fail, after logging each error.
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
            try {
                clazz = ClassLoader.getSystemClassLoader().loadClass(className);
            } catch (ClassNotFoundException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        return clazz;
    }

    /**
     * 查找get(String)方法
     *
     * @param clazz
     * @return
     */
    private Method findGetMethod(Class clazz) {
        Method method = null;
        if (clazz != null) {
            try {
                // Looks up the public get overload taking one String; any error is logged and
                // leaves the result null.
                method = clazz.getMethod("get", new Class[]{String.class});
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        return method;
    }

    /**
     * 根据key获取对应属性值
     *
     * @param property
     * @return
     */
    public final String getProperty(String property) {
        if (property == null) {
            return "";
        } else {
            try {
                String result = null;
                if (getPropertyMethod != null) {
                    // SystemProperties.get is static, so the receiver passed to invoke is null.
                    result = (String) getPropertyMethod.invoke(null, new Object[]{property});
                }

                if (result != null) {
                    // Surrounding whitespace is trimmed, so a value made only of spaces comes back
                    // empty.
                    return result.trim();
                }
            } catch (Exception e) {
                // 读取失败时返回空字符串
            }

            return "";
        }
    }
}
