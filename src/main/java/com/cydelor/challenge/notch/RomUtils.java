/*
 * Identifies the device maker from Build.MANUFACTURER and the vendor ROM from system properties.
 * The detected ROM name is cached in static state for the life of the process.
 */
package com.cydelor.challenge.notch;

import android.os.Build;
import android.text.TextUtils;

public class RomUtils {
    private static String romName;
    private static String romVersion;

    /**
     * Case-insensitive comparison with the manufacturer string.
     */
    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isEmui() { return isRom("EMUI"); }

    public static boolean isMiui() {
        return isRom("MIUI");
    }

    public static boolean isRom(String givenRomName) {
        // After the first call every query compares against the cached name, so detection runs
        // once; romVersion keeps the property value that matched.
        if (romName != null) {
            return romName.equals(givenRomName);
        }

        //MIUI
        romVersion = getSystemProperty("ro.miui.ui.version.name");
        // Properties are probed in a fixed order and the first non-empty one wins; an empty string
        // means the property is unset or could not be read.
        if (!TextUtils.isEmpty(romVersion)) {
            romName = "MIUI";
            return romName.equals(givenRomName);
        }
        //EMUI
        romVersion = getSystemProperty("ro.build.version.emui");
        if (!TextUtils.isEmpty(romVersion)) {
            romName = "EMUI";
            return romName.equals(givenRomName);
        }
        //OPPO
        romVersion = getSystemProperty("ro.build.version.opporom");
        if (!TextUtils.isEmpty(romVersion)) {
            romName = "OPPO";
            return romName.equals(givenRomName);
        }
        //VIVO
        romVersion = getSystemProperty("ro.vivo.os.version");
        if (!TextUtils.isEmpty(romVersion)) {
            romName = "VIVO";
            return romName.equals(givenRomName);
        }
        //其他厂商
        romVersion = "unknown";
        // Fallback: the upper-cased manufacturer, so "abc" becomes "ABC"; callers must pass
        // upper-case names to match it.
        romName = Build.MANUFACTURER.toUpperCase();
        return romName.equals(givenRomName);
    }

    private static String getSystemProperty(String propName) {
        SystemPropertyReader instance = SystemPropertyReader.getInstance();
        String property = instance.getProperty(propName);
        return property;
    }

}
