package com.cydelor.common.utils.bitmap;

import android.content.Context;

import com.cydelor.common.utils.DisplayUtils;

/**
 * Urls of the image server's resized variants of an http(s) image: the original url with the
 * query parameters {@code size=<w>x<h>} and {@code format=<type>}. Other urls and paths are
 * returned unchanged.
 */
public class BitmapServerUtil {

    public enum Scale {
        C_100_100(100, 100),
        C_300_300(300, 300),
        C_640_640(640, 640);

        public final int width;

        public final int height;

        Scale(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum Type {
        WEBP("webp");

        public final String format;

        Type(String format) {
            this.format = format;
        }
    }

    public static String getScaledUrl(String url, Scale scale, Type type) {
        if (url == null || !url.toLowerCase().startsWith("http") || scale == null || type == null) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "size=" + scale.width + "x" + scale.height
                + "&format=" + type.format;
    }

    public static String buildUrl(String url, Scale scale, Type type) {
        return getScaledUrl(url, scale, type);
    }

    public static String getUrl(String url, Scale scale, Type type) {
        return getScaledUrl(url, scale, type);
    }

    /**
     * The 640x640 WEBP variant on screens up to 640 px wide; the original url on wider ones.
     */
    public static String getScreenFitUrl(String url, Context context) {
        if (DisplayUtils.getScreenWidth(context) <= Scale.C_640_640.width) {
            return getScaledUrl(url, Scale.C_640_640, Type.WEBP);
        }
        return url;
    }

    public static String getServerImageUrl(String url, Context context) {
        return getScreenFitUrl(url, context);
    }
}
