/*
 * Works out which app build is running from its package name and answers package-dependent
 * questions. The static packageName field is shared state. initPackageName or getPackageType must
 * set it before detectPackageType, the is...Package checks, formatWithPackage or isLoginRequired
 * give meaningful results. The ...Context variants instead read the name straight from a Context.
 */
package com.cydelor.challenge.util;

import android.app.Application;
import android.content.Context;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.common.utils.StringUtils;

/**
 * 应用包名类型判断辅助类
 * 统一管理不同包名对应的配置常量
 *
 */
public class PackageHelper {

    /**
     * Until set, every string comparison against it fails and detectPackageType returns 0.
     */
    public static String packageName = "";

    /**
     * 获取当前应用包类型
     *
     * @param context 上下文
     * @return 包类型常量
     */
    public static int getPackageType(Context context) {
        // Overwrites the shared packageName as a side effect of the lookup.
        packageName = context.getPackageName();
        return detectPackageType();
    }


    /**
     * 判断是否为目标应用包
     *
     * @param context 上下文
     * @return true为目标应用包，false为其他
     */
    public static boolean isTargetPackage(Context context) {
        return getPackageType(context) == AppConfig.LimitConfig.maxPhotoCount;
    }

    /**
     * 检测包名类型
     *
     * @return 包类型常量
     */
    public static int detectPackageType() {
        // Four fixed package names each map to a constant from AppConfig.LimitConfig; any other
        // name yields 0.
        if("sweetchat.localdatingtinder.meet".equals(packageName)) {
            return AppConfig.LimitConfig.dailyRewindLimit;
        } else if("chat.meetme.date.sweetmeet".equals(packageName)) {
            return AppConfig.LimitConfig.minPhotoCount;
        } else if("com.cydelor.justshot".equals(packageName)) {
            return AppConfig.LimitConfig.dailyMessageLimit;
        } else if("sweetsnap.lite.snapchat".equals(packageName)) {
            return AppConfig.LimitConfig.maxBioLength;
        }

        return 0; // 其他包名
    }

    /**
     * 根据包名类型返回对应的资源字符串
     *
     * @param template 模板字符串
     * @return 完整字符串
     */
    public static String formatWithPackage(String template) {
        // template must contain one %s; an unset packageName falls back to a fixed package name
        // rather than an empty one.
        if(StringUtils.isEmpty(packageName)) {
            return String.format(template, "com.cydelor.justshot");
        }
        return String.format(template, packageName);
    }

    public static boolean isOtherPackage(Context context) {
        // A missing context counts as "other", whereas the two checks below return false for it.
        if (context == null) {
            return true;
        }
        return !isSnapContext(context) && !isSelfieContext(context);
    }

    public static boolean isSelfieContext(Context context) {
        if (context == null) {
            return false;
        }
        String pkgName = context.getApplicationContext().getPackageName();
        return "com.cam001.selfie".equals(pkgName);
    }

    public static boolean isSnapContext(Context context) {
        if (context == null) {
            return false;
        }
        String pkgName = context.getApplicationContext().getPackageName();
        return "sweetsnap.lite.snapchat".equals(pkgName) || "com.cydelor.justshot".equals(pkgName);
    }

    public static void initPackageName(Application application) {
        packageName = application.getPackageName();
    }

    public static boolean isDefaultPackage() {
        return !isSnapPackage() && !isSelfiePackage();
    }

    public static boolean isSelfiePackage() {
        return "com.cam001.selfie".equals(packageName);
    }

    public static boolean isSnapPackage() {
        return "sweetsnap.lite.snapchat".equals(packageName) || "com.cydelor.justshot".equals(packageName);
    }

   /**
    * True only for the snap packages while UserManager has no current user.
    */
   public static boolean isLoginRequired() {
        return isSnapPackage() && UserManager.getInstance().getCurrentUser() == null;
    }
}
