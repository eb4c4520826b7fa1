/*
 * Snapshots the app and device at the moment of construction: package name, version name and code,
 * and device id are read through AppUtils, brand, model and OS release come from Build, and
 * language and country come from the default Locale.
 */
package com.cydelor.common.eventcollector.auto.model;

import android.app.Application;
import android.os.Build;

import com.cydelor.common.utils.AppUtils;

import java.util.Locale;

/**
 * 客户端信息: the app and device a log batch comes from.
 */
public class ClientInfo extends BaseModel {
    private static final long serialVersionUID = 1L;
    /**
     * 用户ID
     */
    public String uid;
    /**
     * 包名
     */
    public String packageName;
    /**
     * 应用版本
     */
    public String appVersion;
    /**
     * Stays 0 when AppUtils cannot read the package info.
     */
    public int versionCode;
    /**
     * 设备信息
     */
    public String deviceId;
    public String brand;
    public String model;
    public String osVersion;
    public String language;
    public String country;

    public ClientInfo(Application application) {
        packageName = application.getPackageName();
        appVersion = AppUtils.getVersionName(application);
        versionCode = AppUtils.getVersionCode(application);
        deviceId = AppUtils.getDeviceId(application);
        brand = Build.BRAND;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        // The locale is read once here, so a later change of the device language is not reflected
        // in an existing instance, and country may be an empty string when the locale has none.
        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();
    }
}
