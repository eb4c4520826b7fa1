/*
 * Describes a view's on-screen rectangle plus the size of the bitmap it shows, and derives from
 * two such rectangles the scale and X/Y offsets of a transition. create captures a live View.
 * getScale picks which axis ratio to scale by, from the bitmap's orientation and the two
 * rectangles' aspect ratios. getTranslateX and getTranslateY compute the shift between the two
 * centers, and none of the static helpers keep state.
 */
package com.cydelor.challenge.bean;

import android.view.View;

import com.cydelor.common.utils.LogUtils;

import java.io.Serializable;

/**
 * View的大小信息，作为转场动画起始点参数
 */

public class ViewInfo implements Serializable {

    private static final long serialVersionUID = -4583641507055120227L;

    private static final String TAG = "ViewInfo";

    public int mLeft;   // View左边坐标
    public int mTop;    // View上边坐标
    public int mHeight; // View高度
    public int mWidth;  // View宽度
    /**
     * Starts as a zero-sized BitmapInfo, so callers that never call setBitmapInfo still read a
     * non-null value.
     */
    public BitmapInfo mBitmapInfo = new BitmapInfo();   // BitmapInfo信息

    /**
     * constructor
     *
     * @param left   View左边坐标
     * @param top    View上边坐标
     * @param width  View宽度
     * @param height View高度
     */
    public ViewInfo(int left, int top, int width, int height) {
        this.mLeft = left;
        this.mTop = top;
        this.mHeight = height;
        this.mWidth = width;
    }

    public void setBitmapInfo(BitmapInfo bitmapInfo) {
        this.mBitmapInfo = bitmapInfo;
    }

    /**
     * 构建ViewInfo信息
     *
     * @param view 要构造的View
     * @return ViewInfo信息
     */
    public static ViewInfo create(View view) {
        int location[] = new int[2];
        // Fills location with absolute screen coordinates, not parent-relative ones; a view that
        // is not yet laid out reports 0 width and height.
        view.getLocationOnScreen(location);
        ViewInfo viewInfo = new ViewInfo(location[0], location[1], view.getWidth(), view.getHeight());
        return viewInfo;
    }

    /**
     * 获取放大倍数，放大倍数系数根据bitmap的宽高比规则计算得到
     *
     * @param realViewInfo      Bitmap在屏幕上显示图像的ViewInfo
     * @param bitmapRealViewInfo 图片加载完成后真实的ImageView的位置、大小
     * @param bitmapWidth    Bitmap宽度
     * @param bitmapHeight   Bitmap高度
     * @return 缩放系数
     */
    public static float getScale(ViewInfo realViewInfo, ViewInfo bitmapRealViewInfo, int bitmapWidth, int bitmapHeight) {
        // Scale is the ratio of realViewInfo to bitmapRealViewInfo along one axis, and a
        // non-square bitmap alone decides the axis: wide uses height, tall uses width. Example:
        // real 100x200 and bitmapReal 400x300 with an 800x600 bitmap give yScale 200/300 ≈ 0.67.
        float scale = 0f;
        float aspectRatio = realViewInfo.mHeight * 1.0f / realViewInfo.mWidth;   // 计算纵横比
        float targetAspectRatio = bitmapRealViewInfo.mHeight * 1.0f / bitmapRealViewInfo.mWidth;
        float xScale = realViewInfo.mWidth * 1.0f / bitmapRealViewInfo.mWidth;
        float yScale = realViewInfo.mHeight * 1.0f / bitmapRealViewInfo.mHeight;
        LogUtils.logDebug(TAG, "getScale: bitmapWidth = " + bitmapWidth + ", bitmapHeight = " + bitmapHeight);
        if(bitmapWidth > bitmapHeight) {  // 横向图（宽图）
            scale = yScale;
        } else if(bitmapWidth < bitmapHeight){   // 竖向图(长图)
            scale = xScale;
        } else {
            if(aspectRatio > 1) {   // 头像W:H 为 1:n的竖条型的头像
                if(targetAspectRatio > 1) {
                    scale = yScale;
                } else if(targetAspectRatio < 1) {
                   // Square bitmap with a tall real view but a wide target: the longer real side
                   // over the target width, so real 100x200 and target 400x300 give 200/400 = 0.5.
                   scale = Math.max(realViewInfo.mWidth, realViewInfo.mHeight) * 1.0f / bitmapRealViewInfo.mWidth;
                } else {
                    scale = yScale;
                }
            } else if(aspectRatio < 1){ // 头像W:H 为 n:1的横条形头像
                if(targetAspectRatio > 1) {
                   // Mirror case, a wide real view and a tall target: the longer real side is
                   // divided by the target height instead.
                   scale = Math.max(realViewInfo.mWidth, realViewInfo.mHeight) * 1.0f / bitmapRealViewInfo.mHeight;
                } else if(targetAspectRatio < 1) {
                    scale = xScale;
                } else {
                    scale = xScale;
                }
            } else {    // 头像W:H 为 1:1正方形头像
                if(targetAspectRatio > 1) {
                    scale = yScale;
                } else if(targetAspectRatio < 1) {
                    scale = xScale;
                } else {
                    scale = yScale;
                }
            }
        }
        return scale;
    }

    /**
     * 开始转场坐标到结束坐标的X轴偏移量
     *
     * @param realViewInfo      Bitmap在屏幕上显示图像的ViewInfo
     * @param bitmapRealViewInfo Bitmap真实显示图像的ViewInfo
     * @return 转场开始坐标到转场结束坐标X轴上的偏移量
     */
    public static int getTranslateX(ViewInfo realViewInfo, ViewInfo bitmapRealViewInfo) {
        // The result equals the difference between the two centers' X. Example: real left 50 width
        // 100 and bitmapReal left 0 width 400 give offset 300, then 50 - (0 + 150) = -100. Integer
        // division drops the half pixel of an odd offset.
        int widthOffset = bitmapRealViewInfo.mWidth - realViewInfo.mWidth;  // 计算转场开始坐标ImageView的宽度差值
        int distanceX = realViewInfo.mLeft - (bitmapRealViewInfo.mLeft + widthOffset / 2);  // 计算转场结束点距离Bitmap左上角的距离
        return distanceX;
    }

    /**
     * 开始转场坐标到结束坐标的Y轴偏移量
     *
     * @param srcViewInfo      目标ViewInfo
     * @param bitmapRealViewInfo Bitmap真实显示图像的ViewInfo
     * @return 转场开始坐标到转场结束坐标Y轴上的偏移量
     */
    public static int getTranslateY(ViewInfo srcViewInfo, ViewInfo bitmapRealViewInfo) {
        // Same center-to-center rule on the vertical axis, using top and height.
        int heightOffset = bitmapRealViewInfo.mHeight - srcViewInfo.mHeight;  // 计算转场开始坐标ImageView的高度差值
        int distanceY = srcViewInfo.mTop - (bitmapRealViewInfo.mTop + heightOffset / 2);  //计算转场结束点距离Bitmap左上角的距离
        return distanceY;
    }

}
