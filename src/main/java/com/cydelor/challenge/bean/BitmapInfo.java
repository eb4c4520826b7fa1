/*
 * Holds a width and height pair in pixels and is Serializable; ViewInfo embeds one as its default
 * bitmap size. The static factories read the size either from a decoded Bitmap or from a
 * Drawable's intrinsic size.
 */
package com.cydelor.challenge.bean;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Bitmap大小信息
 */

public class BitmapInfo implements Serializable {

    private static final long serialVersionUID = 1843805167473968953L;

    public int mBitmapWidth;    //位图宽度
    public int mBitmapHeight;   //位图高度

    public BitmapInfo() {

    }

    /**
     * constructor
     * @param bitmapWidth  位图宽度
     * @param bitmapHeight 位图高度
     */
    public BitmapInfo(int bitmapWidth, int bitmapHeight) {
        this.mBitmapWidth = bitmapWidth;
        this.mBitmapHeight = bitmapHeight;
    }

    public static BitmapInfo create(Bitmap bitmap) {
        return new BitmapInfo(bitmap.getWidth(), bitmap.getHeight());
    }

    public static BitmapInfo create(Drawable drawable) {
        // Drawables with no intrinsic size, such as a plain color, report -1 for both values.
        return new BitmapInfo(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }
}
